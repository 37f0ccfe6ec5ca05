package org.zalsario.brownies.tools.dev.tools;

import org.zalsario.brownies.collections.IList;

/**
 * Options of a Java program run by {@link JavaTool}: class path, main class and arguments.
 */
public class JavaOptions {

	String classPath;
	String mainClass;
	IList<String> args;

	/**
	 * Sets the class path; null runs the program with the class path of the running Java.
	 */
	public JavaOptions setClassPath(String classPath) {
		this.classPath = classPath;
		return this;
	}

	public JavaOptions setMainClass(String mainClass) {
		this.mainClass = mainClass;
		return this;
	}

	public JavaOptions setArgs(IList<String> args) {
		this.args = args;
		return this;
	}
}
