// Small replacement of the maker's collections library, written from this project's callers.
package org.zalsario.brownies.collections.primitive;

/**
 * List of primitive byte values.
 */
public interface IByteList {

	int size();

	/** Returns the values in a new array. */
	byte[] toArray();
}
