/*
 * Answers questions about the Brownies build and test setup: the home directory and projects,
 * which jar files a project builds, where compiled classes live, and whether code runs under
 * MagicTest or a Gradle-driven MagicTest. Jar locations come from running the Gradle task
 * printPathJar once and parsing its output into a project-to-path map. The -all, -test and
 * -test-all variants are derived from those paths by renaming. Class directories switch between
 * the Gradle and Eclipse layouts depending on the gradleMagicTest system property.
 */
package org.zalsario.brownies.test;

import ch.qos.logback.classic.Logger;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.StringTools;
import org.zalsario.brownies.core.SystemTools;
import org.zalsario.brownies.core.concurrent.ThreadTools;
import org.zalsario.brownies.core.exec.Exec;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.files.FileTools;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.reflect.ClassTools;
import org.zalsario.brownies.core.regex.RegexReplacer;
import org.zalsario.brownies.core.regex.RegexTools;
import org.zalsario.brownies.core.strings.IMatch;
import org.zalsario.brownies.core.strings.StringFormatter;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.tools.dev.java.JavaGradleProject;
import org.zalsario.brownies.tools.dev.jvm.JavaEnvironment;

/**
 * Class to get information related to test environment.
 */
public class TestEnvironment {

	/**
	 * Project model whose class directories follow the Eclipse bin layout unless the
	 * gradleMagicTest property was set when the instance was created.
	 */
	public static class JavaGradleEclipseProject extends JavaGradleProject {

		boolean gradleMagicTest = TestEnvironment.isGradleMagicTest();
		
		@Override
		public FilePath getClassDir() {
			return this.gradleMagicTest ? super.getClassDir() : getEclipseClassDir();
		}

		@Override
		public FilePath getClassTestDir() {
			return this.gradleMagicTest ? super.getClassTestDir() : getEclipseClassTestDir();
		}
	}
		
	static final Logger LOG = LogbackTools.getLogger();

	
	/**
	 * Kept as a nested class so the Gradle call behind JAR_PATH_MAP runs only when a jar path is
	 * first requested, not when TestEnvironment itself is loaded.
	 */
	static class Producer {
		
		// Lines "jarPath: <path>" printed by the gradle task
		static final Pattern JAR_PATH_PATTERN = Pattern.compile("(?m)(?<=^jarPath: )(.*)(?=\\R)");
		// Project directory name within the Brownies directory
		static final Pattern PROJECT_DIR_PATTERN = Pattern.compile("[/\\\\]Brownies[/\\\\]([^.].*?)[/\\\\]");

		static Map<String,String> JAR_PATH_MAP = getBrowniesJarPaths();

		/**
		 * The path pattern keeps only the text after "jarPath: " on lines that end in a line
		 * break. The project key is the first directory below a Brownies directory, e.g.
		 * /x/Brownies/Brownies-Core/a.jar gives Brownies-Core. Lines without such a directory are
		 * dropped, and a repeated key keeps the last path.
		 */
		static Map<String,String> getBrowniesJarPaths() {
			FilePath browniesDir = getBrowniesHomeDir();
			String cmd = StringFormatter.format("cd \"{}\" && gradle printPathJar", browniesDir);
			String out = system(cmd);

			Map<String,String> paths = new TreeMap<>();
			
			RegexReplacer r = new RegexReplacer();
			r.setPattern(JAR_PATH_PATTERN);
			IList<IMatch> matches = r.getMatches(out);
			for (IMatch match: matches) {
				String s = match.getString();
				String p = RegexTools.get(PROJECT_DIR_PATTERN, s);
				if (p != null) {
					paths.put(p, s);
				}
			}
			return paths;
		}
		
		/**
		 * Runs the command through a shell, echoes its output and is set to throw on an error
		 * status; the returned message is what getBrowniesJarPaths parses.
		 */
		static String system(String argLine) {
			Exec.ExecStatus status = new Exec()
					.setUseShell(true)
					.setPrintOutput(true)
					.setArgLine(argLine)
					.setThrowOnError(true)
					.execute();
			return status.getMessage();
		}
		
	}

	public static JavaEnvironment.JavaVersion DEFAULT_JAVA_VERSION = JavaEnvironment.JavaVersion.JAVA_8;

	public static FilePath getBrowniesHomeDir() {
		return FilePath.of(TestConst.BROWNIES_DIR);
	}

	/**
	 * Names of the subdirectories of the home directory, skipping those whose names begin with a
	 * dot.
	 */
	public static IList<String> getBrowniesProjects() {
		return FileTools.listFiles()
				.setDir(getBrowniesHomeDir())
				.setDirsOnly()
				.setAddFilter(fi -> !fi.getName().startsWith("."))
				.listNames();
	}
	
	public static FilePath getBrowniesDir(String prj) {
		return TestEnvironment.getBrowniesHomeDir().get(prj);
	}

	public static String getCurrentBrowniesProject() {
		return getCurrentBrowniesProjectDir().getName();
	}

	public static FilePath getCurrentBrowniesProjectDir() {
		FilePath dir = FileTools.getCurrDir();
		// Only accepts a current directory named Brownies-... directly inside a directory named
		// Brownies, e.g. .../Brownies/Brownies-Core; anything else fails the check.
		CheckTools.check(dir.getName().startsWith("Brownies-") && dir.getParent().getName().equals("Brownies"), "Unknown directory: {}", dir);
		return dir;
	}

