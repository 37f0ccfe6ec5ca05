// Small replacement of the maker's collections library, written from this project's callers.
package org.zalsario.brownies.collections.helper;

import java.util.Comparator;

/**
 * Comparator using the natural order of {@link Comparable} elements.
 *
 * @param <T> element type
 */
public class NaturalComparator<T> implements Comparator<T> {

	@SuppressWarnings("rawtypes")
	private static final NaturalComparator INSTANCE = new NaturalComparator();

	@SuppressWarnings("unchecked")
	public static <T> NaturalComparator<T> INSTANCE() {
		return INSTANCE;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compare(T o1, T o2) {
		return ((Comparable<Object>) o1).compareTo(o2);
	}
}
