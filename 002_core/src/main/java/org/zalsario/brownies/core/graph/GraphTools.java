package org.zalsario.brownies.core.graph;

import ch.qos.logback.classic.Logger;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.ICollectionTools;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.Key1List;
import org.zalsario.brownies.collections.Key2Set;
import org.zalsario.brownies.collections.KeyList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.CollectionTools;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.collections.Tree;
import org.zalsario.brownies.core.conditional.ConditionalOperator;
import org.zalsario.brownies.core.graph.Graph.Edge;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.strings.text.TextTools;

/**
 * Static tool functions for Graph
 */
public class GraphTools {

	static final Logger LOG = LogbackTools.getLogger();

	public static class GraphModifier<T> {
		ConditionalOperator<T> srcTransformers = new ConditionalOperator<T>();
		ConditionalOperator<T> dstTransformers = new ConditionalOperator<T>();
		ConditionalOperator<T> nodeTransformers = new ConditionalOperator<T>();
		ConditionalOperator<Edge<T>> edgeTransfomers = new ConditionalOperator<>();

		/**
		 * @return Source mapper
		 */
		public ConditionalOperator<T> getSrcTransformers() {
			return srcTransformers;
		}

		public GraphModifier<T> setSrcTransformers(ConditionalOperator<T> srcTransformers) {
			this.srcTransformers = srcTransformers;
			return this;
		}

		/**
		 * @return Destination mapper
		 */
		public ConditionalOperator<T> getDstTransformers() {
			return dstTransformers;
		}

		public GraphModifier<T> setDstTransformers(ConditionalOperator<T> dstTransformers) {
			this.dstTransformers = dstTransformers;
			return this;
		}

		/**
		 * @return Node mapper
		 */
		public ConditionalOperator<T> getNodeTransformers() {
			return nodeTransformers;
		}

		public GraphModifier<T> setNodeTransformers(ConditionalOperator<T> nodeTransformers) {
			this.nodeTransformers = nodeTransformers;
			return this;
		}

		public ConditionalOperator<Edge<T>> getEdgeTransfomers() {
			return edgeTransfomers;
		}

		public GraphModifier<T> setEdgeTransfomers(ConditionalOperator<Edge<T>> edgeTransfomers) {
			this.edgeTransfomers = edgeTransfomers;
			return this;
		}

		/**
		 * Modify graph by applying edge, source, destination and node transformers to each
		 * edge.
		 * 
		 * @param graph graph
		 * @return modified graph
		 */
		public Graph<T> modify(Graph<T> graph) {
			// Only nodes that occur in a kept edge reach the result; nodes without edges are not
			// copied.
			Graph<T> newGraph = new Graph<T>();
			for (Edge<T> edge : graph.getEdges()) {
				// The edge transformer runs first. The source/destination transformers and then
				// the node transformer are applied to its result.
				Edge<T> newEdge = this.edgeTransfomers.apply(edge);

				T newSrc = srcTransformers.apply(newEdge.getStart());
				T newDst = dstTransformers.apply(newEdge.getEnd());
				newSrc = nodeTransformers.apply(newSrc);
				newDst = nodeTransformers.apply(newDst);

				// Returning null from any node transformer drops the edge.
				if ((newSrc == null) || (newDst == null)) {
					continue;
				}
				Edge<T> e = new Edge<>(newSrc, newDst);
				// Data is taken from the input edge, not from the transformed edge.
				e.setData(edge.getData());
				newGraph.addEdge(e);
			}
			return newGraph;
		}
	}

	/**
	 * Return start nodes of a graph.
	 * 
	 * @param <T>   node type
	 * @param graph graph
	 * @return start nodes
	 */
	public static <T> Set<T> getStartNodes(Graph<T> graph) {
		Set<T> nodes = new HashSet<T>();
		nodes.addAll(graph.getNodeList());
		for (Edge<T> edge : graph.getEdges()) {
			nodes.remove(edge.getEnd());
		}
		return nodes;
	}

	/**
	 * Return end nodes of a graph.
	 * 
	 * @param <T>   node type
	 * @param graph graph
	 * @return end nodes
	 */
	public static <T> Set<T> getEndNodes(Graph<T> graph) {
		Set<T> nodes = new HashSet<T>();
		nodes.addAll(graph.getNodeList());
		for (Edge<T> edge : graph.getEdges()) {
			nodes.remove(edge.getStart());
		}
		return nodes;
	}

