package org.zalsario.brownies.test.java;

/**
 * Class thread safe as volatile is perfect for this.
 */
public class MyClassMtSafeSimplyVolatile {

	/**
	 * Volatile makes each write visible to later reads from other threads.
	 */
	volatile int val;
	
	public void set(int val) {
		this.val = val;
	}
	
	public int get() {
		return val;
	}
}
