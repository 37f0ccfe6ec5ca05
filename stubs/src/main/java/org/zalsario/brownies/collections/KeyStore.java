// Small replacement of the maker's collections library, written from this project's callers.
package org.zalsario.brownies.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.zalsario.brownies.collections.exceptions.DuplicateKeyException;

/**
 * Storage shared by the keyed collections: the elements in order, a hash index per key, an optional
 * order and the triggers.
 */
class KeyStore<E> {

	/** Key 0 is the element itself, keys 1 and 2 are key1 and key2; a null mapper means no such key. */
	@SuppressWarnings("unchecked")
	final Function<? super E, ?>[] mappers = new Function[3];
	final boolean[] unique = new boolean[3];
	@SuppressWarnings("unchecked")
	final Map<Object, List<E>>[] indexes = new Map[3];
	final ArrayList<E> list = new ArrayList<>();
	/** Order kept on insertion, null for insertion order */
	Comparator<? super E> order;
	/** If true, an element violating a unique key is refused by returning false instead of throwing */
	boolean setMode;
	Consumer<? super E> beforeInsert;
	Consumer<? super E> beforeDelete;

	/** Returns a store for a set: elements are unique and duplicates are refused with false. */
	static <E> KeyStore<E> forSet() {
		KeyStore<E> store = new KeyStore<>();
		store.setMode = true;
		store.withKey(0, Function.identity(), true);
		return store;
	}

	void withKey(int k, Function<? super E, ?> mapper, boolean uniq) {
		mappers[k] = mapper;
		unique[k] |= uniq;
		indexes[k] = new LinkedHashMap<>();
	}

	/** Keeps the elements sorted by the natural order of key k, nulls first. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void withKeyOrder(int k) {
		Comparator<Object> natural = Comparator.nullsFirst((Comparator) Comparator.naturalOrder());
		order = (a, b) -> natural.compare(key(k, a), key(k, b));
	}

	/** Returns a store with the same keys and order but without elements and triggers. */
	KeyStore<E> emptyCopy() {
		KeyStore<E> copy = new KeyStore<>();
		for (int k = 0; k < 3; k++) {
			if (mappers[k] != null) {
				copy.withKey(k, mappers[k], unique[k]);
			}
		}
		copy.order = order;
		copy.setMode = setMode;
		return copy;
	}

	Object key(int k, E elem) {
		return mappers[k].apply(elem);
	}

	// -------------------------------------------------------------------------
	// Changes
	// -------------------------------------------------------------------------

	/**
	 * Adds the element at index (-1: at the end, or at its place in a sorted store).
	 * Returns false if a unique key is violated in set mode, otherwise throws DuplicateKeyException then.
	 */
	boolean add(int index, E elem) {
		if (!check(elem, setMode)) {
			return false;
		}
		if (beforeInsert != null) {
			beforeInsert.accept(elem);
		}
		list.add(position(index, elem), elem);
		index(elem);
		return true;
	}

	void addAll(Collection<? extends E> elems) {
		for (E e : elems) {
			add(-1, e);
		}
	}

	E set(int i, E elem) {
		E old = list.get(i);
		unindex(old);
		try {
			check(elem, false);
			if (beforeDelete != null) {
				beforeDelete.accept(old);
			}
			if (beforeInsert != null) {
				beforeInsert.accept(elem);
			}
		} catch (RuntimeException e) {
			index(old);
			throw e;
		}
		list.set(i, elem);
		index(elem);
		return old;
	}

	E remove(int i) {
		E elem = list.get(i);
		if (beforeDelete != null) {
			beforeDelete.accept(elem);
		}
		list.remove(i);
		unindex(elem);
		return elem;
	}

	boolean remove(Object obj) {
		int i = indexOf(obj);
		if (i == -1) {
			return false;
		}
		remove(i);
		return true;
	}

	void clear() {
		if (beforeDelete != null) {
			list.forEach(beforeDelete);
		}
		list.clear();
		for (Map<Object, List<E>> index : indexes) {
			if (index != null) {
				index.clear();
			}
		}
	}

	/** Returns true if elem violates no unique key; otherwise returns false if refuse is set, or throws. */
	boolean check(E elem, boolean refuse) {
		for (int k = 0; k < 3; k++) {
			if (unique[k] && indexes[k].containsKey(key(k, elem))) {
				if (refuse) {
					return false;
				}
				throw new DuplicateKeyException(key(k, elem));
			}
		}
		return true;
	}

