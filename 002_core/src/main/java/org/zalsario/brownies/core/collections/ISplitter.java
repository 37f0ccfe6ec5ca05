package org.zalsario.brownies.core.collections;

import java.util.List;

/**
 * Splits an element into the keys of its path in a tree.
 *
 * @param <T> element type
 * @param <K> key type
 */
@FunctionalInterface
public interface ISplitter<T, K> {

	/**
	 * @param elem	element
	 * @return		keys from root to the node holding the element
	 */
	List<K> split(T elem);
}
