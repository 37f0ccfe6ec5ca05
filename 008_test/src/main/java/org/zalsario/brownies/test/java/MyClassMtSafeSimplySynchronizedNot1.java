package org.zalsario.brownies.test.java;

/**
 * Class not thread safe as not all methods are synchronized.
 */
public class MyClassMtSafeSimplySynchronizedNot1 {

	int val;
	
	public synchronized void set(int val) {
		this.val = val;
	}
	
	/**
	 * Reads val without the monitor that set holds while writing it.
	 */
	public int get() {
		return val;
	}
}
