package org.zalsario.brownies.core.collections;

import java.util.function.Predicate;

/**
 * Tree where each node holds a key and a value.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class MapTree<K, V> extends TreeImpl<V, MapTree<K, V>> {

	K key;

	public MapTree() {
	}

	public MapTree(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	/**
	 * Add leaf node with key and value.
	 *
	 * @param key	key of node
	 * @param value	value of node
	 * @return		added node
	 */
	public MapTree<K, V> addValue(K key, V value) {
		return addNode(new MapTree<>(key, value));
	}

	/**
	 * Remove all nodes (with their subtrees) below this node whose value matches the predicate.
	 *
	 * @param pred	predicate
	 */
	public void removeValueIf(Predicate<V> pred) {
		children.removeIf(n -> pred.test(n.value));
		children.forEach(n -> n.removeValueIf(pred));
	}

	/**
	 * Return a copy of the tree: nodes are copied, keys and values are shared.
	 *
	 * @return copy of tree
	 */
	public MapTree<K, V> copy() {
		MapTree<K, V> tree = new MapTree<>(key, value);
		children.forEach(n -> tree.addNode(n.copy()));
		return tree;
	}

	@Override
	String formatNode() {
		return key + ": " + value;
	}
}
