package org.zalsario.brownies.core.objects;

/**
 * Array of two elements.
 *
 * @param <T> element type
 */
public interface IArray2<T> extends IArray<T> {

	/**
	 * Returns the first element.
	 */
	T getItem0();

	/**
	 * Returns the second element.
	 */
	T getItem1();

}
