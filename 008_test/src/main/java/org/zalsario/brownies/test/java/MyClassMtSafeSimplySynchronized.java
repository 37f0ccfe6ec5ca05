package org.zalsario.brownies.test.java;

/**
 * Class thread safe as all state is only accessed in synchronized methods.
 */
public class MyClassMtSafeSimplySynchronized {

	int val;
	
	public synchronized void set(int val) {
		this.val = val;
	}
	
	public synchronized int get() {
		return val;
	}
	
	public synchronized void increment() {
		doIncrement();
	}
	
	/**
	 * Not synchronized itself; increment calls it while holding the monitor on this.
	 */
	protected void doIncrement() {
		val++;
	}
	
	/**
	 * Not synchronized but calls other synchronized method.
	 */
	public void add(int add) {
		doAdd(add);
	}
	
	public void subtract(int add) {
		doAdd(-add);
	}
	
	protected synchronized void doAdd(int add) {
		val += add;
	}
}
