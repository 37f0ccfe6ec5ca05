/*
 * Prints markers in initialization order. s2 and s4 come from the static block once per class
 * load, and each construction then prints i2, i4 and the constructor's name. instance3 is declared
 * after the constructors, but constructors may still assign it.
 */
package org.zalsario.brownies.test.java;

public class MyClassInit2 {
	static String static1 = "s1";

	static String static3;

	static {
		System.out.println("s2");
		static3 = "s3";
		System.out.println("s4");
	}

	String instance1 = "i1";
	
	MyClassInit2() {
		System.out.println("i2");
		instance3 = "i3";
		System.out.println("i4");
		System.out.println("constructor1");
	}

	MyClassInit2(boolean dummy) {
		System.out.println("i2");
		instance3 = "i3";
		System.out.println("i4");
		System.out.println("constructor2");
	}

	String instance3;
}
