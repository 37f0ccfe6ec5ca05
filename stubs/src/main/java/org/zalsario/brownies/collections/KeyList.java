// Small replacement of the maker's collections library, written from this project's callers.
package org.zalsario.brownies.collections;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * List with optional element index, element order, element uniqueness and triggers, configured by
 * its {@link Builder}. All insertions go through {@link #doAdd(int, Object)}.
 *
 * @param <E> element type
 */
public class KeyList<E> extends AbstractList<E> implements IList<E> {

	/**
	 * Builder of a KeyList. If obtained by {@link KeyList#getBuilder()}, build() configures that list.
	 *
	 * @param <E> element type
	 */
	public static class Builder<E> {
		final KeyStore<E> store = new KeyStore<>();
		final KeyList<E> target;

		public Builder() {
			this(null);
		}

		Builder(KeyList<E> target) {
			this.target = target;
		}

		/** Indexes the elements for fast contains/indexOf; equal elements and nulls stay allowed. */
		public Builder<E> withElemSet() {
			store.withKey(0, Function.identity(), false);
			return this;
		}

		/** Keeps the elements sorted by the comparator. */
		public Builder<E> withElemSort(Comparator<? super E> comparator) {
			store.order = comparator;
			return this;
		}

		/** If false, adding an element equal to a contained one throws DuplicateKeyException. */
		public Builder<E> withElemDuplicates(boolean allow) {
			if (!allow) {
				store.withKey(0, Function.identity(), true);
			}
			return this;
		}

		/** The trigger is called before an element is added; an exception cancels the addition. */
		public Builder<E> withBeforeInsertTrigger(Consumer<? super E> trigger) {
			store.beforeInsert = trigger;
			return this;
		}

		/** The trigger is called before an element is removed; an exception cancels the removal. */
		public Builder<E> withBeforeDeleteTrigger(Consumer<? super E> trigger) {
			store.beforeDelete = trigger;
			return this;
		}

		public KeyList<E> build() {
			KeyList<E> list = (target != null) ? target : new KeyList<>();
			list.store = store;
			return list;
		}
	}

	KeyStore<E> store = new KeyStore<>();

	protected KeyList() {
	}

	/** Returns a builder whose build() configures this list (for use in constructors of subclasses). */
	protected Builder<E> getBuilder() {
		return new Builder<>(this);
	}

	/**
	 * Adds the element at index (-1 for the end or, in a sorted list, its place).
	 * Every insertion goes through this method.
	 */
	protected boolean doAdd(int index, E elem) {
		return store.add(index, elem);
	}

	@Override
	public boolean add(E elem) {
		return doAdd(-1, elem);
	}

	@Override
	public void add(int index, E elem) {
		doAdd(index, elem);
	}

	@Override
	public E get(int index) {
		return store.list.get(index);
	}

	@Override
	public E set(int index, E elem) {
		return store.set(index, elem);
	}

	@Override
	public E remove(int index) {
		return store.remove(index);
	}

	@Override
	public boolean remove(Object obj) {
		return store.remove(obj);
	}

	@Override
	public int size() {
		return store.list.size();
	}

	@Override
	public void clear() {
		store.clear();
	}

	@Override
	public boolean contains(Object obj) {
		return store.contains(obj);
	}

	@Override
	public int indexOf(Object obj) {
		return store.indexOf(obj);
	}

	@Override
	public void sort(Comparator<? super E> comparator) {
		store.list.sort(comparator);
	}

	@Override
	public void reverse() {
		Collections.reverse(store.list);
	}
}
