/*
 * Provides a static method and an instance method with empty bodies; MyClassResolve inherits
 * baseStatic and calls it unqualified.
 */
package org.zalsario.brownies.test.java;

public class MyClassResolveBase {
	static void baseStatic() {
	}

	void baseInstance() {
	}
}
