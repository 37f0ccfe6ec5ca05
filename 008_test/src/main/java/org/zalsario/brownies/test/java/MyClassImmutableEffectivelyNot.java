/*
 * Wraps an int written through init from both the constructor and the public reset, so callers can
 * replace the value after construction.
 */
package org.zalsario.brownies.test.java;

public class MyClassImmutableEffectivelyNot {
	
	int val;
	
	public MyClassImmutableEffectivelyNot(int val) {
		init(val);
	}
	
	void init(int val) {
		this.val = val;
	}
	
	/**
	 * Reuses init, so a reset value is stored exactly like the constructor's.
	 */
	public void reset(int val) {
		init(val);
	}
	
	public int get() {
		return val;
	}
}
