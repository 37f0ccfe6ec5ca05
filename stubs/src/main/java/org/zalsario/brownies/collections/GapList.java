// Small replacement of the maker's collections library, written from this project's callers.
package org.zalsario.brownies.collections;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Array based list implementing {@link IList}.
 *
 * @param <E> element type
 */
public class GapList<E> extends ArrayList<E> implements IList<E> {

	private static final long serialVersionUID = 1L;

	private static final IList<Object> EMPTY = new GapList<>(0).unmodifiableList();

	public GapList() {
	}

	/** Creates an empty list with the given capacity. */
	public GapList(int capacity) {
		super(capacity);
	}

	public GapList(Collection<? extends E> coll) {
		super(coll);
	}

	public static <E> GapList<E> create() {
		return new GapList<>();
	}

	public static <E> GapList<E> create(Collection<? extends E> coll) {
		return new GapList<>(coll);
	}

	@SafeVarargs
	public static <E> GapList<E> create(E... elems) {
		GapList<E> list = new GapList<>(elems.length);
		for (E e : elems) {
			list.add(e);
		}
		return list;
	}

	/** Returns an unmodifiable empty list. */
	@SuppressWarnings("unchecked")
	public static <E> IList<E> EMPTY() {
		return (IList<E>) EMPTY;
	}

	/** Removes and returns the first element or null if empty. */
	public E poll() {
		return pollFirst();
	}
}
