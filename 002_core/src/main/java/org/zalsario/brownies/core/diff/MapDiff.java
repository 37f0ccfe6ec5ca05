package org.zalsario.brownies.core.diff;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Difference between two maps: the values of each key are compared. A key only in the first map
 * is DELETED, only in the second ADDED, otherwise EQUAL or CHANGED.
 */
public class MapDiff<K, V> {

	final Map<K, V> map0;
	final Map<K, V> map1;

	public MapDiff(Map<K, V> map0, Map<K, V> map1) {
		this.map0 = map0;
		this.map1 = map1;
	}

	/**
	 * @return map from each key to the diff pair of its values, keys of the first map come first
	 */
	public Map<K, DiffPair<V>> getDiffPair() {
		Map<K, DiffPair<V>> map = new LinkedHashMap<>();
		for (Map.Entry<K, V> entry : map0.entrySet()) {
			K key = entry.getKey();
			if (map1.containsKey(key)) {
				map.put(key, new DiffPair<>(entry.getValue(), map1.get(key)));
			} else {
				map.put(key, new DiffPair<>(entry.getValue(), null, DiffState.DELETED));
			}
		}
		for (Map.Entry<K, V> entry : map1.entrySet()) {
			if (!map0.containsKey(entry.getKey())) {
				map.put(entry.getKey(), new DiffPair<>(null, entry.getValue(), DiffState.ADDED));
			}
		}
		return map;
	}
}
