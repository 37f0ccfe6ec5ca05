// Small replacement of the maker's collections library, written from this project's callers.
package org.zalsario.brownies.collections;

import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Collection configured by its {@link Builder}; with element counting it is a multiset.
 * Two KeyCollections are equal if they hold the same elements the same number of times, in any order.
 *
 * @param <E> element type
 */
public class KeyCollection<E> extends AbstractCollection<E> implements ICollection<E> {

	/**
	 * Builder of a KeyCollection.
	 *
	 * @param <E> element type
	 */
	public static class Builder<E> {
		final KeyStore<E> store = new KeyStore<>();

		/** If true, the elements are counted so that the count of each element is found fast. */
		public Builder<E> withElemCount(boolean count) {
			if (count) {
				store.withKey(0, Function.identity(), false);
			}
			return this;
		}

		public KeyCollection<E> build() {
			KeyCollection<E> coll = new KeyCollection<>();
			coll.store = store;
			return coll;
		}
	}

	KeyStore<E> store = new KeyStore<>();

	KeyCollection() {
	}

	@Override
	public boolean add(E elem) {
		return store.add(-1, elem);
	}

	@Override
	public boolean remove(Object obj) {
		return store.remove(obj);
	}

	@Override
	public boolean contains(Object obj) {
		return store.contains(obj);
	}

	@Override
	public void clear() {
		store.clear();
	}

	@Override
	public Iterator<E> iterator() {
		return store.iterator();
	}

	@Override
	public int size() {
		return store.list.size();
	}

	/** Returns the set of distinct elements. */
	public Set<E> getDistinct() {
		return new LinkedHashSet<>(store.list);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof KeyCollection) || ((KeyCollection<?>) obj).size() != size()) {
			return false;
		}
		return counts(this).equals(counts((KeyCollection<?>) obj));
	}

	@Override
	public int hashCode() {
		int hash = 0;
		for (E e : store.list) {
			hash += (e == null) ? 0 : e.hashCode();
		}
		return hash;
	}

	static Map<Object, Integer> counts(KeyCollection<?> coll) {
		Map<Object, Integer> counts = new HashMap<>();
		for (Object e : coll.store.list) {
			counts.merge(e, 1, Integer::sum);
		}
		return counts;
	}
}
