package org.zalsario.brownies.core.objects;

/**
 * Array of a fixed size whose elements can be set.
 *
 * @param <T> element type
 */
public class Array<T> extends AbstractArray<T> {

	Object[] elems;

	/**
	 * Creates an array of the size with null elements.
	 */
	public Array(int size) {
		this.elems = new Object[size];
	}

	@Override
	public int size() {
		return elems.length;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T get(int index) {
		return (T) elems[index];
	}

	/**
	 * Sets the element at the index.
	 */
	public void set(int index, T elem) {
		elems[index] = elem;
	}

}
