package org.zalsario.brownies.core;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.helper.NaturalComparator;

/**
 * Tools for collections, lists, sets and maps.
 */
public class CollectionTools {

	/**
	 * Result of comparing two sets.
	 */
	public enum SetCompare {
		/** Both sets have the same elements */
		EQUAL,
		/** The first set is a proper subset of the second */
		SUBSET,
		/** The first set is a proper superset of the second */
		SUPERSET,
		/** The sets share some elements, but neither contains the other */
		OVERLAP,
		/** The sets have no element in common */
		DISJOINT
	}

	/**
	 * Returns true if the collection is null or empty.
	 */
	public static boolean isEmpty(Collection<?> coll) {
		return coll == null || coll.isEmpty();
	}

	/**
	 * Compares two sets.
	 */
	public static <E> SetCompare compareSets(Set<E> s1, Set<E> s2) {
		boolean all1In2 = s2.containsAll(s1);
		boolean all2In1 = s1.containsAll(s2);
		if (all1In2 && all2In1) {
			return SetCompare.EQUAL;
		} else if (all1In2) {
			return SetCompare.SUBSET;
		} else if (all2In1) {
			return SetCompare.SUPERSET;
		}
		for (E e : s1) {
			if (s2.contains(e)) {
				return SetCompare.OVERLAP;
			}
		}
		return SetCompare.DISJOINT;
	}

	/**
	 * Returns a new hash set with the elements.
	 */
	@SafeVarargs
	public static <E> Set<E> createHashSet(E... elems) {
		Set<E> set = new HashSet<>();
		for (E e : elems) {
			set.add(e);
		}
		return set;
	}

	/**
	 * Returns a new hash map from alternating keys and values.
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> createHashMap(Object... keyValues) {
		CheckTools.check(keyValues.length % 2 == 0, "Keys and values must come in pairs");
		Map<K, V> map = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((K) keyValues[i], (V) keyValues[i + 1]);
		}
		return map;
	}

	/**
	 * Returns a new list with the results of the mapper applied to each element.
	 */
	public static <E, R> IList<R> createMappedList(Collection<E> coll, Function<? super E, R> mapper) {
		IList<R> list = new GapList<>(coll.size());
		for (E e : coll) {
			list.add(mapper.apply(e));
		}
		return list;
	}

	/**
	 * Returns a new list with the elements of all collections in order.
	 */
	@SafeVarargs
	public static <E> IList<E> concat(Collection<? extends E>... colls) {
		IList<E> list = GapList.create();
		for (Collection<? extends E> coll : colls) {
			list.addAll(coll);
		}
		return list;
	}

	/**
	 * Returns the list with another element type. No element is checked.
	 */
	@SuppressWarnings("unchecked")
	public static <E> IList<E> cast(IList<?> list) {
		return (IList<E>) list;
	}

	/**
	 * Returns the distinct elements in the order of their first occurrence.
	 */
	public static <E> IList<E> getDistinct(Collection<E> coll) {
		return GapList.create(new LinkedHashSet<>(coll));
	}

	/**
	 * Returns the first element which occurs a second time, or null if there is none.
	 */
	public static <E> E getDuplicate(Collection<E> coll) {
		Set<E> seen = new HashSet<>();
		for (E e : coll) {
			if (!seen.add(e)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Returns the keys of all entries whose value equals the given value.
	 */
	public static <K, V> Set<K> getKeysByValue(Map<K, V> map, V value) {
		Set<K> keys = new HashSet<>();
		for (Map.Entry<K, V> entry : map.entrySet()) {
			if (ObjectTools.equals(entry.getValue(), value)) {
				keys.add(entry.getKey());
			}
		}
		return keys;
	}

	/**
	 * Returns a new set with the elements contained in both sets.
	 */
	public static <E> Set<E> intersect(Set<E> s1, Set<E> s2) {
		Set<E> set = new HashSet<>(s1);
		set.retainAll(s2);
		return set;
	}

	/**
	 * Removes and returns the first element of the collection, or null if it is empty.
	 */
	public static <E> E removeFirst(Collection<E> coll) {
		Iterator<E> iter = coll.iterator();
		if (!iter.hasNext()) {
			return null;
		}
		E e = iter.next();
		iter.remove();
		return e;
	}

	/**
	 * Returns the index of the element by identity, or -1.
	 */
	public static int indexOfIdentity(List<?> list, Object elem) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == elem) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the best element: the first one which no later element precedes
	 * according to the comparator. Returns -1 for an empty list.
	 */
	public static <E> int indexOfBest(List<E> list, Comparator<? super E> comparator) {
		int best = -1;
		for (int i = 0; i < list.size(); i++) {
			if (best == -1 || comparator.compare(list.get(i), list.get(best)) < 0) {
				best = i;
			}
		}
		return best;
	}

	/**
	 * Returns the index where the sub list starts in the list, or -1.
	 */
	public static int indexSubList(List<?> list, List<?> sub) {
		for (int i = 0; i + sub.size() <= list.size(); i++) {
			if (list.subList(i, i + sub.size()).equals(sub)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the part of path which runs from the first to the last element of sub and passes all
	 * elements of sub in order, or null if there is none.
	 */
	public static <E> IList<E> getSubPath(IList<E> path, IList<E> sub) {
		if (sub.isEmpty()) {
			return null;
		}
		int start = path.indexOf(sub.getFirst());
		if (start == -1) {
			return null;
		}
		int pos = start;
		for (int i = 1; i < sub.size(); i++) {
			int next = path.subList(pos + 1, path.size()).indexOf(sub.get(i));
			if (next == -1) {
				return null;
			}
			pos += 1 + next;
		}
		return GapList.create(path.subList(start, pos + 1));
	}

	/**
	 * Returns the most specific class which all non-null elements are instances of, or Object.
	 */
	public static Class<?> getCommonType(List<?> list) {
		Class<?> common = null;
		for (Object elem : list) {
			if (elem == null) {
				continue;
			}
			Class<?> c = elem.getClass();
			if (common == null) {
				common = c;
			} else {
				while (!common.isAssignableFrom(c)) {
					common = common.getSuperclass();
				}
			}
		}
		return (common != null) ? common : Object.class;
	}

	/**
	 * Returns a comparator for the natural order of the class's values.
	 */
	public static <T> Comparator<T> getNaturalComparator(Class<T> clazz) {
		return NaturalComparator.INSTANCE();
	}

}
