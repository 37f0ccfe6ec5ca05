// Small replacement of the maker's collections library, written from this project's callers.
package org.zalsario.brownies.collections;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Set with an indexed key1, configured by its {@link Builder}. Adding an element which is already
 * contained, or whose primary key is already present, returns false and keeps the old element.
 * Iteration follows insertion order.
 *
 * @param <E> element type
 * @param <K> key1 type
 */
public class Key1Set<E, K> extends AbstractSet<E> implements ICollection<E> {

	/**
	 * Builder of a Key1Set.
	 *
	 * @param <E> element type
	 * @param <K> key1 type
	 */
	public static class Builder<E, K> {
		final KeyStore<E> store = KeyStore.forSet();

		/** Non-unique key1. */
		public Builder<E, K> withKey1Map(Function<? super E, ? extends K> mapper) {
			store.withKey(1, mapper, false);
			return this;
		}

		/** Unique key1. */
		public Builder<E, K> withPrimaryKey1Map(Function<? super E, ? extends K> mapper) {
			store.withKey(1, mapper, true);
			return this;
		}

		public Key1Set<E, K> build() {
			Key1Set<E, K> set = new Key1Set<>();
			set.store = store;
			return set;
		}
	}

	KeyStore<E> store = KeyStore.forSet();

	Key1Set() {
	}

	/** Returns an empty set of the same kind and configuration. */
	Key1Set<E, K> newEmpty() {
		Key1Set<E, K> set = new Key1Set<>();
		set.store = store.emptyCopy();
		return set;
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

	/** Returns an element with the key, or null. */
	public E getByKey1(K key) {
		return store.getByKey(1, key);
	}

	/** Returns a new set with all elements with the key. */
	public Key1Set<E, K> getAllByKey1(K key) {
		Key1Set<E, K> set = newEmpty();
		set.store.addAll(store.getAllByKey(1, key));
		return set;
	}

	/** Returns a new set with the elements matching the predicate. */
	public Key1Set<E, K> filter(Predicate<? super E> pred) {
		Key1Set<E, K> set = newEmpty();
		for (E e : store.list) {
			if (pred.test(e)) {
				set.store.add(-1, e);
			}
		}
		return set;
	}

	/** Replaces the element with the same key1 (and returns it), or adds the element (and returns null). */
	public E put(E elem) {
		return store.putByKey(1, elem);
	}
}
