/*
 * Holds no fields; get always returns 0, so every instance behaves the same.
 */
package org.zalsario.brownies.test.java;

public class MyClassStateless {

	public int get() {
		return 0;
	}
}
