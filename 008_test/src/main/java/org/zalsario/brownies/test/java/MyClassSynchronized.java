/*
 * Every public method takes the instance lock before touching val.
 */
package org.zalsario.brownies.test.java;

public class MyClassSynchronized {

	int val;
	
	public synchronized void set(int val) {
		this.val = val;
	}
	
	public synchronized int get() {
		return val;
	}
	
	public synchronized String getAsString() {
		return format(val);
	}
	
	protected String format(int val) {
		// getAsString already holds this monitor, and Java locks are reentrant, so taking it again
		// here does not block.
		synchronized (this) {
			return Integer.toString(val);
		}
	}
}
