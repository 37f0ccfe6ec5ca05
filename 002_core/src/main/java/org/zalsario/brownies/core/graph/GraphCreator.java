package org.zalsario.brownies.core.graph;

import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.function.Operators;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.objects.Pair;
import org.slf4j.Logger;

/**
 * This class creates a <code>Graph</code> instance from an arbitrary collection
 * of objects.
 * 
 */
public class GraphCreator {
	static final Logger LOG = LogbackTools.getLogger();

	/**
	 * If true, edges from a node to itself are ignored.
	 */
	boolean ignoreSelf = true;
	/**
	 * Transformer to be applied to source node.
	 */
	UnaryOperator<String> srcTransformer = Operators.identity();
	/**
	 * Transformer to be applied to target node.
	 */
	UnaryOperator<String> tgtTransformer = Operators.identity();
	/**
	 * Transformer to be applied to edge. If this transformer returns null, the
	 * edge does not appear in the resulting graph.
	 */
	UnaryOperator<Pair<String>> edgeTransformer = Operators.identity();

	/**
	 * Consumer for adding an edge to a graph, by default {@link #addEdge(Graph, Pair)}.
	 */
	BiConsumer<Graph<String>, Pair<String>> addEdge = this::addEdge;

	/**
	 * Create graph.
	 * 
	 * @param coll
	 *            objects
	 * @param fnc
	 *            function extracting an edge from an object (may return null)
	 * @return created graph
	 */
	@SuppressWarnings("null")
	public <T> Graph<String> createGraph(Collection<T> coll, Function<T, Pair<String>> fnc) {
		Graph<String> graph = new Graph<>();

		// Create edges
		for (T elem : coll) {
			// Get edge
			Pair<String> pair = fnc.apply(elem); // may be null
			// Elements that produce no edge are skipped and do not add nodes.
			if (pair == null) {
				continue;
			}
			String nameFrom = pair.getItem0();
			String nameTo = pair.getItem1();

			// Apply transformers
			LOG.debug("Input: {} -> {}", nameFrom, nameTo);
			String nodeFrom = nameFrom;
			// A null transformer means the name is used unchanged. A transformer returning null
			// drops the edge.
			if (getSourceTransformer() != null) {
				nodeFrom = getSourceTransformer().apply(nameFrom);
			}
			if (nodeFrom == null) {
				continue;
			}
			String nodeTo = nameTo;
			if (getTargetTransformer() != null) {
				nodeTo = getTargetTransformer().apply(nameTo);
			}
			if (nodeTo == null) {
				continue;
			}

			// The self-edge check runs after the node transformers, so names that map to the same
			// node are dropped. For example, "a.b" and "a.c" both mapped to "a" give no edge. An
			// edge produced by the edge transformer is not checked again.
			if (this.ignoreSelf) {
				if (ObjectTools.equals(nodeFrom, nodeTo)) {
					continue;
				}
			}

			Pair<String> edge = new Pair<>(nodeFrom, nodeTo);
			if (getEdgeTransformer() != null) {
				edge = getEdgeTransformer().apply(edge);
				// The edge transformer may drop an edge by returning null or a pair with a null
				// end.
				if (edge == null || edge.getItem0() == null || edge.getItem1() == null) {
					continue;
				}
				nodeFrom = edge.getItem0();
				nodeTo = edge.getItem1();
			}

			// This calls the overridable method, so subclasses can change how edges enter the
			// graph.
			addEdge(graph, edge);
		}

		return graph;
	}

	/**
	 * Protected hook that logs the final edge and adds it. Both ends are non-null when createGraph
	 * calls it.
	 */
	protected void addEdge(Graph<String> graph, Pair<String> edge) {
		LOG.debug("Output: {} -> {}", edge.getItem0(), edge.getItem1());
		graph.addEdge(edge.getItem0(), edge.getItem1());
	}

	// -------------------------------------------------------------------------
	// Getter/setter
	// -------------------------------------------------------------------------

	public UnaryOperator<String> getSourceTransformer() {
		return this.srcTransformer;
	}

	public GraphCreator setSourceTransformer(UnaryOperator<String> srcTransformer) {
		this.srcTransformer = srcTransformer;
		return this;
	}

	public UnaryOperator<String> getTargetTransformer() {
		return this.tgtTransformer;
	}

	public GraphCreator setTargetTransformer(UnaryOperator<String> tgtTransformer) {
		this.tgtTransformer = tgtTransformer;
		return this;
	}

	public UnaryOperator<Pair<String>> getEdgeTransformer() {
		return this.edgeTransformer;
	}

	public GraphCreator setEdgeTransformer(UnaryOperator<Pair<String>> edgeTransformer) {
		this.edgeTransformer = edgeTransformer;
		return this;
	}
}