	/**
	 * Remove "shorter" paths if there is also a "longer" path. For example, if we
	 * have the edges {A,B},{B,C},{A,C}, then the shorter path (edge) from A to C
	 * is removed. This implementation works only for acyclic graphs.
	 * 
	 * @param graph graph
	 * @param <T>   node type
	 */
	public static <T> void removeShorterPaths(Graph<T> graph) {
		IList<IList<T>> removes = GapList.create();
		// Removals are collected first and applied after all nodes are processed, so the
		// descendant paths are computed on the unchanged graph.
		for (T startNode : graph.getNodeList()) {
			IList<IList<T>> paths = graph.getDescendantPaths(startNode, true);

			// Build K:V from end node to descendant paths until there
			Key1List<IList<T>, T> pathMap = new Key1List.Builder<IList<T>, T>()
					.withKey1Map(p -> p.getLast())
					.withContent(paths)
					.build();
			// For each distinct last node we check if there is a longer path.
			Set<T> endNodes = pathMap.getDistinctKeys1();
			for (T endNode : endNodes) {
				IList<IList<T>> ps = pathMap.getAllByKey1(endNode);
				// Sorting by size lets each path be compared only with paths of equal or greater
				// length after it.
				ps.sort(Comparator.comparing(l -> l.size()));
				for (int l = 0; l < ps.size() - 1; l++) {
					IList<T> left = ps.get(l);
					for (int r = l + 1; r < ps.size(); r++) {
						IList<T> right = ps.get(r);
						assert left.size() <= right.size();
						if (left.size() < right.size()) {
							IList<T> subRight = CollectionTools.getSubPath(right, left);
							if (subRight != null) {
								// Remove the edges of "left" which do not occur in the sub part of "right"
								removes.addAll(getEdgesToRemove(left, subRight));

								// Paths are sorted by length, so after removing the shorter path
								// at l, l is decremented to examine the path that moved into its
								// slot.
								ps.remove(l);
								l--;
								break;
							}
						}
					}
				}
			}
		}

		// Each collected entry is a two-element list holding the start and end node of an edge.
		for (IList<T> remove : removes) {
			graph.removeEdge(remove.get(0), remove.get(1));
		}
	}

	/**
	 * Return list of edges of left, which are not part of right.<br>
	 * For instance for left path A,B,C,D,E and right path C,D the edges (A,B), (B,C) and
	 * (D,E) will be returned.<br>
	 * For instance for left path A,B,C,D and right path C,D the edges (A,B) and (B,C) will be
	 * returned.
	 * 
	 * @param left  left path
	 * @param right right path
	 * @return list of edges
	 */
	static <T> IList<IList<T>> getEdgesToRemove(IList<T> left, IList<T> right) {
		IList<IList<T>> edges = GapList.create();
		// This yields each consecutive pair of left. A path of fewer than two nodes yields no
		// edges.
		for (int i = 1; i < left.size(); i++) {
			IList<T> edge = GapList.create(left.get(i - 1), left.get(i));
			// The pair is searched for as a contiguous sublist, so it is kept only where the two
			// nodes are adjacent in right.
			if (CollectionTools.indexSubList(right, edge) == -1) {
				edges.add(edge);
			}
		}
		return edges;
	}

	/**
	 * Remove self-references from graph.
	 * 
	 * @param graph graph
	 * @param <T>   node type
	 */
	public static <T> void removeSelfReferences(Graph<T> graph) {
		for (Edge<T> edge : graph.getEdges()) {
			if (ObjectTools.equals(edge.getStart(), edge.getEnd())) {
				boolean removed = graph.removeEdge(edge);
				assert removed;
			}
		}
	}

	/**
	 * Make graph reverse. For instance edge A,B is converted to edge B,A.
	 * 
	 * @param graph graph
	 * @param <T>   node type
	 */
	public static <T> void makeReverse(Graph<T> graph) {
		// The snapshot is required because edgeList is cleared and refilled below. Nodes are not
		// touched, only edges.
		IList<Edge<T>> edges = GapList.create(graph.edgeList);
		graph.edgeList.clear();
		for (Edge<T> edge : edges) {
			edge = new Edge<>(edge.getEnd(), edge.getStart());
			graph.addEdge(edge);
		}
	}

