package org.zalsario.brownies.core.collections;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;

/**
 * Static tools for trees.
 */
public class TreeTools {

	/**
	 * Next element of a depth first traversal with the moves needed to reach it.
	 *
	 * @param <N> node type
	 */
	public static class NextElement<N> {
		N node;
		int dx;
		int dy;

		NextElement(N node, int dx, int dy) {
			this.node = node;
			this.dx = dx;
			this.dy = dy;
		}

		public N getNode() {
			return node;
		}

		/** @return number of leaf columns moved to the right (0 or 1) */
		public int getDx() {
			return dx;
		}

		/** @return number of levels moved (1 down to a child, 0 to a sibling, negative up to an ancestor's sibling) */
		public int getDy() {
			return dy;
		}
	}

	/**
	 * Return next element of a depth first traversal: the first child, otherwise the next sibling of the node
	 * or of its nearest ancestor having one.
	 *
	 * @param <N>	node type
	 * @param node	current node
	 * @return		next element, null if the traversal is complete
	 */
	public static <N extends TreeImpl<?, N>> NextElement<N> iterateNextElement(N node) {
		N child = node.getFirstChild();
		if (child != null) {
			return new NextElement<>(child, 0, 1);
		}
		int up = 0;
		for (N n = node; n.getParent() != null; n = n.getParent()) {
			IList<N> siblings = n.getParent().getChildren();
			int index = siblings.indexOf(n);
			if (index + 1 < siblings.size()) {
				return new NextElement<>(siblings.get(index + 1), 1, -up);
			}
			up++;
		}
		return null;
	}

	/**
	 * Create a tree from a list: the first element is the root, each further element is the only child of the previous one.
	 *
	 * @param <T>	value type
	 * @param list	values
	 * @return		created tree (an empty tree for an empty list)
	 */
	public static <T> Tree<T> createTree(IList<T> list) {
		if (list.isEmpty()) {
			return new Tree<>();
		}
		Tree<T> tree = new Tree<>(list.get(0));
		Tree<T> node = tree;
		for (int i = 1; i < list.size(); i++) {
			node = node.addNode(list.get(i));
		}
		return tree;
	}

	/**
	 * Merge the nodes of tree src into tree tgt. An empty tgt takes the root value of src,
	 * otherwise both roots must have equal values.
	 *
	 * @param <T>			value type
	 * @param tgt			target tree
	 * @param src			source tree (not changed)
	 * @param mergeByValue	true to merge a child into the child of tgt with the same value, false to add all children
	 */
	public static <T> void merge(Tree<T> tgt, Tree<T> src, boolean mergeByValue) {
		if (tgt.getMaxDepth() == 0) {
			tgt.value = src.value;
		} else {
			CheckTools.check(Objects.equals(tgt.value, src.value), "Root values differ: {} / {}", tgt.value, src.value);
		}
		doMerge(tgt, src, mergeByValue);
	}

	static <T> void doMerge(Tree<T> tgt, Tree<T> src, boolean mergeByValue) {
		for (Tree<T> s : src.children) {
			Tree<T> t = mergeByValue ? tgt.getNodeByValue(s.value) : null;
			if (t == null) {
				t = tgt.addNode(s.value);
			}
			doMerge(t, s, mergeByValue);
		}
	}

	/**
	 * Create a map tree from elements: the keys returned by the splitter give the path of inner nodes (with null values),
	 * the element is then added as leaf value (with a null key) below the last of them.
	 *
	 * @param <T>		element type
	 * @param <K>		key type
	 * @param elems		elements
	 * @param splitter	splitter returning the path keys of an element
	 * @return			created map tree (root with null key and value)
	 */
	public static <T, K> MapTree<K, T> createMapTree(Collection<T> elems, ISplitter<T, K> splitter) {
		MapTree<K, T> root = new MapTree<>();
		for (T elem : elems) {
			MapTree<K, T> node = root;
			for (K key : splitter.split(elem)) {
				MapTree<K, T> child = node.children.getIf(n -> n.value == null && Objects.equals(n.key, key));
				node = (child != null) ? child : node.addValue(key, null);
			}
			node.addValue(null, elem);
		}
		return root;
	}

	/**
	 * Reduce a map tree: a node with a single child is combined with it into one node holding the keys and values of both.
	 *
	 * @param <K>			key type
	 * @param <V>			value type
	 * @param tree			tree to reduce (not changed)
	 * @param reduceLeaves	true to also combine a node with its single child if that child is a leaf
	 * @return				reduced tree
	 */
	public static <K, V> MapTree<IList<K>, IList<V>> reduce(MapTree<K, V> tree, boolean reduceLeaves) {
		IList<K> keys = GapList.create(tree.key);
		IList<V> values = GapList.create(tree.value);
		MapTree<K, V> node = tree;
		while (node.children.size() == 1 && (reduceLeaves || !node.children.get(0).children.isEmpty())) {
			node = node.children.get(0);
			keys.add(node.key);
			values.add(node.value);
		}
		MapTree<IList<K>, IList<V>> reduced = new MapTree<>(keys, values);
		for (MapTree<K, V> child : node.children) {
			reduced.addNode(reduce(child, reduceLeaves));
		}
		return reduced;
	}

	/**
	 * Call the consumer for each node of the tree (depth first, parent before children).
	 * The consumer may change the node and its children.
	 *
	 * @param tree		tree
	 * @param consumer	consumer
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void traverse(TreeImpl tree, Consumer<TreeImpl> consumer) {
		consumer.accept(tree);
		for (Object child : GapList.create((List<?>) tree.children)) {
			traverse((TreeImpl) child, consumer);
		}
	}

	/**
	 * Count the nodes below a node whose value matches a predicate.
	 *
	 * @param <T>	value type
	 * @param node	node
	 * @param pred	predicate
	 * @return		number of matching nodes below the node
	 */
	public static <T> int count(TreeImpl<T, ?> node, Predicate<? super T> pred) {
		int count = 0;
		for (TreeImpl<T, ?> child : node.children) {
			if (pred.test(child.value)) {
				count++;
			}
			count += count(child, pred);
		}
		return count;
	}
}