	int position(int index, E elem) {
		if (order == null) {
			return index < 0 ? list.size() : index;
		}
		if (index >= 0) {
			if ((index > 0 && order.compare(list.get(index - 1), elem) > 0) || (index < list.size() && order.compare(elem, list.get(index)) > 0)) {
				throw new IllegalArgumentException("Index " + index + " violates the order of the list");
			}
			return index;
		}
		// Behind all elements which are not greater
		int lo = 0;
		int hi = list.size();
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (order.compare(list.get(mid), elem) <= 0) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return lo;
	}

	void index(E elem) {
		for (int k = 0; k < 3; k++) {
			if (mappers[k] != null) {
				indexes[k].computeIfAbsent(key(k, elem), x -> new ArrayList<>(1)).add(elem);
			}
		}
	}

	void unindex(E elem) {
		for (int k = 0; k < 3; k++) {
			if (mappers[k] != null) {
				Object key = key(k, elem);
				List<E> bucket = indexes[k].get(key);
				if (bucket == null || !removeFrom(bucket, elem)) {
					// The key has changed since the element was added: look in all buckets
					for (Map.Entry<Object, List<E>> entry : indexes[k].entrySet()) {
						if (removeFrom(entry.getValue(), elem)) {
							key = entry.getKey();
							bucket = entry.getValue();
							break;
						}
					}
				}
				if (bucket != null && bucket.isEmpty()) {
					indexes[k].remove(key);
				}
			}
		}
	}

	static boolean removeFrom(List<?> list, Object elem) {
		int i = indexOfIdentity(list, elem);
		if (i == -1) {
			return false;
		}
		list.remove(i);
		return true;
	}

	static int indexOfIdentity(List<?> list, Object elem) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == elem) {
				return i;
			}
		}
		return -1;
	}

	// -------------------------------------------------------------------------
	// Queries
	// -------------------------------------------------------------------------

	boolean contains(Object obj) {
		return mappers[0] != null ? indexes[0].containsKey(obj) : list.contains(obj);
	}

	int indexOf(Object obj) {
		return (mappers[0] != null && !indexes[0].containsKey(obj)) ? -1 : list.indexOf(obj);
	}

	/** Returns the first element with the key, or null. */
	E getByKey(int k, Object key) {
		List<E> bucket = indexes[k].get(key);
		return bucket == null ? null : bucket.get(0);
	}

	/** Returns a new list with all elements having the key. */
	List<E> getAllByKey(int k, Object key) {
		List<E> bucket = indexes[k].get(key);
		return bucket == null ? new ArrayList<>(0) : new ArrayList<>(bucket);
	}

	boolean containsKey(int k, Object key) {
		return indexes[k].containsKey(key);
	}

	int indexOfKey(int k, Object key) {
		if (containsKey(k, key)) {
			for (int i = 0; i < list.size(); i++) {
				Object ki = key(k, list.get(i));
				if (ki == null ? key == null : ki.equals(key)) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Removes the first element with the key and returns it, or null. */
	E removeByKey(int k, Object key) {
		E elem = getByKey(k, key);
		if (elem != null) {
			remove(indexOfIdentity(list, elem));
		}
		return elem;
	}

	/** Replaces the first element having the same key k as elem and returns it, or adds elem and returns null. */
	E putByKey(int k, E elem) {
		E old = getByKey(k, key(k, elem));
		if (old == null) {
			add(-1, elem);
		} else {
			set(indexOfIdentity(list, old), elem);
		}
		return old;
	}

	Set<Object> getDistinctKeys(int k) {
		return new LinkedHashSet<>(indexes[k].keySet());
	}

	List<Object> getAllKeys(int k) {
		List<Object> keys = new ArrayList<>(list.size());
		for (E e : list) {
			keys.add(key(k, e));
		}
		return keys;
	}

	/** Iterator whose remove goes through this store. */
	Iterator<E> iterator() {
		return new Iterator<E>() {
			int next;

			@Override
			public boolean hasNext() {
				return next < list.size();
			}

			@Override
			public E next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return list.get(next++);
			}

			@Override
			public void remove() {
				KeyStore.this.remove(--next);
			}
		};
	}
}
