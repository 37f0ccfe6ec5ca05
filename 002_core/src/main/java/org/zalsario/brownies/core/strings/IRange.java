/*
 * Half-open index range [start, end): the length is end minus start, and contains excludes the end
 * index.
 */
package org.zalsario.brownies.core.strings;

public interface IRange {

	int getStart();
	
	int getEnd();
	
	default int getLength() {
		return getEnd()-getStart();
	}
	
	default boolean contains(int index) {
		return index >= getStart() && index < getEnd();
	}
	
}
