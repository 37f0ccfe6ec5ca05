package org.zalsario.brownies.core.diff;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Difference between two sets: each element is EQUAL (in both), DELETED (only in the first)
 * or ADDED (only in the second).
 */
public class SetDiff<E> {

	final Set<E> set0;
	final Set<E> set1;

	public SetDiff(Set<E> set0, Set<E> set1) {
		this.set0 = set0;
		this.set1 = set1;
	}

	/**
	 * @return map from each element to its diff pair, elements of the first set come first
	 */
	public Map<E, DiffPair<E>> getDiffPair() {
		Map<E, DiffPair<E>> map = new LinkedHashMap<>();
		for (E e : set0) {
			map.put(e, set1.contains(e) ? new DiffPair<>(e, e, DiffState.EQUAL) : new DiffPair<>(e, null, DiffState.DELETED));
		}
		for (E e : set1) {
			if (!set0.contains(e)) {
				map.put(e, new DiffPair<>(null, e, DiffState.ADDED));
			}
		}
		return map;
	}
}
