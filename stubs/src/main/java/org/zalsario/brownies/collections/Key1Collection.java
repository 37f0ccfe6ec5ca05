// Small replacement of the maker's collections library, written from this project's callers.
package org.zalsario.brownies.collections;

import java.util.function.Function;

/**
 * Collection with an indexed key1, configured by its {@link Builder}.
 *
 * @param <E> element type
 * @param <K> key1 type
 */
public class Key1Collection<E, K> extends KeyCollection<E> {

	/**
	 * Builder of a Key1Collection.
	 *
	 * @param <E> element type
	 * @param <K> key1 type
	 */
	public static class Builder<E, K> {
		final KeyStore<E> store = new KeyStore<>();

		/** Non-unique key1. */
		public Builder<E, K> withKey1Map(Function<? super E, ? extends K> mapper) {
			store.withKey(1, mapper, false);
			return this;
		}

		/** If true, iteration follows the natural order of key1 (null first). */
		public Builder<E, K> withOrderByKey1(boolean order) {
			if (order) {
				store.withKeyOrder(1);
			}
			return this;
		}

		public Key1Collection<E, K> build() {
			Key1Collection<E, K> coll = new Key1Collection<>();
			coll.store = store;
			return coll;
		}
	}

	Key1Collection() {
	}

	/** Returns an element with the key, or null. */
	public E getByKey1(K key) {
		return store.getByKey(1, key);
	}

	/** Removes an element with the key and returns it, or null. */
	public E removeByKey1(K key) {
		return store.removeByKey(1, key);
	}

	/** Replaces the element with the same key1 (and returns it), or adds the element (and returns null). */
	public E put(E elem) {
		return store.putByKey(1, elem);
	}
}
