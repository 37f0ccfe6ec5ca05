package org.zalsario.brownies.javassist.helper;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.TypeDeclaration;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.helper.NaturalComparator;
import org.zalsario.brownies.collections.helper.NullComparator;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.CollectionTools;
import org.zalsario.brownies.core.RunTools;
import org.zalsario.brownies.core.StringTools;
import org.zalsario.brownies.core.SystemTools;
import org.zalsario.brownies.core.files.FileLister;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.files.FileTools;
import org.zalsario.brownies.core.reflect.ClassTools;
import org.zalsario.brownies.core.strings.StringPrinter;
import org.zalsario.brownies.javassist.sources.JavaParserReader;
import org.zalsario.brownies.javassist.sources.JavaParserTools;

/**
 * Navigates between Java sources, class files, sources jars and project directories in Maven and
 * Gradle layouts.
 */
public class JavaProjectReader {

	/**
	 * Checked in this order, and the first entry that occurs anywhere in the path wins. General
	 * entries such as "target" therefore stay last, so more specific ones take precedence.
	 */
	static final IList<String> PROJ_DIRS = GapList.<String> create(
			// Maven & Gradle
			"src/main/java",
			"src/test/java",
			// Gradle
			"build/classes/java/main",
			"build/classes/java/test",
			// Gradle Eclipse
			"bin/main",
			"bin/test",
			// Maven
			"target/classes",
			"target/test-classes",
			// Gradle jars
			"build/libs",
			// Maven jars
			"target"
	);

	// ---------------------------------------------------------------------------------
	// Java source to class file navigation
	// ---------------------------------------------------------------------------------

	public static FilePath getDefaultClassFileFromJavaFile(FilePath javaFile) {
		// Get public class in file which has same name as file
		CompilationUnit cu = new JavaParserReader().parseCompilationFile(javaFile);
		// The file is replaced by one named after its default type. Its class file is that name
		// with ".class" in the matching class directory.
		TypeDeclaration<?> td = JavaParserTools.getDefaultType(cu);
		String cn = JavaParserTools.getLocalName(td);
		FilePath jf = javaFile.getSibling(cn + "." + "java");
		return getClassFileFromJavaFile(jf);
	}

	public static IList<FilePath> getAllClassFilesFromJavaFile(FilePath javaFile) {
		CompilationUnit cu = new JavaParserReader().parseCompilationFile(javaFile);
		Map<Node, String> types = JavaParserTools.getAllTypesMap(cu);

		// Compose class/Java file
		IList<FilePath> classFiles = GapList.create();
		// Only the local name is kept, so each type is looked up as "<name>.class" next to the
		// file's class counterpart. Types without an existing class file are left out.
		for (String cn: types.values()) {
			cn = ClassTools.getLocalNameByDot(cn);
			FilePath jf = javaFile.getSibling(cn + "." + "java");
			FilePath cf = getClassFileFromJavaFile(jf);
			if (cf != null) {
				classFiles.add(cf);
			}
		}
		return classFiles;
	}

	/**
	 * Tries every known pair of source and class directory. The newest existing class file wins,
	 * and null is returned when none exists.
	 */
	public static FilePath getClassFileFromJavaFile(FilePath javaFile) {
		// Get all possible candidates
		IList<FilePath> classFiles = GapList.create();
		classFiles.add(doGetClassFileFromJavaFile(javaFile, JavaModuleConst.JAVA_SOURCE_DIR, JavaModuleConst.GRADLE_CLASS_DIR));
		classFiles.add(doGetClassFileFromJavaFile(javaFile, JavaModuleConst.JAVA_SOURCE_DIR, JavaModuleConst.GRADLE_ECLIPSE_CLASS_DIR));
		classFiles.add(doGetClassFileFromJavaFile(javaFile, JavaModuleConst.JAVA_SOURCE_DIR, JavaModuleConst.MAVEN_CLASS_DIR));

		classFiles.add(doGetClassFileFromJavaFile(javaFile, JavaModuleConst.JAVA_TEST_SOURCE_DIR, JavaModuleConst.GRADLE_TEST_CLASS_DIR));
		classFiles.add(doGetClassFileFromJavaFile(javaFile, JavaModuleConst.JAVA_TEST_SOURCE_DIR, JavaModuleConst.GRADLE_ECLIPSE_TEST_CLASS_DIR));
		classFiles.add(doGetClassFileFromJavaFile(javaFile, JavaModuleConst.JAVA_TEST_SOURCE_DIR, JavaModuleConst.MAVEN_TEST_CLASS_DIR));

		IList<ZonedDateTime> fileTimes = classFiles.map(JavaProjectReader::getModifiedTime);

		// Select most recent one
		Comparator<ZonedDateTime> comp = new NullComparator<ZonedDateTime>(Collections.reverseOrder(NaturalComparator.INSTANCE()), false);
		int index = CollectionTools.indexOfBest(fileTimes, comp);

		return fileTimes.get(index) != null ? classFiles.get(index) : null; // Ensure that at least one candidate file exists
	}

