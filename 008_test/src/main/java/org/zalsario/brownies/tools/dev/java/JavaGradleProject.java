package org.zalsario.brownies.tools.dev.java;

import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.files.FileTools;

/**
 * Java project built by Gradle, located in the current directory. It also knows the class
 * directories that Eclipse's Gradle integration uses for the same project.
 */
public class JavaGradleProject {

	/** Project directory: the current directory when the object is created */
	final FilePath projectDir = FileTools.getCurrDir();

	/** Returns the directory of the main classes as Gradle builds them. */
	public FilePath getClassDir() {
		return projectDir.get("build/classes/java/main");
	}

	/** Returns the directory of the test classes as Gradle builds them. */
	public FilePath getClassTestDir() {
		return projectDir.get("build/classes/java/test");
	}

	/** Returns the directory of the main classes as Eclipse builds them. */
	public FilePath getEclipseClassDir() {
		return projectDir.get("bin/main");
	}

	/** Returns the directory of the test classes as Eclipse builds them. */
	public FilePath getEclipseClassTestDir() {
		return projectDir.get("bin/test");
	}
}
