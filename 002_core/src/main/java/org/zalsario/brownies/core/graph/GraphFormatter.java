/*
 * Formats a graph as text: one "start -> end" line per edge plus one line per node from
 * getIslands, sorted and joined by StringPrinter.
 */
package org.zalsario.brownies.core.graph;

import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.print.PrintTools;
import org.zalsario.brownies.core.strings.StringPrinter;

/**
 * This class formats a <code>Graph</code> instance to a string.
 * 
 */
public class GraphFormatter {
	/**
	 * Format graph.
	 */
	public String format(Graph<?> graph) {
		IList<String> strs = graph.edgeList.map(e -> formatEdge(e));
		strs.addAll(graph.getIslands().map(n -> formatNode(n)));
		// A null comparator sorts by natural String order, so the output does not depend on the
		// order in which edges were added.
		strs.sort(null);
		return StringPrinter.formatLines(strs);
	}

	<T> String formatEdge(Graph.Edge<T> edge) {
		return formatNode(edge.getStart()) + " -> " + formatNode(edge.getEnd());
	}

	<T> String formatNode(T node) {
		return PrintTools.toString(node);
	}
}
