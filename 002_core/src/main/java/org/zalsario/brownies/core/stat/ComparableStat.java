/*
 * Tracks count, minimum and maximum of the non-null values added; null is ignored without being
 * counted. The first value sets both bounds, and later ones are compared with compareTo, so T must
 * be Comparable or add throws ClassCastException.
 */
package org.zalsario.brownies.core.stat;

/**
 * Statistics for comparable values: count, minimum and maximum.
 *
 * @param <T> value type
 */
public class ComparableStat<T> implements IStat<T>, IComparableStat<T> {

	int count;
	T min;
	T max;

	@SuppressWarnings("unchecked")
	@Override
	public void add(T value) {
		if (value == null) {
			return;
		}
		if (count == 0) {
			min = value;
			max = value;
		} else {
			// Equal values replace neither bound.
			if (((Comparable<T>) value).compareTo(min) < 0) {
				min = value;
			}
			if (((Comparable<T>) value).compareTo(max) > 0) {
				max = value;
			}
		}
		count++;
	}

	@Override
	public int count() {
		return count;
	}

	@Override
	public boolean exists() {
		return count > 0;
	}

	@Override
	public T min() {
		return min;
	}

	@Override
	public T max() {
		return max;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(count=" + count + ", min=" + min + ", max=" + max + ")";
	}
}
