package org.zalsario.brownies.core.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * Elements to iterate over whose number is known in advance.
 *
 * @param <T> element type
 */
public class Iterate<T> implements Iterable<T> {

	Collection<T> coll;

	Iterate(Collection<T> coll) {
		this.coll = coll;
	}

	/**
	 * Returns the elements of the collection.
	 */
	public static <T> Iterate<T> of(Collection<T> coll) {
		return new Iterate<>(coll);
	}

	/**
	 * Returns the elements of the array.
	 */
	@SafeVarargs
	public static <T> Iterate<T> of(T... elems) {
		return new Iterate<>(Arrays.asList(elems));
	}

	/**
	 * Returns the number of elements.
	 */
	public int size() {
		return coll.size();
	}

	@Override
	public Iterator<T> iterator() {
		return coll.iterator();
	}

}