	static ZonedDateTime getModifiedTime(FilePath file) {
		return file != null ? RunTools.callIf(() -> FileTools.getModifiedTime(file)) : null;
	}

	static FilePath doGetClassFileFromJavaFile(FilePath javaFile, String srcDir, String tgtDir) {
		String path = doAdjustPath(javaFile, srcDir, tgtDir);
		// Only the extension letters are replaced and the dot is kept, e.g. "B.java" becomes
		// "B.class".
		path = StringTools.removeTail(path, "java") + "class";
		return FilePath.of(path);
	}

	static String doAdjustPath(FilePath javaFile, String sourceDir, String classDir) {
		// Replace source directory with class directory
		String path = javaFile.getPlatformPath(SystemTools.Os.Linux) + "/"; // Use slash as separator
		// Slashes on both sides restrict the match to whole path segments, so "src/main/javax"
		// doesn't match.
		String srcDir = "/" + sourceDir + "/";
		if (!path.contains(srcDir)) {
			return null;
		}
		String tgtDir = "/" + classDir  + "/";
		// Replaces every occurrence of the directory, not only the first.
		path = path.replace(srcDir, tgtDir);
		return StringTools.left(path, -1); // Remove trailing slash
	}

	/**
	 * Return path to file relative to project directory.
	 * If path can not be determined, null is returned.
	 *
	 * @param file	file path
	 * @return path relative to project directory
	 */
	public static FilePath getRelativeProjectPath(FilePath file) {
		FilePath prjDir = getProjectDirFromFile(file);
		return prjDir != null ? prjDir.relativize(file) : null;
	}

	/**
	 * Return project directory from given file path. If path can not be determined, null is returned.
	 *
	 * @param file	file path
	 * @return project directory
	 */
	public static FilePath getProjectDirFromFile(FilePath file) {
		// The part before the first known directory, e.g. "/ws/app/src/main/java/a/B.java" gives
		// "/ws/app".
		String path = file.getPlatformPath(SystemTools.Os.Linux); // Use slash as separator
		for (String dir: PROJ_DIRS) {
			int pos = path.indexOf("/" + dir);
			if (pos != -1) {
				path = path.substring(0, pos);
				return FilePath.of(path);
			}
		}
		return null;
	}

	// ------------------------------------------------------------

	public static FilePath getJavaDirFromClassDir(FilePath classDir) {
		// For a jar file, look for the corresponding sources jar
		if (JavaModuleConst.JAVA_JAR_SUFFIX.equals(classDir.getNameSuffix())) {
			// "lib-1.0.jar" looks for "lib-1.0-sources.jar" beside it first, then in the Gradle
			// layout.
			FilePath dir = getJavaJarFromClassJar(classDir);
			if (dir == null) {
				dir = getJavaJarFromClassJarGradle(classDir);
			}
			return dir;
		}

		// Determine candidates
		IList<FilePath> classDirs = GapList.create();
		classDirs.add(doGetJavaDirFromClassDir(classDir, JavaModuleConst.GRADLE_CLASS_DIR, JavaModuleConst.JAVA_SOURCE_DIR));
		classDirs.add(doGetJavaDirFromClassDir(classDir, JavaModuleConst.GRADLE_ECLIPSE_CLASS_DIR, JavaModuleConst.JAVA_SOURCE_DIR));
		classDirs.add(doGetJavaDirFromClassDir(classDir, JavaModuleConst.MAVEN_CLASS_DIR, JavaModuleConst.JAVA_SOURCE_DIR));

		classDirs.add(doGetJavaDirFromClassDir(classDir, JavaModuleConst.GRADLE_TEST_CLASS_DIR, JavaModuleConst.JAVA_TEST_SOURCE_DIR));
		classDirs.add(doGetJavaDirFromClassDir(classDir, JavaModuleConst.GRADLE_ECLIPSE_TEST_CLASS_DIR, JavaModuleConst.JAVA_TEST_SOURCE_DIR));
		classDirs.add(doGetJavaDirFromClassDir(classDir, JavaModuleConst.MAVEN_TEST_CLASS_DIR, JavaModuleConst.JAVA_TEST_SOURCE_DIR));

		// Return single candidate if unique
		classDirs = classDirs.filter(f -> (f != null && FileTools.exists(f)));
		return classDirs.getSingleOrNull();
	}

