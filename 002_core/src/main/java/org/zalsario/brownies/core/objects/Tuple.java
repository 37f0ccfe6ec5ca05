package org.zalsario.brownies.core.objects;

/**
 * Immutable tuple of two elements of different types.
 *
 * @param <T0> type of first element
 * @param <T1> type of second element
 */
public class Tuple<T0, T1> {

	T0 item0;
	T1 item1;

	public Tuple(T0 item0, T1 item1) {
		this.item0 = item0;
		this.item1 = item1;
	}

	public static <T0, T1> Tuple<T0, T1> of(T0 item0, T1 item1) {
		return new Tuple<>(item0, item1);
	}

	public T0 getItem0() {
		return item0;
	}

	public T1 getItem1() {
		return item1;
	}

}
