/*
 * Wraps an int set only in the constructor; the field is not final, but no method here reassigns
 * it.
 */
package org.zalsario.brownies.test.java;

public class MyClassImmutableEffectively {

	int val;
	
	public MyClassImmutableEffectively(int val) {
		this.val = val;
	}
	
	public int get() {
		return val;
	}
}
