package org.zalsario.brownies.core.classloader;

/**
 * Helpers for class paths.
 */
public class ClassPathTools {

	/**
	 * @return class path the JVM was started with (property java.class.path)
	 */
	public static String getSystemClassPath() {
		return System.getProperty("java.class.path");
	}
}
