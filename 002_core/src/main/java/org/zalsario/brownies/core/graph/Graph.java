package org.zalsario.brownies.core.graph;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.Key2Set;

/**
 * Directed graph with nodes of type T. Between two nodes there is at most one edge; an edge may carry data.
 * Nodes keep the order in which they were added, child and parent nodes the order in which their edges were added.
 *
 * @param <T> node type
 */
public class Graph<T> {

	/**
	 * Directed edge from start to end node with optional data.
	 * Two edges are equal if start and end nodes are equal.
	 *
	 * @param <T> node type
	 */
	public static class Edge<T> {
		T start;
		T end;
		Object data;

		public Edge(T start, T end) {
			this.start = start;
			this.end = end;
		}

		public T getStart() {
			return start;
		}

		public T getEnd() {
			return end;
		}

		public Object getData() {
			return data;
		}

		public void setData(Object data) {
			this.data = data;
		}

		/**
		 * Return a copy of the edge. The result type is free so the nodes of the copy can be replaced by nodes of another type.
		 *
		 * @param <U>	node type of copy
		 * @return		copy of edge
		 */
		@SuppressWarnings("unchecked")
		public <U> Edge<U> copy() {
			Edge<U> e = new Edge<>((U) start, (U) end);
			e.data = data;
			return e;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Edge)) {
				return false;
			}
			Edge<?> that = (Edge<?>) obj;
			return Objects.equals(start, that.start) && Objects.equals(end, that.end);
		}

		@Override
		public int hashCode() {
			return Objects.hash(start, end);
		}

		@Override
		public String toString() {
			return start + " -> " + end;
		}
	}

	/**
	 * The nodes of a graph in insertion order.
	 *
	 * @param <T> node type
	 */
	static class NodeList<T> {
		LinkedHashSet<T> nodes = new LinkedHashSet<>();

		Set<T> getNodeSet() {
			return nodes;
		}
	}

	/** Nodes */
	NodeList<T> nodeList = new NodeList<>();
	/** Edges: the list is authoritative, the maps below are an index rebuilt if the list was changed directly */
	IList<Edge<T>> edgeList = GapList.create();

	Map<T, LinkedHashMap<T, Edge<T>>> outEdges = new HashMap<>();
	Map<T, LinkedHashMap<T, Edge<T>>> inEdges = new HashMap<>();
	int numIndexed;

	public Graph() {
	}

	/**
	 * Copy constructor: the copy has its own nodes and edges (edge data is shared).
	 *
	 * @param graph	graph to copy
	 */
	public Graph(Graph<T> graph) {
		addGraph(graph);
	}

	/**
	 * Return an empty graph with the same settings.
	 *
	 * @return empty graph
	 */
	public Graph<T> crop() {
		return new Graph<>();
	}

	/**
	 * Return a copy of the graph.
	 *
	 * @return copy
	 */
	public Graph<T> copy() {
		return new Graph<>(this);
	}

	//-- Index

	void checkIndex() {
		if (numIndexed != edgeList.size()) {
			outEdges.clear();
			inEdges.clear();
			numIndexed = 0;
			for (Edge<T> e : edgeList) {
				index(e);
			}
		}
	}

	void index(Edge<T> e) {
		outEdges.computeIfAbsent(e.start, k -> new LinkedHashMap<>()).put(e.end, e);
		inEdges.computeIfAbsent(e.end, k -> new LinkedHashMap<>()).put(e.start, e);
		numIndexed++;
	}

	void unindex(Edge<T> e) {
		Map<T, Edge<T>> m = outEdges.get(e.start);
		m.remove(e.end);
		if (m.isEmpty()) {
			outEdges.remove(e.start);
		}
		m = inEdges.get(e.end);
		m.remove(e.start);
		if (m.isEmpty()) {
			inEdges.remove(e.end);
		}
		numIndexed--;
	}

	//-- Nodes

	/**
	 * Add node.
	 *
	 * @param node	node to add
	 * @return		true if the node has been added, false if it was already contained
	 */
	public boolean addNode(T node) {
		return nodeList.nodes.add(node);
	}

	public boolean hasNode(T node) {
		return nodeList.nodes.contains(node);
	}

	public boolean isEmpty() {
		return nodeList.nodes.isEmpty();
	}

	/**
	 * Return nodes in insertion order.
	 *
	 * @return list of nodes (a copy)
	 */
	public IList<T> getNodeList() {
		return GapList.create(nodeList.nodes);
	}

	/**
	 * Return nodes which have no edges.
	 *
	 * @return nodes without edges
	 */
	public IList<T> getIslands() {
		checkIndex();
		return getNodeList().filter(n -> !outEdges.containsKey(n) && !inEdges.containsKey(n));
	}

	/**
	 * Remove node with all its edges.
	 *
	 * @param node	node to remove
	 * @return		true if the node has been removed
	 */
	public boolean removeNode(T node) {
		if (!hasNode(node)) {
			return false;
		}
		for (Edge<T> e : getNodeEdges(node)) {
			removeEdge(e);
		}
		nodeList.nodes.remove(node);
		return true;
	}

	/**
	 * Replace a node by another node. The node keeps its position and its edges.
	 * If the new node already exists, the old node is merged into it.
	 *
	 * @param oldNode	node to replace
	 * @param newNode	new node
	 * @return			true if the node has been replaced, false if oldNode is not part of the graph
	 */
	public boolean replaceNode(T oldNode, T newNode) {
		if (!hasNode(oldNode)) {
			return false;
		}
		if (Objects.equals(oldNode, newNode)) {
			return true;
		}
		if (hasNode(newNode)) {
			return mergeNode(oldNode, newNode);
		}
		IList<Edge<T>> edges = getNodeEdges(oldNode);
		for (Edge<T> e : edges) {
			removeEdge(e);
		}
		IList<T> nodes = getNodeList();
		nodes.set(nodes.indexOf(oldNode), newNode);
		nodeList.nodes.clear();
		nodeList.nodes.addAll(nodes);
		for (Edge<T> e : edges) {
			addEdge(replace(e.start, oldNode, newNode), replace(e.end, oldNode, newNode), e.data);
		}
		return true;
	}

	/**
	 * Merge a node into another: all edges of cutNode are redirected to addNode, then cutNode is removed.
	 * Edges between the two nodes are dropped, a self reference of cutNode becomes one of addNode.
	 *
	 * @param cutNode	node to remove
	 * @param addNode	node to merge into
	 * @return			true if merged, false if one of the nodes is not part of the graph
	 */
	public boolean mergeNode(T cutNode, T addNode) {
		if (!hasNode(cutNode) || !hasNode(addNode)) {
			return false;
		}
		IList<Edge<T>> edges = getNodeEdges(cutNode);
		removeNode(cutNode);
		for (Edge<T> e : edges) {
			if (Objects.equals(e.start, addNode) || Objects.equals(e.end, addNode)) {
				continue;
			}
			T start = replace(e.start, cutNode, addNode);
			T end = replace(e.end, cutNode, addNode);
			if (getEdge(start, end) == null) {
				addEdge(start, end, e.data);
			}
		}
		return true;
	}

	static <T> T replace(T node, T oldNode, T newNode) {
		return Objects.equals(node, oldNode) ? newNode : node;
	}

	IList<Edge<T>> getNodeEdges(T node) {
		checkIndex();
		IList<Edge<T>> edges = GapList.create();
		Map<T, Edge<T>> out = outEdges.get(node);
		if (out != null) {
			edges.addAll(out.values());
		}
		Map<T, Edge<T>> in = inEdges.get(node);
		if (in != null) {
			for (Edge<T> e : in.values()) {
				if (!Objects.equals(e.start, node)) {
					edges.add(e);
				}
			}
		}
		return edges;
	}

	//-- Edges

	/**
	 * Add edge (and its nodes).
	 *
	 * @param start	start node
	 * @param end	end node
	 * @return		true if the edge has been added, false if it already existed
	 */
	public boolean addEdge(T start, T end) {
		return addEdge(new Edge<>(start, end));
	}

	/**
	 * Add edge with data (and its nodes). If the edge already exists, its data is not changed.
	 *
	 * @param start	start node
	 * @param end	end node
	 * @param data	edge data
	 * @return		true if the edge has been added, false if it already existed
	 */
	public boolean addEdge(T start, T end, Object data) {
		Edge<T> e = new Edge<>(start, end);
		e.data = data;
		return addEdge(e);
	}

	/**
	 * Add edge (and its nodes).
	 *
	 * @param edge	edge to add
	 * @return		true if the edge has been added, false if an equal edge already existed
	 */
	public boolean addEdge(Edge<T> edge) {
		checkIndex();
		addNode(edge.start);
		addNode(edge.end);
		if (getEdge(edge.start, edge.end) != null) {
			return false;
		}
		edgeList.add(edge);
		index(edge);
		return true;
	}

	/**
	 * Return edge between two nodes.
	 *
	 * @param start	start node
	 * @param end	end node
	 * @return		edge or null
	 */
	public Edge<T> getEdge(T start, T end) {
		checkIndex();
		Map<T, Edge<T>> m = outEdges.get(start);
		return (m != null) ? m.get(end) : null;
	}

	public boolean removeEdge(T start, T end) {
		Edge<T> e = getEdge(start, end);
		if (e == null) {
			return false;
		}
		edgeList.remove(e);
		unindex(e);
		return true;
	}

	public boolean removeEdge(Edge<T> edge) {
		return removeEdge(edge.start, edge.end);
	}

	/**
	 * Return all edges, with start node as key1 and end node as key2.
	 *
	 * @return edges (a new set)
	 */
	public Key2Set<Edge<T>, T, T> getEdges() {
		return createEdgeSet(edgeList);
	}

	/**
	 * Return all edges which start or end at one of the given nodes.
	 *
	 * @param nodes	nodes
	 * @return		edges (a new set)
	 */
	public Key2Set<Edge<T>, T, T> getEdges(Collection<T> nodes) {
		Set<T> set = new HashSet<>(nodes);
		return createEdgeSet(edgeList.filter(e -> set.contains(e.start) || set.contains(e.end)));
	}

	static <T> Key2Set<Edge<T>, T, T> createEdgeSet(Collection<Edge<T>> edges) {
		Key2Set<Edge<T>, T, T> set = new Key2Set.Builder<Edge<T>, T, T>().withKey1Map(Edge::getStart).withKey2Map(Edge::getEnd).build();
		set.addAll(edges);
		return set;
	}

	//-- Graphs

	/**
	 * Add all nodes and edges of another graph.
	 *
	 * @param graph	graph to add
	 */
	public void addGraph(Graph<T> graph) {
		graph.nodeList.nodes.forEach(this::addNode);
		for (Edge<T> e : graph.edgeList) {
			addEdge(e.copy());
		}
	}

	/**
	 * Remove all edges of another graph. If removeAllNodes is true, all its nodes are removed as well,
	 * otherwise only its nodes which are left without edges.
	 *
	 * @param graph				graph to remove
	 * @param removeAllNodes	true to remove all nodes of the graph
	 */
	public void removeGraph(Graph<T> graph, boolean removeAllNodes) {
		for (Edge<T> e : graph.edgeList) {
			removeEdge(e);
		}
		checkIndex();
		for (T n : graph.nodeList.nodes) {
			if (removeAllNodes || (!outEdges.containsKey(n) && !inEdges.containsKey(n))) {
				removeNode(n);
			}
		}
	}

	//-- Navigation

	/**
	 * Return child nodes (end nodes of edges starting at node).
	 *
	 * @param node	node
	 * @param self	true to add the node itself as first element
	 * @return		child nodes
	 */
	public IList<T> getChildNodes(T node, boolean self) {
		return getNear(node, self, outEdges);
	}

	/**
	 * Return parent nodes (start nodes of edges ending at node).
	 *
	 * @param node	node
	 * @param self	true to add the node itself as first element
	 * @return		parent nodes
	 */
	public IList<T> getParentNodes(T node, boolean self) {
		return getNear(node, self, inEdges);
	}

	IList<T> getNear(T node, boolean self, Map<T, LinkedHashMap<T, Edge<T>>> edges) {
		checkIndex();
		IList<T> nodes = GapList.create();
		if (self) {
			nodes.add(node);
		}
		Map<T, Edge<T>> m = edges.get(node);
		if (m != null) {
			nodes.addAll(m.keySet());
		}
		return nodes;
	}

	/**
	 * Return all nodes reachable from node (breadth first, nearest first).
	 *
	 * @param node	start node
	 * @param self	true to add the node itself as first element
	 * @return		descendant nodes
	 */
	public IList<T> getDescendantNodes(T node, boolean self) {
		return traverse(node, self, true);
	}

	/**
	 * Return all nodes from which node can be reached (breadth first, nearest first).
	 *
	 * @param node	start node
	 * @param self	true to add the node itself as first element
	 * @return		ancestor nodes
	 */
	public IList<T> getAncestorNodes(T node, boolean self) {
		return traverse(node, self, false);
	}

	/**
	 * Return the ancestor traversal of node (breadth first, nearest first).
	 *
	 * @param node	start node
	 * @param self	true to add the node itself as first element
	 * @return		ancestor nodes
	 */
	public IList<T> getAncestorTraversal(T node, boolean self) {
		return traverse(node, self, false);
	}

	IList<T> traverse(T node, boolean self, boolean desc) {
		Set<T> visited = new LinkedHashSet<>();
		Deque<T> queue = new ArrayDeque<>();
		queue.add(node);
		boolean first = true;
		while (!queue.isEmpty()) {
			T n = queue.poll();
			if (!first && !visited.add(n)) {
				continue;
			}
			first = false;
			queue.addAll(desc ? getChildNodes(n, false) : getParentNodes(n, false));
		}
		IList<T> nodes = GapList.create();
		if (self) {
			nodes.add(node);
		}
		for (T n : visited) {
			if (!Objects.equals(n, node)) {
				nodes.add(n);
			}
		}
		return nodes;
	}

	/**
	 * Return all paths (without repeated nodes) starting at node and following the edges.
	 * There is one path for each way to reach a descendant.
	 *
	 * @param node	start node
	 * @param self	true to include the start node in the paths (and the path holding only the start node)
	 * @return		paths
	 */
	public IList<IList<T>> getDescendantPaths(T node, boolean self) {
		return getPaths(node, self, true);
	}

	/**
	 * Return all paths (without repeated nodes) starting at node and following the edges backwards.
	 *
	 * @param node	start node
	 * @param self	true to include the start node in the paths (and the path holding only the start node)
	 * @return		paths
	 */
	public IList<IList<T>> getAncestorPaths(T node, boolean self) {
		return getPaths(node, self, false);
	}

	IList<IList<T>> getPaths(T node, boolean self, boolean desc) {
		IList<IList<T>> paths = GapList.create();
		IList<T> path = GapList.create(node);
		doGetPaths(path, paths, desc);
		if (!self) {
			paths.remove(0);
			paths.forEach(p -> p.remove(0));
		}
		return paths;
	}

	void doGetPaths(IList<T> path, IList<IList<T>> paths, boolean desc) {
		paths.add(path.copy());
		T last = path.getLast();
		for (T n : (desc ? getChildNodes(last, false) : getParentNodes(last, false))) {
			if (!path.contains(n)) {
				path.add(n);
				doGetPaths(path, paths, desc);
				path.removeLast();
			}
		}
	}

	/**
	 * Return the shortest path from start to end node.
	 *
	 * @param start	start node
	 * @param end	end node
	 * @return		nodes of path including start and end node, null if end cannot be reached
	 */
	public List<T> getShortestPath(T start, T end) {
		Map<T, T> prev = new HashMap<>();
		Deque<T> queue = new ArrayDeque<>();
		queue.add(start);
		prev.put(start, start);
		while (!queue.isEmpty()) {
			T n = queue.poll();
			if (Objects.equals(n, end)) {
				IList<T> path = GapList.create();
				for (T p = end; !Objects.equals(p, start); p = prev.get(p)) {
					path.addFirst(p);
				}
				path.addFirst(start);
				return path;
			}
			for (T c : getChildNodes(n, false)) {
				if (!prev.containsKey(c)) {
					prev.put(c, n);
					queue.add(c);
				}
			}
		}
		return null;
	}

	/**
	 * Return graph with node, its descendant nodes and all edges between them.
	 *
	 * @param node	start node
	 * @return		descendant graph
	 */
	public Graph<T> getDescendantGraph(T node) {
		return getSubGraph(getDescendantNodes(node, true), true);
	}

	/**
	 * Return graph with node, its ancestor nodes and all edges between them.
	 *
	 * @param node	start node
	 * @return		ancestor graph
	 */
	public Graph<T> getAncestorGraph(T node) {
		return getSubGraph(getAncestorNodes(node, true), false);
	}

	/**
	 * Return graph with node, its ancestor and descendant nodes and the edges of both graphs.
	 *
	 * @param node	start node
	 * @return		ancestor and descendant graph
	 */
	public Graph<T> getAncestorDescendantGraph(T node) {
		Graph<T> graph = getAncestorGraph(node);
		graph.addGraph(getDescendantGraph(node));
		return graph;
	}

	Graph<T> getSubGraph(IList<T> nodes, boolean desc) {
		Graph<T> graph = crop();
		nodes.forEach(graph::addNode);
		for (T n : nodes) {
			Map<T, Edge<T>> m = (desc ? outEdges : inEdges).get(n);
			if (m != null) {
				m.values().forEach(e -> graph.addEdge(e.copy()));
			}
		}
		return graph;
	}

	/**
	 * Return nodes sorted topologically: a node comes before its child nodes.
	 * Nodes in cycles are taken in insertion order.
	 *
	 * @param reverse	true to return the nodes in reverse order (child nodes first)
	 * @return			sorted nodes
	 */
	public IList<T> getSortedNodes(boolean reverse) {
		checkIndex();
		Map<T, Integer> numParents = new HashMap<>();
		for (T n : nodeList.nodes) {
			numParents.put(n, getParentNodes(n, false).filter(p -> !Objects.equals(p, n)).size());
		}
		IList<T> sorted = GapList.create();
		Set<T> done = new HashSet<>();
		Deque<T> ready = new ArrayDeque<>();
		while (sorted.size() < nodeList.nodes.size()) {
			if (ready.isEmpty()) {
				T next = null;
				for (T n : nodeList.nodes) {
					if (!done.contains(n) && (next == null || numParents.get(n) == 0)) {
						next = n;
						if (numParents.get(n) == 0) {
							break;
						}
					}
				}
				ready.add(next);
				done.add(next);
			}
			T n = ready.poll();
			sorted.add(n);
			for (T c : getChildNodes(n, false)) {
				if (!done.contains(c) && numParents.merge(c, -1, Integer::sum) == 0) {
					ready.add(c);
					done.add(c);
				}
			}
		}
		if (reverse) {
			sorted.reverse();
		}
		return sorted;
	}

	//-- Cycles

	/**
	 * Return number of cycles. A cycle is a maximal set of nodes which can all reach each other
	 * (a strongly connected component with more than one node, or a node with a self reference).
	 *
	 * @return number of cycles
	 */
	public int getNumCycles() {
		return getCycles().size();
	}

	/**
	 * Return cycle with given index.
	 *
	 * @param index	index of cycle
	 * @return		graph with the nodes of the cycle and all edges between them
	 */
	public Graph<T> getCycle(int index) {
		IList<T> nodes = getCycles().get(index);
		Set<T> set = new HashSet<>(nodes);
		Graph<T> graph = crop();
		nodes.forEach(graph::addNode);
		for (Edge<T> e : edgeList) {
			if (set.contains(e.start) && set.contains(e.end)) {
				graph.addEdge(e.copy());
			}
		}
		return graph;
	}

	IList<IList<T>> getCycles() {
		// Kosaraju: order nodes by finish time, then collect components on the reverse graph
		IList<T> order = GapList.create();
		Set<T> visited = new HashSet<>();
		for (T n : nodeList.nodes) {
			finish(n, visited, order);
		}
		Map<T, Integer> comp = new HashMap<>();
		IList<IList<T>> comps = GapList.create();
		for (int i = order.size() - 1; i >= 0; i--) {
			T n = order.get(i);
			if (!comp.containsKey(n)) {
				IList<T> c = GapList.create();
				collect(n, comps.size(), comp, c);
				comps.add(c);
			}
		}
		IList<IList<T>> cycles = GapList.create();
		for (IList<T> c : comps) {
			if (c.size() > 1 || getEdge(c.get(0), c.get(0)) != null) {
				// Keep nodes in insertion order
				Set<T> set = new HashSet<>(c);
				cycles.add(getNodeList().filter(set::contains));
			}
		}
		return cycles;
	}

	void finish(T start, Set<T> visited, IList<T> order) {
		if (!visited.add(start)) {
			return;
		}
		// Iterative depth first search to avoid deep recursion
		Deque<Object[]> stack = new ArrayDeque<>();
		stack.push(new Object[] { start, getChildNodes(start, false).iterator() });
		while (!stack.isEmpty()) {
			Object[] top = stack.peek();
			@SuppressWarnings("unchecked")
			java.util.Iterator<T> iter = (java.util.Iterator<T>) top[1];
			if (iter.hasNext()) {
				T c = iter.next();
				if (visited.add(c)) {
					stack.push(new Object[] { c, getChildNodes(c, false).iterator() });
				}
			} else {
				stack.pop();
				@SuppressWarnings("unchecked")
				T n = (T) top[0];
				order.add(n);
			}
		}
	}

	void collect(T start, int index, Map<T, Integer> comp, IList<T> c) {
		Deque<T> stack = new ArrayDeque<>();
		stack.push(start);
		comp.put(start, index);
		while (!stack.isEmpty()) {
			T n = stack.pop();
			c.add(n);
			for (T p : getParentNodes(n, false)) {
				if (!comp.containsKey(p)) {
					comp.put(p, index);
					stack.push(p);
				}
			}
		}
	}
}
