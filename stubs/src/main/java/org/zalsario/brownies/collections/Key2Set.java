// Small replacement of the maker's collections library, written from this project's callers.
package org.zalsario.brownies.collections;

import java.util.function.Function;

/**
 * Set with an indexed key1 and key2, configured by its {@link Builder}. Subclasses configure
 * themselves in their constructor through {@link #getBuilder()}.
 *
 * @param <E> element type
 * @param <K1> key1 type
 * @param <K2> key2 type
 */
public class Key2Set<E, K1, K2> extends Key1Set<E, K1> {

	/**
	 * Builder of a Key2Set. If obtained by {@link Key2Set#getBuilder()}, build() configures that set.
	 *
	 * @param <E> element type
	 * @param <K1> key1 type
	 * @param <K2> key2 type
	 */
	public static class Builder<E, K1, K2> {
		final KeyStore<E> store = KeyStore.forSet();
		final Key2Set<E, K1, K2> target;

		public Builder() {
			this(null);
		}

		Builder(Key2Set<E, K1, K2> target) {
			this.target = target;
		}

		/** Non-unique key1. */
		public Builder<E, K1, K2> withKey1Map(Function<? super E, ? extends K1> mapper) {
			store.withKey(1, mapper, false);
			return this;
		}

		/** Unique key1. */
		public Builder<E, K1, K2> withPrimaryKey1Map(Function<? super E, ? extends K1> mapper) {
			store.withKey(1, mapper, true);
			return this;
		}

		/** Non-unique key2. */
		public Builder<E, K1, K2> withKey2Map(Function<? super E, ? extends K2> mapper) {
			store.withKey(2, mapper, false);
			return this;
		}

		public Key2Set<E, K1, K2> build() {
			Key2Set<E, K1, K2> set = (target != null) ? target : new Key2Set<>();
			set.store = store;
			return set;
		}
	}

	protected Key2Set() {
	}

	/** Returns a builder whose build() configures this set (for use in constructors of subclasses). */
	protected Builder<E, K1, K2> getBuilder() {
		return new Builder<>(this);
	}

	@Override
	Key2Set<E, K1, K2> newEmpty() {
		Key2Set<E, K1, K2> set = new Key2Set<>();
		set.store = store.emptyCopy();
		return set;
	}

	@Override
	public Key2Set<E, K1, K2> getAllByKey1(K1 key) {
		return (Key2Set<E, K1, K2>) super.getAllByKey1(key);
	}

	/** Returns an element with the key, or null. */
	public E getByKey2(K2 key) {
		return store.getByKey(2, key);
	}

	/** Returns a new set with all elements with the key. */
	public Key2Set<E, K1, K2> getAllByKey2(K2 key) {
		Key2Set<E, K1, K2> set = newEmpty();
		set.store.addAll(store.getAllByKey(2, key));
		return set;
	}

	/** Replaces the element with the same key2 and returns it, or adds the element and returns null. */
	public E putByKey2(E elem) {
		return store.putByKey(2, elem);
	}
}