	public static String getBrowniesCorePathTestAllJar() {
		return getBrowniesPathTestAllJar("Brownies-Core");
	}

	public static String getBrowniesCorePathAllJar() {
		return getBrowniesPathAllJar("Brownies-Core");
	}

	public static String getBrowniesCorePathJar() {
		return getBrowniesPathJar("Brownies-Core");
	}

	public static String getBrowniesCollectionsPathJar() {
		return getBrowniesPathJar("Brownies-Collections");
	}

	public static String getCurrentBrowniesPathJar() {
		return getBrowniesPathJar(getCurrentBrowniesProject());
	}

	public static String getCurrentBrowniesPathAllJar() {
		return getBrowniesPathAllJar(getCurrentBrowniesProject());
	}

	public static String getCurrentBrowniesPathTestJar() {
		return getBrowniesPathTestJar(getCurrentBrowniesProject());
	}

	public static String getCurrentBrowniesPathTestAllJar() {
		return getBrowniesPathTestAllJar(getCurrentBrowniesProject());
	}
	
	public static String getBrowniesPathJar(String prj) {
		// The first call triggers the Gradle run in Producer; a project missing from its output
		// fails with Unknown project.
		return CheckTools.checkNonNull(Producer.JAR_PATH_MAP.get(prj), "Unknown project: {}", prj);
	}

	public static String getBrowniesPathAllJar(String prj) {
		return getPathAllJar(getBrowniesPathJar(prj));
	}

	public static String getBrowniesPathTestJar(String prj) {
		return getPathTestJar(getBrowniesPathJar(prj));
	}

	public static String getBrowniesPathTestAllJar(String prj) {
		return getPathTestAllJar(getBrowniesPathJar(prj));
	}
	
	
	
	/**
	 * Derives sibling jar names, e.g. lib/core.jar becomes lib/core-all.jar; the two methods below
	 * add -test and -test-all the same way.
	 */
	static String getPathAllJar(String path) {
		return StringTools.removeTail(path, ".jar") + "-all.jar";
	}

	static String getPathTestJar(String path) {
		return StringTools.removeTail(path, ".jar") + "-test.jar";
	}

	static String getPathTestAllJar(String path) {
		return StringTools.removeTail(path, ".jar") + "-test-all.jar";
	}




	public static boolean isGradleMagicTest() {
		// Reads the gradleMagicTest system property as a boolean, false when it is absent.
		return SystemTools.getPropertyValues().get("gradleMagicTest", Type.booleanType, false);
	}

	public static boolean isMagicTest() {
		// True only while a run method of MagicTest or MagicTestNG is on the current thread's
		// stack, i.e. the caller executes inside such a run.
		return Stream.of(ThreadTools.getStackTraceElements()).anyMatch(ste -> ObjectTools.isOneOf(ste.getClassName(), "org.magictest.MagicTest", "org.magictest.ng.MagicTestNG") && ste.getMethodName().equals("run"));
	}

	public static FilePath getCurrentClassDir() {
		return getClassDir(FileTools.getCurrDir());
	}
	
	public static FilePath getCurrentTestClassDir() {
		return getTestClassDir(FileTools.getCurrDir());
	}
	
	public static FilePath getClassDir(FilePath projDir) {
		// Checked on every call; Gradle runs use build/classes/java/main and Eclipse runs use
		// bin/main.
		if (isGradleMagicTest()) {
			return getGradleClassDir(projDir);
		} else {
			return getEclipseClassDir(projDir);
		}
	}

	public static FilePath getTestClassDir(FilePath projDir) {
		if (isGradleMagicTest()) {
			return getGradleTestClassDir(projDir);
		} else {
			return getEclipseTestClassDir(projDir);
		}
	}
	
	public static FilePath getClassFile(String proj, Class<?> clazz) {
		FilePath prjDir = getBrowniesDir(proj);
		FilePath classDir = getClassDir(prjDir);
		// The class file's relative path is derived from the fully qualified class name and
		// resolved below the project's main class directory.
		FilePath classFile = classDir.get(ClassTools.getClassFileFromClass(clazz.getName()));
		return classFile;
	}

	public static FilePath getTestClassFile(String proj, Class<?> clazz) {
		FilePath prjDir = getBrowniesDir(proj);
		FilePath classDir = getTestClassDir(prjDir);
		FilePath classFile = classDir.get(ClassTools.getClassFileFromClass(clazz.getName()));
		return classFile;
	}
	
	public static FilePath getGradleClassDir(FilePath projDir) {
		return projDir.get("build/classes/java/main");
	}

	public static FilePath getGradleTestClassDir(FilePath projDir) {
		return projDir.get("build/classes/java/test");
	}

	public static FilePath getEclipseClassDir(FilePath projDir) {
		return projDir.get("bin/main");
	}

	public static FilePath getEclipseTestClassDir(FilePath projDir) {
		return projDir.get("bin/test");
	}
	
	public static FilePath getSourceDir(FilePath projDir) {
		return projDir.get("src/main/java");
	}

	public static FilePath getTestSourceDir(FilePath projDir) {
		return projDir.get("src/test/java");
	}
	
}