	/**
	 * Here srcDir is the class directory being replaced and tgtDir the source directory that
	 * replaces it.
	 */
	static FilePath doGetJavaDirFromClassDir(FilePath classDir, String srcDir, String tgtDir) {
		String path = doAdjustPath(classDir, srcDir, tgtDir);
		return path != null ? FilePath.of(path) : null;
	}

	static FilePath getJavaJarFromClassJar(FilePath jar) {
		String name = jar.getNameBase() + "-" + JavaModuleConst.JAVA_CLASSIFIER_SOURCES + "." + JavaModuleConst.JAVA_JAR_SUFFIX;
		FilePath path = jar.getSibling(name);
		return FileTools.exists(path) ? path : null; // Ensure jar exists
	}

	static FilePath getJavaJarFromClassJarGradle(FilePath jar) {
		String name = jar.getNameBase() + "-" + JavaModuleConst.JAVA_CLASSIFIER_SOURCES + "." + JavaModuleConst.JAVA_JAR_SUFFIX;
		String fileSet = "*/" + name;

		FilePath dir = jar.getParent().getParent(); // -> version directory containing one directory per artifact
		IList<FilePath> paths = FileTools.listFiles().setDir(dir).setFileSet(fileSet).listFilePaths();
		return paths.getSingleOrNull();
	}

	// ------------------------------------------------------------

	/**
	 * Return JAR name.
	 *
	 * @param name		JAR name
	 * @param version	JAR version
	 * @return		JAR name
	 */
	public static String getJarName(String name, String version) {
		return getJarName(name, version, null);
	}

	/**
	 * Return JAR name in the form <code>name-version(-classifier).jar</code>.
	 *
	 * @param name			JAR name
	 * @param version		JAR version
	 * @param classifier	classifier or null (module)
	 * @return			JAR name
	 */
	public static String getJarName(String name, String version, String classifier) {
		// Name and version are required; the classifier is optional.
		CheckTools.check(name != null && version != null, "name and version must be set");
		// ("asm", "9.2", null) gives "asm-9.2.jar", and with "sources" it gives
		// "asm-9.2-sources.jar".
		return new StringPrinter().setElemMarker("-").addIf(name).addIf(version).addIf(classifier).print(".jar").toString();
	}

	// -----------------------------------------------------------------------------
	// War
	// -----------------------------------------------------------------------------

	public static IList<FilePath> getWarClassFiles(FilePath warFile) {
		// Library jars are listed as directories, so the class files inside them are included.
		String libSet = warFile.get("WEB-INF/lib/*.jar/**/*.class").toString();
		String classesSet = warFile.get("WEB-INF/classes/**/*.class").toString();

		// Add library class files
		IList<FilePath> libFiles = new FileLister().setFileSet(libSet).setArchiveAsDir(true).listFilePaths();

		// Add class files from WEB-INF/classes
		IList<FilePath> classesFiles = new FileLister().setFileSet(classesSet).listFilePaths();

		// Class files from WEB-INF/classes come before those from the library jars.
		IList<FilePath> files = CollectionTools.concat(classesFiles, libFiles);
		return files;
	}

	public static IList<FilePath> getWarClassPath(FilePath warFile) {
		// Add class path
		IList<FilePath> cps = new FileLister().setDir(warFile).setFileSet("WEB-INF/lib/*.jar").listFilePaths();
		// The classes directory is appended after all library jars.
		cps.add(warFile.get("WEB-INF/classes"));
		return cps;
	}

}
