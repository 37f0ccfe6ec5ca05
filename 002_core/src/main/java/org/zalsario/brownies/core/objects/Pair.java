package org.zalsario.brownies.core.objects;

/**
 * Immutable pair of two elements of the same type.
 *
 * @param <T> element type
 */
public class Pair<T> extends AbstractArray<T> implements IArray2<T> {

	T item0;
	T item1;

	/**
	 * Creates a pair of two null elements.
	 */
	public Pair() {
	}

	public Pair(T item0, T item1) {
		this.item0 = item0;
		this.item1 = item1;
	}

	public static <T> Pair<T> of(T item0, T item1) {
		return new Pair<>(item0, item1);
	}

	@Override
	public int size() {
		return 2;
	}

	@Override
	public T get(int index) {
		switch (index) {
		case 0:
			return item0;
		case 1:
			return item1;
		default:
			throw new IndexOutOfBoundsException(index);
		}
	}

	@Override
	public T getItem0() {
		return item0;
	}

	@Override
	public T getItem1() {
		return item1;
	}

	/**
	 * Returns the first element.
	 */
	public T getFirst() {
		return item0;
	}

	/**
	 * Returns the last element.
	 */
	public T getLast() {
		return item1;
	}

}
