/*
 * Wraps an int set once in the constructor; the final field forbids any later assignment.
 */
package org.zalsario.brownies.test.java;

public class MyClassImmutable {

	final int val;
	
	public MyClassImmutable(int val) {
		this.val = val;
	}
	
	public int get() {
		return val;
	}
}
