package org.zalsario.brownies.core.collections;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zalsario.brownies.core.graph.Graph;

/**
 * Breadth first traversal of the nodes reachable from start nodes. Subclasses define how a node is expanded
 * and may override {@link #doAddNode(Object, Object, int)} to decide which nodes are added and expanded.
 *
 * @param <T> node type
 */
public abstract class GraphTraverser<T> {

	boolean omitStart;
	boolean returnGraph;

	Set<T> startNodes = new HashSet<>();
	Set<T> traversed = new LinkedHashSet<>();
	Set<T> expanded = new HashSet<>();
	Graph<T> graph = new Graph<>();

	/**
	 * Return the nodes a node leads to.
	 *
	 * @param node	node to expand
	 * @return		nodes reached from node
	 */
	protected abstract Collection<T> expand(T node);

	/**
	 * Add node reached during traversal (and the edge to it if a graph is returned).
	 *
	 * @param srcNode	node from which the node is reached, null for a start node
	 * @param tgtNode	node reached
	 * @param level		distance from the start node (0 for a start node)
	 * @return			true if the node is to be expanded
	 */
	protected boolean doAddNode(T srcNode, T tgtNode, int level) {
		if (returnGraph) {
			if (srcNode == null) {
				graph.addNode(tgtNode);
			} else {
				graph.addEdge(srcNode, tgtNode);
			}
		}
		return traversed.add(tgtNode);
	}

	/**
	 * If set, the start nodes are not part of the traversed nodes (default false).
	 *
	 * @param omitStart	true to omit start nodes
	 */
	public void setOmitStart(boolean omitStart) {
		this.omitStart = omitStart;
	}

	/**
	 * If set, a graph with the traversed edges is collected (default false).
	 *
	 * @param returnGraph	true to collect graph
	 */
	public void setReturnGraph(boolean returnGraph) {
		this.returnGraph = returnGraph;
	}

	/**
	 * Traverse from a start node.
	 *
	 * @param node	start node
	 */
	public void add(T node) {
		startNodes.add(node);
		Deque<Object[]> queue = new ArrayDeque<>();
		queue.add(new Object[] { null, node, 0 });
		while (!queue.isEmpty()) {
			Object[] step = queue.poll();
			@SuppressWarnings("unchecked")
			T src = (T) step[0];
			@SuppressWarnings("unchecked")
			T tgt = (T) step[1];
			int level = (Integer) step[2];
			if (doAddNode(src, tgt, level) && expanded.add(tgt)) {
				for (T n : expand(tgt)) {
					queue.add(new Object[] { tgt, n, level + 1 });
				}
			}
		}
	}

	/**
	 * Traverse from start nodes.
	 *
	 * @param nodes	start nodes
	 */
	public void addAll(Collection<? extends T> nodes) {
		nodes.forEach(this::add);
	}

	/**
	 * Return traversed nodes in the order they were reached.
	 *
	 * @param <E>	node type expected by the caller
	 * @return		traversed nodes (without start nodes if omitStart is set)
	 */
	@SuppressWarnings("unchecked")
	public <E extends T> Set<E> getTraversed() {
		Set<E> nodes = new LinkedHashSet<>();
		for (T n : traversed) {
			if (!omitStart || !startNodes.contains(n)) {
				nodes.add((E) n);
			}
		}
		return nodes;
	}

	/**
	 * Return graph with the traversed edges (only collected if returnGraph is set).
	 *
	 * @return graph
	 */
	public Graph<T> getTraversedGraph() {
		return graph;
	}
}
