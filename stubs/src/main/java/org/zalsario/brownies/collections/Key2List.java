// Small replacement of the maker's collections library, written from this project's callers.
package org.zalsario.brownies.collections;

import java.util.function.Function;

/**
 * List with an indexed key1 and key2, configured by its {@link Builder}.
 *
 * @param <E> element type
 * @param <K1> key1 type
 * @param <K2> key2 type
 */
public class Key2List<E, K1, K2> extends Key1List<E, K1> {

	/**
	 * Builder of a Key2List.
	 *
	 * @param <E> element type
	 * @param <K1> key1 type
	 * @param <K2> key2 type
	 */
	public static class Builder<E, K1, K2> {
		final KeyStore<E> store = new KeyStore<>();

		/** Unique key1: adding a second element with the same key throws DuplicateKeyException. */
		public Builder<E, K1, K2> withPrimaryKey1Map(Function<? super E, ? extends K1> mapper) {
			store.withKey(1, mapper, true);
			return this;
		}

		/** Non-unique key2. */
		public Builder<E, K1, K2> withKey2Map(Function<? super E, ? extends K2> mapper) {
			store.withKey(2, mapper, false);
			return this;
		}

		public Key2List<E, K1, K2> build() {
			return init(new Key2List<>(), store, null);
		}
	}

	Key2List() {
	}
}
