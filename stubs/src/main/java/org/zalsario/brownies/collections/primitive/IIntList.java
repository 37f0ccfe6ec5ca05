// Small replacement of the maker's collections library, written from this project's callers.
package org.zalsario.brownies.collections.primitive;

/**
 * List of primitive int values.
 */
public interface IIntList {

	int size();

	int get(int index);

	/** Sets the value at index and returns the old value. */
	int set(int index, int value);

	boolean add(int value);

	void add(int index, int value);

	/** Removes the value at index and returns it. */
	int remove(int index);

	void clear();

	/** Returns the last value, throws NoSuchElementException if empty. */
	int getLast();
}
