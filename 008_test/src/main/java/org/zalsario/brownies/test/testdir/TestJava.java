/*
 * Prepares the Java test directory by copying three jars, logging the class-file version found in
 * each, and unpacking one jar into a lib subdirectory. getClassPath builds a class path from
 * copies that run() places in that directory, so run() must have been executed first. It also
 * exposes fixed source and class output paths for this module.
 */
package org.zalsario.brownies.test.testdir;

import org.zalsario.brownies.core.classloader.ClassPathBuilder;
import org.zalsario.brownies.core.files.FileLister;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.files.FileTools;
import org.zalsario.brownies.core.files.truezip.ZipTools;
import org.zalsario.brownies.core.reflect.ClassFileTools;
import org.zalsario.brownies.test.TestConst;
import org.zalsario.brownies.test.TestEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestJava {

	public static final FilePath JAVA_SOURCE_DIR = FilePath.of(TestConst.BROWNIES_DIR, "008_test", "src", "main",
			"java");
	public static final FilePath JAVA_CLASS_DIR_ECLIPSE = FilePath.of(TestConst.BROWNIES_DIR,
			"008_test", "target", "classes");
	public static final FilePath JAVA_CLASS_DIR_GRADLE = FilePath.of(TestConst.BROWNIES_DIR,
			"008_test", "target", "classes");

	public static final FilePath TEST_JAVA_DIR = FilePath.of(TestConst.TEST_DIR, "Java");

	public static FilePath getTestFile(String name) {
		return TEST_JAVA_DIR.get(name);
	}

	/**
	 * Class output of this module (Maven's target/classes, for the Gradle MagicTest task as well).
	 */
	public static FilePath getJavaClassDir() {
		if (TestEnvironment.isGradleMagicTest()) {
			return JAVA_CLASS_DIR_GRADLE;
		} else {
			return JAVA_CLASS_DIR_ECLIPSE;
		}
	}

	static final FilePath CORE_DIR = FilePath.of(TestConst.BROWNIES_DIR,
			"Brownies-Core/build/lib");
	static final FilePath DEV_DIR = FilePath.of(TestConst.BROWNIES_DIR, "Brownies-Dev/lib/jarjar");
	static final String JAR1 = "commons-lang3-3.4.jar";
	static final String JAR2 = "slf4j-api-1.7.36.jar";
	static final String JAR3 = "truezip-driver-file-7.7.10.jar";

	public static String getClassPath() {
		return new ClassPathBuilder()
				.getClassPathFromFilePaths(new FilePath[] { TEST_JAVA_DIR.get(JAR1), TEST_JAVA_DIR.get(JAR2) });
	}

	static final Logger LOG = LoggerFactory.getLogger(TestJava.class);

	public static void main(String[] args) {
		new TestJava().run();
	}

	void run() {
		FilePath dir = TEST_JAVA_DIR;
		LOG.info("Deleting existing directory " + dir);
		FileTools.deleteDirs(dir.getPath(), false);
		LOG.info("Creating directory " + dir);
		FileTools.createDir(dir.getPath());
		copyJar(DEV_DIR.get(JAR1));
		copyJar(CORE_DIR.get(JAR2));
		copyJar(CORE_DIR.get(JAR3));
		// JAR2 is extracted into lib so that tests can use its classes as loose class files as
		// well as from the jar.
		String jarFile = TEST_JAVA_DIR.get(JAR2).getPath();
		String dstDir = TEST_JAVA_DIR.get("lib").getPath();
		ZipTools.extractZip(jarFile, dstDir);
	}

	/**
	 * After copying, lists the jar's contents recursively and stops at the first entry with a
	 * .class suffix. That entry's class-file version is logged as the jar's Java version.
	 */
	void copyJar(FilePath srcFile) {
		FileTools.copyFile().copyFileIntoDir(srcFile, TEST_JAVA_DIR);
		FilePath f = new FileLister().setDir(srcFile).setRecursive(true).setMaxAddFiles(1)
				.setAddFilter(fi -> "class".equals(fi.getPath().getNameSuffix())).listFilePaths().getFirst();
		String ver = ClassFileTools.getJavaVersion(f);
		LOG.info("{}: version {}", srcFile.getName(), ver);
	}
}
