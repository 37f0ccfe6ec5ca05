package org.zalsario.brownies.core.diff;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zalsario.brownies.core.collections.MapTree;

/**
 * Difference between two trees. Child nodes are matched by key, the values of matched nodes are
 * compared. The result tree holds a {@link DiffPair} for each node; children of the first tree
 * come first, then those only in the second.
 */
public class TreeDiff<K, V> {

	final MapTree<K, V> tree0;
	final MapTree<K, V> tree1;
	/** If true, only changed nodes and their parents are returned */
	boolean diffOnly;

	public TreeDiff(MapTree<K, V> tree0, MapTree<K, V> tree1) {
		this.tree0 = tree0;
		this.tree1 = tree1;
	}

	public TreeDiff<K, V> setDiffOnly(boolean diffOnly) {
		this.diffOnly = diffOnly;
		return this;
	}

	/**
	 * @return tree with the diff pairs, the root is always returned
	 */
	public MapTree<K, DiffPair<V>> diff() {
		MapTree<K, DiffPair<V>> root = new MapTree<>(tree0.getKey(), getDiffPair(tree0, tree1));
		diffChildren(root, tree0, tree1);
		return root;
	}

	/**
	 * Adds the diff nodes for the children of node0 and node1 (either may be null) to parent.
	 *
	 * @return true if a child has changed
	 */
	boolean diffChildren(MapTree<K, DiffPair<V>> parent, MapTree<K, V> node0, MapTree<K, V> node1) {
		Map<K, MapTree<K, V>> children1 = new LinkedHashMap<>();
		if (node1 != null) {
			for (MapTree<K, V> child : node1.getChildren()) {
				children1.put(child.getKey(), child);
			}
		}
		boolean changed = false;
		if (node0 != null) {
			for (MapTree<K, V> child0 : node0.getChildren()) {
				changed |= diffNode(parent, child0.getKey(), child0, children1.remove(child0.getKey()));
			}
		}
		for (MapTree<K, V> child1 : children1.values()) {
			changed |= diffNode(parent, child1.getKey(), null, child1);
		}
		return changed;
	}

	boolean diffNode(MapTree<K, DiffPair<V>> parent, K key, MapTree<K, V> node0, MapTree<K, V> node1) {
		DiffPair<V> dp = getDiffPair(node0, node1);
		MapTree<K, DiffPair<V>> node = new MapTree<>(key, dp);
		boolean changed = diffChildren(node, node0, node1) || dp.getDiffState() != DiffState.EQUAL;
		if (changed || !diffOnly) {
			parent.addNode(node);
		}
		return changed;
	}

	DiffPair<V> getDiffPair(MapTree<K, V> node0, MapTree<K, V> node1) {
		if (node0 == null) {
			return new DiffPair<>(null, node1.getValue(), DiffState.ADDED);
		} else if (node1 == null) {
			return new DiffPair<>(node0.getValue(), null, DiffState.DELETED);
		}
		return new DiffPair<>(node0.getValue(), node1.getValue());
	}
}
