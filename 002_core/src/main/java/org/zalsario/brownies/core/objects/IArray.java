package org.zalsario.brownies.core.objects;

/**
 * Array of a fixed number of elements.
 *
 * @param <T> element type
 */
public interface IArray<T> extends Iterable<T> {

	/**
	 * Returns the number of elements.
	 */
	int size();

	/**
	 * Returns the element at the index.
	 */
	T get(int index);

}
