/*
 * Checks how JavaProjectReader, JavaModuleHelper and JarModuleHelper derive project facts from
 * paths on disk and from jar names. projectLayout builds a temporary project with one Java source
 * and empty class files. It then checks which class files belong to the source, that a newer
 * second build output wins, and how the project dir, relative path, source dir and module names
 * follow from paths. jarNamesAndMavenMetaInf splits jar names into their parts and reads a version
 * from a pom.properties that it writes into a jar itself.
 */
package org.zalsario.brownies.javassist.helper;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.files.FilePath;

/** Job J16: module names, classifiers and versions of jars and directories, class files of a Java file. */
public class JavaProjectReaderTest {

	/**
	 * Creates the parent directories first, since Files.writeString fails when they are missing;
	 * returns the written path so callers can keep it.
	 */
	static Path write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	@Test
	public void projectLayout() throws Exception {
		// The project directory is named "app", and the module name assertions below expect
		// exactly this last path segment.
		Path prj = Files.createTempDirectory("jh-prj").resolve("app");
		Path java = write(prj.resolve("src/main/java/a/B.java"),
				"package a; public class B { class C {} Object o = new Object() {}; } class D {}");
		// Class files stay empty because only their existence and names are looked at. No
		// B$C.class is written, so the inner class C does not appear in the list checked below.
		write(prj.resolve("target/classes/a/B.class"), "");
		write(prj.resolve("target/classes/a/B$1.class"), "");
		write(prj.resolve("target/classes/a/D.class"), "");
		FilePath javaFile = FilePath.of(java.toString());

		// Class files of the types of the Java file, as far as they exist
		FilePath classFile = JavaProjectReader.getClassFileFromJavaFile(javaFile);
		assertEquals(classFile.getPath(), prj.resolve("target/classes/a/B.class").toString());
		assertEquals(JavaProjectReader.getAllClassFilesFromJavaFile(javaFile).map(FilePath::getName), List.of("B.class", "B$1.class", "D.class"));
		assertEquals(JavaProjectReader.getDefaultClassFileFromJavaFile(javaFile), classFile);
		// With class files of two build tools, the newer one wins
		Path gradle = write(prj.resolve("build/classes/java/main/a/B.class"), "");
		// Puts the Gradle class file one minute (60_000 ms) after the Java file, so it is clearly
		// later than the target/classes file written just before.
		Files.setLastModifiedTime(gradle, FileTime.fromMillis(Files.getLastModifiedTime(java).toMillis() + 60_000));
		assertEquals(JavaProjectReader.getClassFileFromJavaFile(javaFile).getPath(), gradle.toString());
		// A Java file outside any recognized source root gives null.
		assertNull(JavaProjectReader.getClassFileFromJavaFile(FilePath.of(prj.resolve("other/a/B.java").toString())));

		assertEquals(JavaProjectReader.getProjectDirFromFile(javaFile).getPath(), prj.toString());
		assertEquals(JavaProjectReader.getRelativeProjectPath(javaFile).getPath(), "src/main/java/a/B.java");
		// Maps the Maven class output dir back to its source dir under the same project.
		assertEquals(JavaProjectReader.getJavaDirFromClassDir(FilePath.of(prj.resolve("target/classes").toString())).getPath(),
				prj.resolve("src/main/java").toString());
		// Joins artifact, version and classifier with hyphens and appends ".jar".
		assertEquals(JavaProjectReader.getJarName("asm", "9.2", "sources"), "asm-9.2-sources.jar");

		// Module names and classifiers of class and source directories
		assertEquals(JavaModuleHelper.getModuleName(prj.resolve("target/classes").toString()), "app");
		assertEquals(JavaModuleHelper.getModuleClassifierProducer().apply(prj.resolve("build/classes/java/test").toString()), "test");
		assertEquals(JavaModuleHelper.getSourceModuleName(prj.resolve("src/test/java").toString()), "app");
	}

	@Test
	public void jarNamesAndMavenMetaInf() throws Exception {
		assertEquals(info("asm-9.2-sources.jar"), "asm 9.2 sources jar");
		assertEquals(info("junit-4.13.2-tests.jar"), "junit 4.13.2 tests jar");
		// "lib-test" stays the name because its second part is not a version. Parts that are
		// missing come out as "null" through info.
		assertEquals(info("lib-test-1.0-testSources.jar"), "lib-test 1.0 testSources jar");
		assertEquals(info("commons-lang3-3.17.0.jar"), "commons-lang3 3.17.0 null jar");
		assertEquals(info("my-lib.jar"), "my-lib null null jar");

		Path jar = Files.createTempDirectory("jh-jar").resolve("lib-1.2.3.jar");
		try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(jar))) {
			// The entry path has the form META-INF/maven/groupId/artifactId/pom.properties; the
			// lookup key "org.x/lib" below is groupId/artifactId.
			zos.putNextEntry(new ZipEntry("META-INF/maven/org.x/lib/pom.properties"));
			zos.write("groupId=org.x\nartifactId=lib\nversion=1.2.3\n".getBytes());
			zos.closeEntry();
		}
		assertEquals(JarModuleHelper.getVersionFromMavenMetaInf(jar.toString(), "org.x/lib"), "1.2.3");
		// An artifact without pom.properties in the jar gives null.
		assertNull(JarModuleHelper.getVersionFromMavenMetaInf(jar.toString(), "org.x/other"));
	}

	/**
	 * Joins the four fields with spaces, so a null field shows as the text "null".
	 */
	static String info(String jar) {
		JarModuleHelper.JarModuleInfo info = JarModuleHelper.getJarModuleInfo(jar);
		return info.name + " " + info.version + " " + info.classifier + " " + info.type;
	}
}
