// Small replacement of the maker's collections library, written from this project's callers.
package org.zalsario.brownies.collections;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;

/**
 * List with an indexed key1, configured by its {@link Builder}.
 *
 * @param <E> element type
 * @param <K> key1 type
 */
public class Key1List<E, K> extends KeyList<E> {

	/**
	 * Builder of a Key1List.
	 *
	 * @param <E> element type
	 * @param <K> key1 type
	 */
	public static class Builder<E, K> {
		final KeyStore<E> store = new KeyStore<>();
		Collection<? extends E> content;

		/** Non-unique key1. */
		public Builder<E, K> withKey1Map(Function<? super E, ? extends K> mapper) {
			store.withKey(1, mapper, false);
			return this;
		}

		/** Unique key1: adding a second element with the same key throws DuplicateKeyException. */
		public Builder<E, K> withPrimaryKey1Map(Function<? super E, ? extends K> mapper) {
			store.withKey(1, mapper, true);
			return this;
		}

		/** If true, the list is kept sorted by key1 (natural order, null first). */
		public Builder<E, K> withKey1Sort(boolean sort) {
			if (sort) {
				store.withKeyOrder(1);
			}
			return this;
		}

		/** Initial elements */
		public Builder<E, K> withContent(Collection<? extends E> elems) {
			content = elems;
			return this;
		}

		public Key1List<E, K> build() {
			return init(new Key1List<>(), store, content);
		}
	}

	static <L extends Key1List<E, ?>, E> L init(L list, KeyStore<E> store, Collection<? extends E> content) {
		list.store = store;
		if (content != null) {
			list.addAll(content);
		}
		return list;
	}

	Key1List() {
	}

	/** Returns an element with the key, or null. */
	public E getByKey1(K key) {
		return store.getByKey(1, key);
	}

	/** Returns a new list with all elements with the key. */
	public IList<E> getAllByKey1(K key) {
		return new GapList<>(store.getAllByKey(1, key));
	}

	public boolean containsKey1(K key) {
		return store.containsKey(1, key);
	}

	/** Returns the index of the first element with the key, or -1. */
	public int indexOfKey1(K key) {
		return store.indexOfKey(1, key);
	}

	/** Removes an element with the key and returns it, or null. */
	public E removeByKey1(K key) {
		return store.removeByKey(1, key);
	}

	/** Replaces the element with the same key1 and returns it, or adds the element and returns null. */
	public E putByKey1(E elem) {
		return store.putByKey(1, elem);
	}

	/** Same as {@link #putByKey1(Object)}. */
	public E put(E elem) {
		return putByKey1(elem);
	}

	/** Returns the set of distinct keys. */
	@SuppressWarnings("unchecked")
	public Set<K> getDistinctKeys1() {
		return (Set<K>) store.getDistinctKeys(1);
	}

	/** Returns the key1 of each element, in list order. */
	@SuppressWarnings("unchecked")
	public IList<K> getAllKeys1() {
		return new GapList<>((Collection<K>) store.getAllKeys(1));
	}

	@SuppressWarnings("unchecked")
	public Function<E, K> getKey1Mapper() {
		return (Function<E, K>) store.mappers[1];
	}
}
