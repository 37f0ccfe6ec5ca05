package org.zalsario.brownies.test.java;

/**
 * Class not thread safe.
 */
public class MyClassMtSafeSimplyNot {

	/**
	 * Plain field with unsynchronized set and get; no cross-thread visibility guarantee.
	 */
	int val;

	public void set(int val) {
		this.val = val;
	}

	public int get() {
		return val;
	}
}
