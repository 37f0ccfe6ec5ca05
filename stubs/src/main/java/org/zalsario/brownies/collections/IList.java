// Small replacement of the maker's collections library, written from this project's callers.
package org.zalsario.brownies.collections;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * List with deque-like access, functional helpers and bulk operations.
 *
 * @param <E> element type
 */
public interface IList<E> extends List<E>, ICollection<E> {

	/** Returns an independent copy of this list. */
	default IList<E> copy() {
		return new GapList<>(this);
	}

	/** Returns a read-only view of this list. */
	default IList<E> unmodifiableList() {
		IList<E> list = this;
		class ReadOnlyList extends AbstractList<E> implements IList<E> {
			@Override
			public E get(int index) {
				return list.get(index);
			}

			@Override
			public int size() {
				return list.size();
			}
		}
		return new ReadOnlyList();
	}

	// -------------------------------------------------------------------------
	// Deque-like access
	// -------------------------------------------------------------------------

	/** Returns the first element, throws NoSuchElementException if empty. */
	default E getFirst() {
		if (isEmpty()) {
			throw new NoSuchElementException();
		}
		return get(0);
	}

	/** Returns the last element, throws NoSuchElementException if empty. */
	default E getLast() {
		if (isEmpty()) {
			throw new NoSuchElementException();
		}
		return get(size() - 1);
	}

	/** Returns the first element or null if empty. */
	default E peekFirst() {
		return isEmpty() ? null : get(0);
	}

	/** Returns the last element or null if empty. */
	default E peekLast() {
		return isEmpty() ? null : get(size() - 1);
	}

	/** Removes and returns the first element or null if empty. */
	default E pollFirst() {
		return isEmpty() ? null : remove(0);
	}

	/** Removes and returns the first element, throws NoSuchElementException if empty. */
	default E removeFirst() {
		getFirst();
		return remove(0);
	}

	/** Removes and returns the last element, throws NoSuchElementException if empty. */
	default E removeLast() {
		getLast();
		return remove(size() - 1);
	}

	default void addFirst(E elem) {
		add(0, elem);
	}

	default void addLast(E elem) {
		add(elem);
	}

	/** Returns the only element, throws IllegalArgumentException unless the list has exactly one element. */
	default E getSingle() {
		if (size() != 1) {
			throw new IllegalArgumentException("List must contain exactly one element: " + size());
		}
		return get(0);
	}

	/** Returns the only element or null if empty, throws IllegalArgumentException if there are several. */
	default E getSingleOrEmpty() {
		if (size() > 1) {
			throw new IllegalArgumentException("List must contain at most one element: " + size());
		}
		return isEmpty() ? null : get(0);
	}

	/** Returns the only element, or null if the list does not have exactly one element. */
	default E getSingleOrNull() {
		return size() == 1 ? get(0) : null;
	}

	// -------------------------------------------------------------------------
	// Ranges and bulk changes
	// -------------------------------------------------------------------------

	/** Returns a new list with len elements starting at index. */
	default IList<E> getAll(int index, int len) {
		return new GapList<>(subList(index, index + len));
	}

	/** Adds the element if it is not contained yet and returns true if it was added. */
	default boolean addIfAbsent(E elem) {
		return !contains(elem) && add(elem);
	}

	/** Adds all elements of the array. */
	@SuppressWarnings("unchecked")
	default void addArray(E... elems) {
		Collections.addAll(this, elems);
	}

	/** Replaces the content by len copies of elem. */
	default void initMult(int len, E elem) {
		clear();
		resize(len, elem);
	}

	/** Truncates the list to len elements or pads it with elem. */
	default void resize(int len, E elem) {
		while (size() > len) {
			remove(size() - 1);
		}
		while (size() < len) {
			add(elem);
		}
	}

	/** Sets the element at index, padding the list with null if index is beyond its end; returns the old element. */
	default E put(int index, E elem) {
		if (index >= size()) {
			resize(index, null);
			add(elem);
			return null;
		}
		return set(index, elem);
	}

	/** Moves len elements from index src so that they start at index dst. */
	default void drag(int src, int dst, int len) {
		List<E> block = subList(src, src + len);
		IList<E> moved = new GapList<>(block);
		block.clear();
		addAll(dst, moved);
	}

	/** Reverses the order of the elements in place. */
	default void reverse() {
		for (int i = 0, j = size() - 1; i < j; i++, j--) {
			set(i, set(j, get(i)));
		}
	}

	/** Returns the number of elements equal to elem. */
	default int count(E elem) {
		int n = 0;
		for (E e : this) {
			if (e == null ? elem == null : e.equals(elem)) {
				n++;
			}
		}
		return n;
	}

	/** Returns the index of the first element matching the predicate, or -1. */
	default int indexOfIf(Predicate<? super E> pred) {
		for (int i = 0; i < size(); i++) {
			if (pred.test(get(i))) {
				return i;
			}
		}
		return -1;
	}

	// -------------------------------------------------------------------------
	// Functional
	// -------------------------------------------------------------------------

	/** Returns a new list with the elements matching the predicate. */
	default IList<E> filter(Predicate<? super E> pred) {
		GapList<E> list = new GapList<>();
		for (E e : this) {
			if (pred.test(e)) {
				list.add(e);
			}
		}
		return list;
	}

	/** Returns a list with the elements matching the predicate. */
	default IList<E> filteredList(Predicate<? super E> pred) {
		return filter(pred);
	}

	/** Removes the elements matching the predicate and returns them. */
	default IList<E> extractIf(Predicate<? super E> pred) {
		IList<E> list = filter(pred);
		removeIf(pred);
		return list;
	}

	/** Returns a list with the mapped elements. */
	default <R> IList<R> mappedList(Function<? super E, ? extends R> mapper) {
		return map(mapper);
	}

	/** Returns a new list with the mapped elements which match the predicate. */
	default <R> IList<R> mapFilter(Function<? super E, ? extends R> mapper, Predicate<? super R> pred) {
		GapList<R> list = new GapList<>();
		for (E e : this) {
			R r = mapper.apply(e);
			if (pred.test(r)) {
				list.add(r);
			}
		}
		return list;
	}

	/** Returns a new list with the elements of all collections returned by the mapper. */
	default <R> IList<R> flatMap(Function<? super E, ? extends Collection<R>> mapper) {
		GapList<R> list = new GapList<>();
		for (E e : this) {
			list.addAll(mapper.apply(e));
		}
		return list;
	}
}
