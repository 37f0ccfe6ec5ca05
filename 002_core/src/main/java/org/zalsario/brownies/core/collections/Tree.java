package org.zalsario.brownies.core.collections;

import java.util.Comparator;
import java.util.Objects;

/**
 * Tree where each node holds a value.
 *
 * @param <T> value type
 */
public class Tree<T> extends TreeImpl<T, Tree<T>> {

	public Tree() {
	}

	public Tree(T value) {
		this.value = value;
	}

	/**
	 * Add child node with value.
	 *
	 * @param value	value of node
	 * @return		added node
	 */
	public Tree<T> addNode(T value) {
		return addNode(new Tree<>(value));
	}

	/**
	 * Add leaf node with value.
	 *
	 * @param value	value of node
	 * @return		added node
	 */
	public Tree<T> addValue(T value) {
		return addNode(value);
	}

	/**
	 * Return child node with given value.
	 *
	 * @param value	value to look for
	 * @return		first child node with the value, null if none
	 */
	public Tree<T> getNodeByValue(T value) {
		return children.getIf(n -> Objects.equals(n.value, value));
	}

	/**
	 * Sort child nodes by their value in natural order (null first).
	 *
	 * @param recursive	true to sort the children of all nodes
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void sortChildrenByValue(boolean recursive) {
		Comparator<Object> cmp = Comparator.nullsFirst((a, b) -> ((Comparable) a).compareTo(b));
		children.sort((a, b) -> cmp.compare(a.value, b.value));
		if (recursive) {
			children.forEach(n -> n.sortChildrenByValue(true));
		}
	}
}
