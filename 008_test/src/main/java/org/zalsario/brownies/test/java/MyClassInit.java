/*
 * Shows the order of static and instance initialization. When the class loads, static2's
 * initializer runs and then the static block, which prints STATIC and sets static3; static1 stays
 * null.
 */
package org.zalsario.brownies.test.java;

public class MyClassInit {
	static String static1;

	static String static2 = "static2";

	static String static3;
			
	static {
		System.out.println("STATIC");
		static3 = "static3";
	}

	/**
	 * Ends with IllegalArgumentException after printing INSTANCE, because the no-argument
	 * constructor always throws.
	 */
	public static void main (String[] args) {
		new MyClassInit();
	}	

	String instance1;
	String instance2 = "instance2";
	String instance3;
	String instance4;
	String instance5;
	
	public MyClassInit() {
		System.out.println("INSTANCE");
		instance3 = "instance3";
		instance4 = "instance4";
		// Thrown after instance3 and instance4 are assigned, so new MyClassInit() never yields an
		// object.
		throw new IllegalArgumentException();
	}

	public MyClassInit(boolean dummy) {
		System.out.println("INSTANCE");
		instance3 = "instance3";
		instance4 = "instance4";
	}

	/**
	 * instance5 stays null until this is called.
	 */
	public void init() {
		instance5 = "instance5";
	}
}
