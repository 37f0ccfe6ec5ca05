// Small replacement of the maker's collections library, written from this project's callers.
package org.zalsario.brownies.collections;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Collection with functional helpers.
 *
 * @param <E> element type
 */
public interface ICollection<E> extends Collection<E> {

	/** Returns the first element matching the predicate, or null. */
	default E getIf(Predicate<? super E> pred) {
		for (E e : this) {
			if (pred.test(e)) {
				return e;
			}
		}
		return null;
	}

	/** Returns true if an element matches the predicate. */
	default boolean containsIf(Predicate<? super E> pred) {
		for (E e : this) {
			if (pred.test(e)) {
				return true;
			}
		}
		return false;
	}

	/** Returns a new list with the mapped elements. */
	default <R> IList<R> map(Function<? super E, ? extends R> mapper) {
		GapList<R> list = new GapList<>(size());
		for (E e : this) {
			list.add(mapper.apply(e));
		}
		return list;
	}

	/** Returns a new list with the mapped elements matching the predicate. */
	default <R> IList<R> filterMap(Predicate<? super E> pred, Function<? super E, ? extends R> mapper) {
		GapList<R> list = new GapList<>();
		for (E e : this) {
			if (pred.test(e)) {
				list.add(mapper.apply(e));
			}
		}
		return list;
	}

	/** Returns the elements in a new array of the given component type. */
	@SuppressWarnings("unchecked")
	default <T> T[] toArray(Class<T> type) {
		return toArray((T[]) Array.newInstance(type, size()));
	}
}
