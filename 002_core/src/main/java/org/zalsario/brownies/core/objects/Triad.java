package org.zalsario.brownies.core.objects;

/**
 * Immutable triad of three elements of the same type.
 *
 * @param <T> element type
 */
public class Triad<T> extends AbstractArray<T> {

	T item0;
	T item1;
	T item2;

	public Triad(T item0, T item1, T item2) {
		this.item0 = item0;
		this.item1 = item1;
		this.item2 = item2;
	}

	public static <T> Triad<T> of(T item0, T item1, T item2) {
		return new Triad<>(item0, item1, item2);
	}

	@Override
	public int size() {
		return 3;
	}

	@Override
	public T get(int index) {
		switch (index) {
		case 0:
			return item0;
		case 1:
			return item1;
		case 2:
			return item2;
		default:
			throw new IndexOutOfBoundsException(index);
		}
	}

}