	/**
	 * Make graph bi-directional. For instance edge A,B is converted to two edges:
	 * A,B and B,A.
	 * 
	 * @param graph graph
	 * @param <T>   node type
	 */
	public static <T> void makeBidi(Graph<T> graph) {
		// The snapshot keeps the reverse edges added below from being iterated again.
		IList<Edge<T>> edges = GapList.create(graph.edgeList);
		for (Edge<T> edge : edges) {
			edge = new Edge<>(edge.getEnd(), edge.getStart());
			graph.addEdge(edge);
		}
	}

	/**
	 * Return union of specified graphs. Graphs are composed by adding all nodes and
	 * edges to a new graph.<p>
	 * @param graphs graphs
	 * @param <T> node type
	 * @return union of graph
	 */
	@SafeVarargs
	public static <T> Graph<T> union(Graph<T>... graphs) {
		return union(GapList.create(graphs));
	}

	/**
	 * Return union of specified graphs. Graphs are composed by adding all nodes and
	 * edges to a new graph.<p>
	 * @param graphs graphs
	 * @param <T> node type
	 * @return union of graph
	 */
	public static <T> Graph<T> union(Collection<Graph<T>> graphs) {
		// The first graph's crop() is the base of the result. An empty collection gives a plain
		// new Graph.
		Graph<T> graph = ICollectionTools.getFirstOrNull(graphs);
		Graph<T> newGraph = (graph != null) ? graph.crop() : new Graph<T>();
		// Add graphs (nodes and edges)
		for (Graph<T> g : graphs) {
			newGraph.addGraph(g);
		}
		return newGraph;
	}

	/**
	 * Return intersection of specified graphs. This is done by intersecting the
	 * nodes and edges of the specified graphs. The first graph is used as crop
	 * for the result graph.
	 * 
	 * @param graphs graphs
	 * @param <T>    node type
	 * @return intersection graph
	 */
	@SafeVarargs
	public static <T> Graph<T> intersect(Graph<T>... graphs) {
		return intersect(GapList.create(graphs));
	}

	/**
	 * Return intersection of specified graphs. This is done by intersecting the
	 * nodes and edges of the specified graphs. The first graph is used as crop
	 * for the result graph.
	 * 
	 * @param graphs graphs
	 * @param <T>    node type
	 * @return intersection graph
	 */
	public static <T> Graph<T> intersect(Collection<Graph<T>> graphs) {
		// The first graph seeds the node and edge sets, and later graphs narrow them. With no
		// graphs both stay null and the result is empty.
		Set<T> nodes = null;
		// Intersect nodes
		for (Graph<T> g : graphs) {
			if (nodes == null) {
				nodes = new HashSet<T>(g.nodeList.getNodeSet());
			} else {
				nodes.retainAll(g.nodeList.getNodeSet());
			}
		}
		// Intersect edges
		Set<Edge<T>> edges = null;
		for (Graph<T> g : graphs) {
			if (edges == null) {
				edges = new HashSet<Edge<T>>(g.edgeList);
			} else {
				edges.retainAll(g.edgeList);
			}
		}

		Graph<T> graph = ICollectionTools.getFirstOrNull(graphs);
		Graph<T> newGraph = (graph != null) ? graph.crop() : new Graph<T>();

		if (nodes != null) {
			nodes.forEach(n -> newGraph.addNode(n));
		}
		if (edges != null) {
			edges.forEach(e -> newGraph.addEdge(e));
		}
		return newGraph;
	}

	/**
	 * Return set minus of graphs. The first graph is used as base, and all
	 * subsequent graphs are removed from that graph.
	 * @param removeAllNodes removeAllNodes
	 * @param graphs graphs
	 * @param <T> node type
	 * @return graph
	 */
	@SafeVarargs
	public static <T> Graph<T> minus(boolean removeAllNodes, Graph<T>... graphs) {
		return minus(removeAllNodes, GapList.create(graphs));
	}

	/**
	 * Return set minus of graphs. The first graph is used as base, and all
	 * subsequent graphs are removed from that graph.
	 * @param removeAllNodes removeAllNodes
	 * @param graphs graphs
	 * @param <T> node type
	 * @return graph
	 */
	public static <T> Graph<T> minus(boolean removeAllNodes, Collection<Graph<T>> graphs) {
		// The first graph is copied, so none of the inputs is modified. An empty collection
		// returns null.
		Graph<T> newGraph = null;
		for (Graph<T> g : graphs) {
			if (newGraph == null) {
				newGraph = g.copy();
			} else {
				newGraph.removeGraph(g, removeAllNodes);
			}
		}
		return newGraph;
	}

