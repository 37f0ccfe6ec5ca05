// Small replacement of the maker's collections library, written from this project's callers.
package org.zalsario.brownies.collections.helper;

import java.util.Comparator;

/**
 * Comparator adding support for null to another comparator.
 *
 * @param <T> element type
 */
public class NullComparator<T> implements Comparator<T> {

	private final Comparator<? super T> comparator;
	private final boolean nullsLast;

	/**
	 * @param comparator comparator for non-null values
	 * @param nullsLast  true to order null after all values, false to order null first
	 */
	public NullComparator(Comparator<? super T> comparator, boolean nullsLast) {
		this.comparator = comparator;
		this.nullsLast = nullsLast;
	}

	@Override
	public int compare(T o1, T o2) {
		if (o1 == null || o2 == null) {
			if (o1 == o2) {
				return 0;
			}
			return (o1 == null) == nullsLast ? 1 : -1;
		}
		return comparator.compare(o1, o2);
	}
}
