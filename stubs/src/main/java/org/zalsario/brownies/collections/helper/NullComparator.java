// Small replacement of the maker's collections library, written from this project's callers.
package org.zalsario.brownies.collections.helper;

import java.util.Comparator;
import java.util.Objects;

/**
 * Comparator adding support for null to another comparator.
 *
 * @param <T> element type
 */
public class NullComparator<T> implements Comparator<T> {

	private final Comparator<? super T> comparator;
	private final boolean nullsFirst;

	/**
	 * @param comparator comparator for non-null values
	 * @param nullsFirst true to order null before all values, false to order null last
	 */
	public NullComparator(Comparator<? super T> comparator, boolean nullsFirst) {
		this.comparator = comparator;
		this.nullsFirst = nullsFirst;
	}

	@Override
	public int compare(T o1, T o2) {
		if (o1 == null || o2 == null) {
			if (o1 == o2) {
				return 0;
			}
			return (o1 == null) == nullsFirst ? -1 : 1;
		}
		return comparator.compare(o1, o2);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NullComparator)) {
			return false;
		}
		NullComparator<?> that = (NullComparator<?>) o;
		return Objects.equals(comparator, that.comparator) && nullsFirst == that.nullsFirst;
	}

	@Override
	public int hashCode() {
		return Objects.hash(comparator, nullsFirst);
	}
}
