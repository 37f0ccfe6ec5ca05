// Small replacement of the maker's collections library, written from this project's callers.
package org.zalsario.brownies.collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Static helpers working on any collection.
 */
public class ICollectionTools {

	/** Maps all elements into a new collection created by the factory. */
	public static <E, R, C extends Collection<R>> C map(Collection<? extends E> coll, Function<? super E, ? extends R> mapper, Supplier<C> factory) {
		C result = factory.get();
		for (E e : coll) {
			result.add(mapper.apply(e));
		}
		return result;
	}

	/** Maps the elements matching the predicate into a new collection created by the factory. */
	public static <E, R, C extends Collection<R>> C filterMap(Collection<? extends E> coll, Predicate<? super E> pred, Function<? super E, ? extends R> mapper,
			Supplier<C> factory) {
		C result = factory.get();
		for (E e : coll) {
			if (pred.test(e)) {
				result.add(mapper.apply(e));
			}
		}
		return result;
	}

	/** Returns true if an element matches the predicate. */
	public static <E> boolean containsIf(Collection<? extends E> coll, Predicate<? super E> pred) {
		for (E e : coll) {
			if (pred.test(e)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the first element (in iteration order) or null if the collection is empty. */
	public static <E> E getFirstOrNull(Collection<? extends E> coll) {
		Iterator<? extends E> iter = coll.iterator();
		return iter.hasNext() ? iter.next() : null;
	}
}
