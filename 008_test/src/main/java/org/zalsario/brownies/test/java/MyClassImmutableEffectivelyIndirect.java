/*
 * Wraps an int written through init; the constructor is the only caller here, though package
 * access leaves init callable from the same package.
 */
package org.zalsario.brownies.test.java;

public class MyClassImmutableEffectivelyIndirect {

	int val;
	
	public MyClassImmutableEffectivelyIndirect(int val) {
		init(val);
	}
	
	void init(int val) {
		this.val = val;
	}
	
	public int get() {
		return val;
	}
}
