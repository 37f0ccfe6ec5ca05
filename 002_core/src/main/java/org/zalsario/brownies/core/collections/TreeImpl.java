package org.zalsario.brownies.core.collections;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;

/**
 * Base of trees: each node has a value, a parent and ordered child nodes.
 *
 * @param <T> value type
 * @param <N> node type
 */
public abstract class TreeImpl<T, N extends TreeImpl<T, N>> {

	T value;
	N parent;
	IList<N> children = GapList.create();

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	/**
	 * @return parent node, null for the root
	 */
	public N getParent() {
		return parent;
	}

	/**
	 * @return child nodes in insertion order (the live list)
	 */
	public IList<N> getChildren() {
		return children;
	}

	/**
	 * @return first child node or null
	 */
	public N getFirstChild() {
		return children.peekFirst();
	}

	/**
	 * @return values of the child nodes
	 */
	public IList<T> getChildValues() {
		return children.map(n -> n.value);
	}

	/**
	 * Add child node.
	 *
	 * @param node	node to add
	 * @return		added node
	 */
	@SuppressWarnings("unchecked")
	public N addNode(N node) {
		node.parent = (N) this;
		children.add(node);
		return node;
	}

	/**
	 * Remove all child nodes.
	 */
	public void removeChildren() {
		children.forEach(n -> n.parent = null);
		children.clear();
	}

	/**
	 * Return maximum depth of tree: a node without value and children has depth 0, otherwise the depth is
	 * one more than the maximum depth of its children.
	 *
	 * @return maximum depth
	 */
	public int getMaxDepth() {
		if (value == null && children.isEmpty()) {
			return 0;
		}
		int depth = 0;
		for (N n : children) {
			depth = Math.max(depth, n.getMaxDepth());
		}
		return depth + 1;
	}

	/**
	 * Return string representation of a node (without its children).
	 *
	 * @return string representation of node
	 */
	String formatNode() {
		return String.valueOf(value);
	}

	/**
	 * Return tree as string: one line for each node, indented by its depth.
	 *
	 * @return tree as string
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		format(buf, 0);
		return buf.toString();
	}

	void format(StringBuilder buf, int level) {
		buf.append("  ".repeat(level)).append(formatNode()).append('\n');
		children.forEach(n -> n.format(buf, level + 1));
	}
}
