/*
 * Collects strings: init resets the collector, add appends to it, get returns the joined result.
 */
package org.zalsario.brownies.core.strings;

public interface IStringJoiner {

	void init();
	
	void add(String str);
	
	String get();
	
}
