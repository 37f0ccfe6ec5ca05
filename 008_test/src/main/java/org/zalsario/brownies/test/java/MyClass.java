package org.zalsario.brownies.test.java;

/**
 * Plain class with a static and an instance method and a generic nested class, used as super class
 * and as call target by other samples.
 */
public class MyClass {

	public MyClass() {
	}

	public static void staticMethod() {
	}

	public void objectMethod() {
	}

	/**
	 * Static nested class with a type parameter.
	 */
	public static class MyNestedClass<T> {

		public MyNestedClass() {
		}

		public static void myNestedClass() {
		}
	}
}