	/**
	 * Convert nodes of graph.
	 * 
	 * @param <T>     source node type
	 * @param <R>     destination node type
	 * @param graph   graph
	 * @param convert convert function
	 * @return graph
	 */
	public static <T, R> Graph<R> convert(Graph<T> graph, Function<T, R> convert) {
		// The unchecked cast works because generics are erased. The cropped graph receives only
		// converted nodes and edges.
		Graph<R> g = (Graph<R>) graph.crop();
		graph.nodeList.getNodeSet().forEach(n -> g.addNode(convert.apply(n)));
		graph.edgeList.forEach(e -> {
			Edge<R> e2 = e.copy();
			e2.start = convert.apply(e.start);
			e2.end = convert.apply(e.end);
			g.addEdge(e2);
		});
		return g;
	}

	static class ParentChildNodes<T> {
		List<T> parentNodes;
		List<T> childNodes;

		/**
		 * List equality depends on order, so nodes with the same parents listed in a different
		 * order do not count as equal.
		 */
		@Override
		public int hashCode() {
			return ObjectTools.hashCode(parentNodes, childNodes);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ParentChildNodes<?>) {
				ParentChildNodes<?> that = (ParentChildNodes<?>) obj;
				return ObjectTools.equalsObjects(this, that,
						parentNodes, that.parentNodes,
						childNodes, that.childNodes);
			}
			return false;
		}
	}

	public static Graph<String> reduceCyclesGraph(Graph<String> graph) {
		Graph<IList<String>> newGraph = reduceCycles(graph);
		return transformGraph(newGraph, TextTools::joinLines);
	}

	public static Graph<String> combineNodesGraph(Graph<String> graph) {
		Graph<IList<String>> newGraph = combineNodes(graph);
		return transformGraph(newGraph, TextTools::joinLines);
	}

	/**
	 * Transform a graph by applying transformer function to each node.
	 * 
	 * @param <T>         Input node type
	 * @param <R>         Output node type
	 * 
	 * @param graph       Graph
	 * @param transformer Transformer function
	 * @return Transformed graph
	 */
	public static <T, R> Graph<R> transformGraph(Graph<T> graph, Function<T, R> transformer) {
		Graph<T> newGraph = new Graph<>(graph);
		for (T node : newGraph.getNodeList()) {
			@SuppressWarnings("unchecked")
			T newNode = (T) transformer.apply(node);
			newGraph.replaceNode(node, newNode);
		}
		return (Graph<R>) newGraph;
	}

	public static <T> Graph<IList<T>> combineConnectedNodes(Graph<T> graph) {
		Graph<IList<T>> result = transformGraph(graph, e -> GapList.create(e));

		// Initialize nodeMap
		Map<T, IList<T>> nodeMap = new HashMap<>();
		for (IList<T> node : result.getNodeList()) {
			// getSingle requires each node list here to hold exactly one element, as built by the
			// transform above.
			nodeMap.put(node.getSingle(), node);
		}

		// Process graph edges
		Graph<T> g = graph.copy();
		IList<T> nodes = graph.getNodeList();
		for (T srcNode : nodes) {
			IList<T> childNodes = graph.getChildNodes(srcNode, false);
			for (T tgtNode : childNodes) {
				// We do not make a copy every time to optimize performance
				boolean removedSrcTgt = g.removeEdge(srcNode, tgtNode);
				assert removedSrcTgt;
				boolean removedTgtSrc = g.removeEdge(tgtNode, srcNode);

				Graph<IList<T>> g2 = combineNodes(g);

				// A graph is reduced if number of nodes is smaller
				// But there also must be an edge left
				if (isReduced(g, g2, srcNode, tgtNode)) {
					Set<Edge<IList<T>>> edges = g2.getEdges();
					for (Edge<IList<T>> edge : edges) {
						IList<T> srcNodes = edge.getStart();
						srcNodes = mergeCombinedNodes(result, nodeMap, srcNodes);
						IList<T> tgtNodes = edge.getEnd();
						tgtNodes = mergeCombinedNodes(result, nodeMap, tgtNodes);
					}
				}

				// Now restore g to original state
				g.addEdge(srcNode, tgtNode);
				// The reverse edge is restored only if it existed before.
				if (removedTgtSrc) {
					g.addEdge(tgtNode, srcNode);
				}
			}
		}
		return result;
	}

	static <T> boolean isReduced(Graph<T> g, Graph<IList<T>> g2, T srcNode, T tgtNode) {
		// A graph is reduced if number of nodes is smaller
		if (g2.getNodeList().size() == g.getNodeList().size()) {
			return false;
		}

		// But there also must be an edge left
		if (g2.hasNode(GapList.create(srcNode, tgtNode))) {
			// The pair counts as combined only if combineNodes produced a group of exactly these
			// two nodes, in either order.
			return true;
		}
		if (g2.hasNode(GapList.create(tgtNode, srcNode))) {
			return true;
		}
		return false;
	}

	static <T> IList<T> mergeCombinedNodes(Graph<IList<T>> result, Map<T, IList<T>> nodeMap, IList<T> nodes) {
		IList<T> merged = null;
		for (T n : nodes) {
			IList<T> mergee = nodeMap.computeIfAbsent(n, e -> GapList.create(e));

			if (merged == null) {
				merged = mergee;
			} else {
				// Groups are compared by identity, so two equal lists held as separate objects are
				// still merged.
				if (mergee != merged) {
					boolean done = result.mergeNode(mergee, merged);
					assert done;
					IList<T> merged2 = merged.copy();
					merged2.addAll(mergee);
					done = result.replaceNode(merged, merged2);
					assert done;
					merged2.forEach(m -> nodeMap.put(m, merged2));
					merged = merged2;
				}
			}
		}
		return merged;
	}

	/**
	 * Combine nodes which have the same parents and children. Return a graph with
	 * fewer nodes.<p>
	 * Algorithm: Take a node in an iterator. Compare all following nodes with first
	 * node.
	 * 
	 * @param <T>   node type
	 * @param graph Graph
	 * @return Graph with combined nodes
	 */
	public static <T> Graph<IList<T>> combineNodes(Graph<T> graph) {
		// Build nearNodes
		List<T> nodes = graph.getNodeList();
		KeyList<ParentChildNodes<T>> nearNodes = new KeyList.Builder<ParentChildNodes<T>>()
				.withElemSet()
				.build();

		for (int i = 0; i < nodes.size(); i++) {
			T node = nodes.get(i);

			ParentChildNodes<T> nears = new ParentChildNodes<>();
			nears.parentNodes = graph.getParentNodes(node, false);
			nears.childNodes = graph.getChildNodes(node, false);

			nearNodes.add(nears);
		}
		assert nearNodes.size() == nodes.size();

		// Build result graph for each group of nodes with same parents and children
		Graph<IList<T>> combinedGraph = new Graph<>();

		// Build a mapping from org node to combined node
		IList<IList<T>> combinedNodes = GapList.create();
		combinedNodes.initMult(nodes.size(), null);

		List<T> removedNodes = GapList.create();
		// Nodes are grouped when their parent and child lists are equal. Example: edges A->C and
		// B->C give A and B parents [] and children [C], so the result is [A,B]->[C].
		for (int i = 0; i < nodes.size(); i++) {
			ParentChildNodes<T> nears = nearNodes.get(i);
			if (nears == null) {
				// Node already combined
				continue;
			}
			// The current slot is cleared before searching, so indexOf finds only other nodes with
			// the same parents and children. Cleared slots are skipped by the outer loop.
			nearNodes.set(i, null);

			T node = nodes.get(i);
			IList<T> combined = GapList.create(node);
			combinedNodes.set(i, combined);

			for (;;) {
				int index = nearNodes.indexOf(nears);
				if (index == -1) {
					break;
				}

				nearNodes.set(index, null);
				node = nodes.get(index);
				combined.add(node);
				removedNodes.add(node);
			}

			combinedGraph.addNode(combined);
		}
		assert combinedNodes.size() == nodes.size();

		// Handle edges
		Key2Set<Edge<T>, T, T> edges = graph.getEdges();
		for (Edge<T> edge : edges) {
			T start = edge.getStart();
			T end = edge.getEnd();
			// An edge touching a node absorbed into an earlier group is skipped. That group's
			// first node has the same parents and children, so the edge is already represented. In
			// the example, B->C is skipped and A->C becomes [A,B]->[C].
			if (removedNodes.contains(start) || removedNodes.contains(end)) {
				continue;
			}
			// Only the first node of each group has a non-null entry in combinedNodes. This lookup
			// relies on the removedNodes check above.
			int startIndex = nodes.indexOf(start);
			int endIndex = nodes.indexOf(end);
			combinedGraph.addEdge(combinedNodes.get(startIndex), combinedNodes.get(endIndex), edge.getData());
		}
		return combinedGraph;
	}

	/**
	 * Build combined graph by combining original graph nodes where several node
	 * might be transformed into the same result node.
	 * 
	 * @param <T>   Node type
	 * @param graph Graph to reduce
	 * @param op    Function to compute graph node
	 * @return Reduced graph
	 */
	public static <T> Graph<List<T>> combineTransformedNodes(Graph<T> graph, UnaryOperator<T> op) {
		Graph<List<T>> newGraph = new Graph<>();

		// Mapping from transformed node to all nodes having the same transformed node
		Key1List<T, T> opNodes = new Key1List.Builder<T, T>()
				.withKey1Map(op)
				.withContent(graph.getNodeList())
				.build();
		// Each key groups all nodes that op maps to the same value. op must not return null, since
		// the results are compared with equals.
		for (T mappedNode : opNodes.getAllKeys1()) {
			List<T> nodes = opNodes.getAllByKey1(mappedNode);
			newGraph.addNode(nodes);

			// We iterate over all edges which contain at least one of the combined
			// nodes
			Key2Set<Edge<T>, T, T> edges = graph.getEdges(nodes);
			// An edge between two different groups is reached from both groups, so addEdge is
			// called for it twice.
			for (Edge<T> edge : edges) {
				T startNode = op.apply(edge.getStart());
				T endNode = op.apply(edge.getEnd());
				if (startNode.equals(mappedNode)) {
					if (endNode.equals(mappedNode)) {
						// An edge whose ends map to the same group becomes a self-loop on that
						// group.
						newGraph.addEdge(nodes, nodes);
					} else {
						List<T> end = opNodes.getAllByKey1(endNode);
						newGraph.addEdge(nodes, end);
					}
				} else {
					if (endNode.equals(mappedNode)) {
						List<T> start = opNodes.getAllByKey1(startNode);
						newGraph.addEdge(start, nodes);
					} else {
						List<T> start = opNodes.getAllByKey1(startNode);
						List<T> end = opNodes.getAllByKey1(endNode);
						newGraph.addEdge(start, end);
					}
				}
			}
		}
		return newGraph;
	}

	/**
	 * All edges of cutNode are redirected to addNode and cutNode is removed. Edge data is not
	 * carried over.
	 */
	public static <T> void mergeNode(Graph<T> graph, T cutNode, T addNode, boolean createSelfRef) {
		// Handle outgoing edges
		List<T> nodes = graph.getChildNodes(cutNode, false);
		for (T node : nodes) {
			// With createSelfRef false, edges between cutNode and addNode are dropped instead of
			// becoming self-loops.
			if (!createSelfRef) {
				if (node.equals(addNode)) {
					continue;
				}
			}
			if (node.equals(cutNode)) {
				node = addNode;
			}
			graph.addEdge(addNode, node);
		}

		// Handle incoming edges
		nodes = graph.getParentNodes(cutNode, false);
		for (T node : nodes) {
			if (!createSelfRef) {
				if (node.equals(addNode)) {
					continue;
				}
			}
			if (node.equals(cutNode)) {
				node = addNode;
			}
			graph.addEdge(node, addNode);
		}
		graph.removeNode(cutNode);
	}

	/**
	 * Reduce cycles of a graph by combining node.<p>
	 * @param graph graph
	 * @param <T> node type
	 * @return reduced graph
	 */
	public static <T> Graph<IList<T>> reduceCycles(Graph<T> graph) {
		IList<IList<T>> reducedNodes = GapList.create();
		Graph<IList<T>> reducedGraph = new Graph<>();

		// Handle cycles
		Map<T, Integer> cycleMap = new HashMap<>();
		int num = graph.getNumCycles();
		for (int i = 0; i < num; i++) {
			Graph<T> cycle = graph.getCycle(i);
			IList<T> cycleNodes = cycle.getNodeList();
			for (T cycleNode : cycleNodes) {
				// A node in several cycles keeps the index of the last cycle that contains it.
				cycleMap.put(cycleNode, i);
			}
			reducedNodes.add(cycleNodes);
			reducedGraph.addNode(cycleNodes);
		}

		// Add edges
		for (T node : graph.getNodeList()) {
			IList<T> reducedNode;
			Integer index = cycleMap.get(node);
			if (index != null) {
				reducedNode = reducedNodes.get(index);
			} else {
				// A fresh singleton list stands for a node outside any cycle. It matches the node
				// added for the same element through list equality.
				IList<T> reducedNodeSafe = GapList.create(node);
				reducedNode = reducedNodeSafe;
				reducedGraph.addNode(reducedNode);
			}

			List<T> childNodes = graph.getChildNodes(node, false);
			for (T childNode : childNodes) {
				IList<T> reducedChildNode;
				Integer childIndex = cycleMap.get(childNode);
				if (childIndex == null) {
					IList<T> reducedChildNodeSafe = GapList.create(childNode);
					reducedChildNode = reducedChildNodeSafe;
				} else {
					reducedChildNode = reducedNodes.get(childIndex);
				}

				// Edges inside one cycle are dropped, so a cycle never produces a self-loop.
				if ((childIndex != null) && (childIndex.equals(index))) {
					// If both node lists are in the same cycle we do not add an edge
					continue;
				}
				reducedGraph.addEdge(reducedNode, reducedChildNode);
			}
		}
		return reducedGraph;
	}

	/** How to handle duplicates in a graph */
	public enum DuplicateMode {
		/**
		 * Throw exception if graph has cycle(s).
		 */
		FAIL,
		/**
		 * Do not handle duplicates.
		 */
		NONE,
		/**
		 * Do not create subtree on duplicates.
		 */
		NODE,
		/**
		 * Ignore cycles and create subtree on duplicates. Note: This mode requires that
		 * the graph has no cycles!
		 */
		TREE,
		/**
		 * Ignore cycles, create subtree on duplicates if there is no cycle. Note: This
		 * mode works also if the graph has cycles!
		 */
		TREE_OR_NODE,
	}

	/**
	 * Create descendant tree of a graph given by a start node.<p>
	 * Use {@link Tree#getLeafNodes()} to get the descendant end nodes of the graph
	 * with respect to a given start node.
	 * 
	 * @param <T>     node type
	 * @param graph   graph
	 * @param node    start node
	 * @param dupMode duplicate mode
	 * @return tree
	 */
	public static <T> Tree<T> createDescendantTree(Graph<T> graph, T node, DuplicateMode dupMode) {
		return doCreateTree(graph, node, dupMode, true);
	}

	/**
	 * Create ancestor tree of a graph given by a start node.<p>
	 * Use {@link Tree#getLeafNodes()} to get the ancestor end nodes of the graph
	 * with respect to a given start node.
	 * 
	 * @param <T>     node type
	 * @param graph   graph
	 * @param node    start node
	 * @param dupMode duplicate mode
	 * @return tree
	 */
	public static <T> Tree<T> createAncestorTree(Graph<T> graph, T node, DuplicateMode dupMode) {
		return doCreateTree(graph, node, dupMode, false);
	}

	/**
	 * Create descendant or ancestor tree of a graph given by a start node.<p>
	 * 
	 * @param <T>     node type
	 * @param graph   graph
	 * @param node    start node
	 * @param dupMode duplicate mode
	 * @param desc    create descendant tree
	 * @return tree
	 */
	static <T> Tree<T> doCreateTree(Graph<T> graph, T node, DuplicateMode dupMode, boolean desc) {
		CheckTools.checkNonNull(graph, "graph");
		CheckTools.checkNonNull(node, "node");
		CheckTools.checkNonNull(dupMode, "dupMode");

		// Null checks run only at this entry point; the recursive overload does not repeat them.
		Set<T> visited = new HashSet<>();
		// The stack is a KeyList with an element set, so the addIfAbsent path check does not scan
		// the list.
		IList<T> stack = new KeyList.Builder<T>().withElemSet().build();
		return doCreateTree(graph, node, visited, stack, dupMode, desc);
	}

	/**
	 * Implementation for createTree.<p>
	 * @param graph graph
	 * @param node node
	 * @param visited visited
	 * @param stack stack
	 * @param dupMode dup mode
	 * @param desc desc
	 * @param <T> node type
	 * @return tree
	 */
	static <T> Tree<T> doCreateTree(Graph<T> graph, T node, Set<T> visited, IList<T> stack,
			DuplicateMode dupMode, boolean desc) {
		// visited holds every node reached so far in the whole traversal, while stack holds only
		// the nodes on the current path from the start node. A node can be a repeat without lying
		// on a cycle, for example when two paths lead to it. FAIL therefore throws on any repeat,
		// even when there is no cycle.
		if (!visited.add(node)) {
			// Node was already visited
			if (dupMode == DuplicateMode.FAIL) {
				throw CheckTools.error("Graph has cycles");
			} else if (dupMode == DuplicateMode.NONE) {
				return null;
			} else if (dupMode == DuplicateMode.NODE) {
				Tree<T> t = new Tree<>(node);
				return t;
			} else if (dupMode == DuplicateMode.TREE) {
				// In TREE mode a repeated node that is not on the current path has its subtree
				// built again. A repeat that is on the current path is a cycle and throws.
				if (!stack.addIfAbsent(node)) {
					throw CheckTools.error("Mode TREE not allowed if graph has cycles");
				}
			} else if (dupMode == DuplicateMode.TREE_OR_NODE) {
				// In TREE_OR_NODE mode a repeat on the current path becomes a leaf, so the
				// recursion ends. A repeat elsewhere has its subtree expanded again, as in TREE.
				if (!stack.addIfAbsent(node)) {
					Tree<T> t = new Tree<>(node);
					return t;
				}
			} else {
				throw new AssertionError();
			}
		} else {
			stack.add(node);
		}

		Tree<T> tree = new Tree<>(node);
		List<T> nodes;
		if (desc) {
			nodes = graph.getChildNodes(node, false);
		} else {
			nodes = graph.getParentNodes(node, false);
		}
		boolean reverse = false;
		for (T n : nodes) {
			Tree<T> t = doCreateTree(graph, n, visited, stack, dupMode, desc);
			if (t == null) {
				// Unwind level (mode NONE)
				continue;
			}
			if (reverse) {
				t.addNode(tree);
			} else {
				tree.addNode(t);
			}
		}

		// This pops the node pushed above, in either the first-visit or the TREE branch. The early
		// returns for NONE, NODE and cycle leaves never push, so they must not reach this line.
		stack.removeLast();

		return tree;
	}

	/**
	 * Creates graph by following a function starting from a root node.
	 * 
	 * @param <T>            node type
	 * @param root           root node
	 * @param followFunction function to compute nodes to follow
	 * @return graph
	 */
	public static <T> Graph<T> createGraph(T root, Function<T, Collection<T>> followFunction) {
		Graph<T> graph = new Graph<>();
		doCreateGraph(graph, root, followFunction);
		return graph;
	}

	/**
	 * Implementation for method {@link #createGraph(Object, Function)}.
	 * 
	 * @param graph          graph
	 * @param node           current node
	 * @param followFunction function to compute nodes to follow
	 * @param <T>            node type
	 */
	static <T> void doCreateGraph(Graph<T> graph, T node, Function<T, Collection<T>> followFunction) {
		// There is no visited check here. followFunction must describe an acyclic structure, or
		// the recursion never ends. A node reachable along several paths is expanded once per
		// path.
		graph.addNode(node);

		Collection<T> children = followFunction.apply(node);
		// followFunction must not return null; an empty collection ends the recursion.
		children.forEach(n -> {
			graph.addEdge(node, n);
			doCreateGraph(graph, n, followFunction);
		});
	}

	/**
	 * Create graph from a set of containers. The content of containers is provided
	 * by an extractor function. Containers (with less content) are linked to their
	 * containing containers (with more content).
	 * 
	 * @param <T>       Container type
	 * @param <E>       Element type
	 * @param containers Containers
	 * @param extractor Extractor
	 * @return Created graph
	 */
	public static <T, E> Graph<T> createGraphFromSets(Collection<T> containers, Function<T, Collection<E>> extractor) {
		Graph<T> graph = new Graph<>();
		IList<T> cs = GapList.create(containers);
		// Every pair of containers is compared, so containment is linked transitively as well.
		// With only one container the inner loop never runs and the graph stays empty.
		for (int i = 0; i < cs.size(); i++) {
			T r1 = cs.get(i);
			for (int j = i + 1; j < cs.size(); j++) {
				T r2 = cs.get(j);
				Set<E> s1 = new HashSet<>(extractor.apply(r1));
				Set<E> s2 = new HashSet<>(extractor.apply(r2));

				CollectionTools.SetCompare c = CollectionTools.compareSets(s1, s2);
				if (c == CollectionTools.SetCompare.SUBSET) {
					graph.addEdge(r2, r1);
				} else if (c == CollectionTools.SetCompare.SUPERSET) {
					graph.addEdge(r1, r2);
				} else {
					// Any other comparison result adds both containers as nodes without an edge.
					graph.addNode(r1);
					graph.addNode(r2);
				}
			}
		}
		return graph;
	}
}
