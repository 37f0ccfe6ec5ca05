package org.zalsario.brownies.test;

import org.magictest.MagicTest;
import org.magictest.ng.MagicTestNG;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.cache.Cache;
import org.zalsario.brownies.core.classloader.ClassPathBuilder;
import org.zalsario.brownies.core.concurrent.ThreadTools;
import org.zalsario.brownies.core.reflect.ClassTools;
import org.zalsario.brownies.core.reflect.ReflectTools;
import org.zalsario.brownies.html.ReportTools;
import org.zalsario.brownies.tools.dev.jvm.JavaEnvironment;
import org.zalsario.brownies.tools.dev.tools.JavaOptions;
import org.zalsario.brownies.tools.dev.tools.JavaTool;

/**
 * Class used to run MagicTest in different configurations.
 * We support the following modes:
 * <li>Eclipse
 * <li>Eclipse as fork
 * <li>Jar
 */
public class MagicTestRunner {

	String binDir = "bin/test";
	/**
	 * The jar path is looked up lazily, on the first jar-based fork only, because the lookup may
	 * run a Gradle build.
	 */
	Cache<String> browniesTestAllJarFile = Cache.of(this::initBrowniesTestAllJarFile);
	
	String magicTestJar = "../MagicTest/build/libs/magictest.jar";
	String magicTestNgJar = "../MagicTest-NG/build/libs/magictest-ng.jar";

	boolean showActualReport;
	boolean showReferenceReport;

	String initBrowniesTestAllJarFile() {
		return TestEnvironment.getCurrentBrowniesPathTestAllJar();
	}
	
	String getBrowniesAllJarFile() {
		return TestEnvironment.getCurrentBrowniesPathAllJar();
	}
	
	/**
	 * Set whether to show actual report after test.
	 */
	public MagicTestRunner setShowActualReport(boolean showActualReport) {
		this.showActualReport = showActualReport;
		return this;
	}

	/**
	 * Set whether to show reference report after test.
	 */
	public MagicTestRunner setShowReferenceReport(boolean showReferenceReport) {
		this.showReferenceReport = showReferenceReport;
		return this;
	}

	/**
	 * Run MagicTest for the package of the calling class from within Eclipse.
	 */
	public void runMagicTestEclipsePackage() {
		// This runs the package of the class that called this method, not this runner's package.
		MagicTest.runPackage(ReflectTools.getPackageName(ThreadTools.getParentClass()));
	}

	/**
	 * Run MagicTest for the specified arguments from within Eclipse.
	 */
	public void runMagicTestEclipse(IList<String> args) {
		String[] args2 = args.toArray(String.class);
		new MagicTest().run(args2);
		showMagicTestReports(args);
	}
	
	/**
	 * Run MagicTest for the specified arguments by forking to a Java process from within Eclipse running MagicTest via Main-Class.
	 */
	public void runMagicTestForkEclipse(IList<String> args) {
		// A null class path means the options carry no explicit class path.
		runMagicTestFork(null, args);
	}
	
	/**
	 * Run MagicTest for the specified arguments by forking to a Java process using a Jar file with Main-Class MagicTest.
	 */
	public void runMagicTestForkJar(IList<String> args) {
		// Build class path
		String cp = getTestClassPath(false);
		
		runMagicTestFork(cp, args);
	}

	void runMagicTestFork(String cp, IList<String> args) {
		// Build arg line
		String mainClass = "org.magictest.MagicTest";
		JavaOptions opts = new JavaOptions().setClassPath(cp).setMainClass(mainClass).setArgs(args);
		
		// Execute
		createJavaTool()
			.setPrintOutput(true)
			.run(opts);

		// Reports are opened only when the arguments name a class with "-class".
		showMagicTestReports(args);
	}
	
	/**
	 * The class directory comes first, so compiled test classes take precedence over same-named
	 * classes in the jars. The runner jar comes next, then the project's test-all jar.
	 */
	String getTestClassPath(boolean magicTestNg) {
		IList<String> paths = GapList.create();
		paths.add(binDir);
		paths.add(magicTestNg ? this.magicTestNgJar : this.magicTestJar);
		paths.add(this.browniesTestAllJarFile.get());
		
		String cp = new ClassPathBuilder().getClassPath(paths);
		return cp;
	}

	
	/**
	 * Run MagicTest-NG for the specified arguments from within Eclipse.
	 */
	public void runMagicTestNgEclipse(IList<String> args) {
		String[] args2 = args.toArray(String.class);
		MagicTestNG.mainWithoutExit(args2);
		showMagicTestNgReports(args);
	}

	/**
	 * Run MagicTest-NG for the specified arguments by forking to a Java process from within Eclipse running MagicTest-NG via Main-Class.
	 */
	public void runMagicTestNgForkEclipse(IList<String> args) {
		runMagicTestNgFor(null, args);
	}

	/**
	 * Run MagicTest-NG for the specified arguments by forking to a Java process using a Jar file with Main-Class MagicTest-NG.
	 */
	public void runMagicTestNgForkJar(IList<String> args) {
		// Build class path
		String cp = getTestClassPath(true);
		
		runMagicTestNgFor(cp, args);
	}

	void runMagicTestNgFor(String cp, IList<String> args) {
		// Build arg line
		String mainClass = "org.magictest.ng.MagicTestNG";
		JavaOptions opts = new JavaOptions().setClassPath(cp).setMainClass(mainClass).setArgs(args);
		
		// Execute
		createJavaTool()
			.setPrintOutput(true)
			.run(opts);

		showMagicTestNgReports(args);
	}

	JavaTool createJavaTool() {
		// The forked process runs with the Brownies Java home, not necessarily with the JVM
		// running this code.
		String javaHome = new JavaEnvironment().getBrowniesJavaHome();
		JavaTool jt = new JavaTool();
		jt.setJavaHome(javaHome);
		return jt;
	}
	
	void showMagicTestReports(IList<String> args) {
		String className = getClassInMagicTestArgs(args);
		if (className != null) {
			showReports(className);
		}
	}

	void showMagicTestNgReports(IList<String> args) {
		String className = getClassInMagicTestNgArgs(args);
		if (className != null) {
			showReports(className);
		}
	}

	void showReports(String className) {
		if (this.showActualReport) {
			String file = getReportFileFromClass(className, "act.html");
			ReportTools.showHtmlFile(file);
		}
		if (this.showReferenceReport) {
			String file = getReportFileFromClass(className, "ref.html");
			ReportTools.showHtmlFile(file);
		}
	}

	String getReportFileFromClass(String className, String suffix) {
		// The suffix goes after a dot, so "act.html" gives a file name ending in ".act.html" under
		// "magictest/".
		return "magictest/" + ClassTools.getPathFromClass(className) + '.' + suffix;
	}
	
	String getClassInMagicTestArgs(IList<String> args) {
		int index = args.indexOf("-class");
		// The index check requires a value after the flag. A trailing "-class" yields null, and
		// then no report is shown. Only the first occurrence counts.
		if ((index != -1) && (index < args.size() - 1)) {
			return args.get(index + 1);
		} else {
			return null;
		}
	}

	String getClassInMagicTestNgArgs(IList<String> args) {
		// MagicTest-NG names the class with "-testclass" instead of "-class".
		int index = args.indexOf("-testclass");
		if ((index != -1) && (index < args.size() - 1)) {
			return args.get(index + 1);
		} else {
			return null;
		}
	}

}
