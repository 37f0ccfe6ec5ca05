/*
 * Exercises a directed graph type and its helpers: building graphs from item lists with
 * transformers, formatting them as text, reversing, reducing cycles, merging and combining nodes,
 * set operations and building trees from a start node. Most tests build a small graph with the
 * local graph helper, apply one tool and compare the GraphFormatter output. That output gives one
 * edge per line as "a -> b", and a node without edges on a line of its own. makeReverse,
 * removeSelfReferences, removeShorterPaths, mergeNode and makeBidi change the given graph.
 * transformGraph returns a new graph and leaves its source unchanged.
 */
package org.zalsario.brownies.core.graph;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.collections.Tree;
import org.zalsario.brownies.core.graph.GraphTools.DuplicateMode;
import org.zalsario.brownies.core.objects.Pair;

/** Job C22: create, format and transform graphs, build trees from them. */
public class GraphToolsTest {

	/**
	 * One formatter is shared by all tests; they use it only to render graphs for comparison.
	 */
	static final GraphFormatter FORMATTER = new GraphFormatter();

	/** Graph with edges given as "a>b" strings, a string without ">" is a node. */
	static Graph<String> graph(String... edges) {
		Graph<String> g = new Graph<>();
		for (String e : edges) {
			// "a>b" splits into two parts and adds an edge, while "none" has no '>' and stays one
			// part, adding a lone node.
			String[] s = e.split(">");
			if (s.length == 1) {
				g.addNode(s[0]);
			} else {
				g.addEdge(s[0], s[1]);
			}
		}
		return g;
	}

	static String lines(String... lines) {
		// Joins without a trailing newline, so tree expectations end with an empty element to
		// supply the newline each tree line ends with.
		return String.join("\n", lines);
	}

	@Test
	public void createFormatAndTransform() {
		// Package dependencies: classes are mapped to their package, edges inside a package vanish
		List<String> deps = List.of("app.Main>util.Strings", "util.Strings>util.Chars", "app.Main>io.Files", "io.Files>util.Chars", "none");
		// Both transformers cut a class name at its first dot, so "app.Main>util.Strings" becomes
		// app -> util. The function returns null for "none", which contributes nothing.
		Graph<String> g = new GraphCreator()
			.setSourceTransformer(s -> s.substring(0, s.indexOf('.')))
			.setTargetTransformer(s -> s.substring(0, s.indexOf('.')))
			.createGraph(deps, d -> d.contains(">") ? Pair.of(d.split(">")[0], d.split(">")[1]) : null);
		assertEquals(FORMATTER.format(g), lines("app -> io", "app -> util", "io -> util"));

		// A start node has no incoming edge and an end node no outgoing edge; here app and util.
		assertEquals(GraphTools.getStartNodes(g), Set.of("app"));
		assertEquals(GraphTools.getEndNodes(g), Set.of("util"));

		GraphTools.makeReverse(g);
		// The added node has no edges, so after the reversal it counts as a start node beside
		// util.
		g.addNode("cli");
		assertEquals(FORMATTER.format(g), lines("cli", "io -> app", "util -> app", "util -> io"));
		assertEquals(GraphTools.getStartNodes(g), Set.of("util", "cli"));

		Tree<String> tree = GraphTools.createDescendantTree(g, "util", DuplicateMode.TREE);
		// TREE copies a subtree each time its node is reached, so app appears under util and again
		// under io. Each level indents two spaces.
		assertEquals(tree.toString(), lines("util", "  app", "  io", "    app", ""));
	}

	@Test
	public void creatorDropsEdges() {
		List<String> deps = List.of("a>a", "a>x", "b>c", "c>d");
		// A null target drops "a>x" and a null edge drops "c>d". The expected output also shows
		// the self edge "a>a" gone.
		Graph<String> g = new GraphCreator()
			.setTargetTransformer(s -> s.equals("x") ? null : s)
			.setEdgeTransformer(p -> p.getItem0().equals("c") ? null : p)
			.createGraph(deps, d -> Pair.of(d.split(">")[0], d.split(">")[1]));
		assertEquals(FORMATTER.format(g), "b -> c");
	}

	@Test
	public void descendantTreeDuplicateModes() {
		// Diamond: d is reached twice, without a cycle
		Graph<String> g = graph("a>b", "a>c", "b>d", "c>d", "d>e");
		// TREE repeats d with its child e under both b and c, NODE repeats d but without children,
		// NONE leaves the second d out, and FAIL throws on the repeat.
		assertEquals(GraphTools.createDescendantTree(g, "a", DuplicateMode.TREE).toString(),
			lines("a", "  b", "    d", "      e", "  c", "    d", "      e", ""));
		assertEquals(GraphTools.createDescendantTree(g, "a", DuplicateMode.NODE).toString(),
			lines("a", "  b", "    d", "      e", "  c", "    d", ""));
		assertEquals(GraphTools.createDescendantTree(g, "a", DuplicateMode.NONE).toString(),
			lines("a", "  b", "    d", "      e", "  c", ""));
		expectThrows(IllegalArgumentException.class, () -> GraphTools.createDescendantTree(g, "a", DuplicateMode.FAIL));
		// The ancestor tree follows incoming edges, so a shows up under both parents of d.
		assertEquals(GraphTools.createAncestorTree(g, "d", DuplicateMode.TREE).toString(),
			lines("d", "  b", "    a", "  c", "    a", ""));

		// Cycle b -> c -> b
		Graph<String> cyc = graph("a>b", "b>c", "c>b");
		expectThrows(IllegalArgumentException.class, () -> GraphTools.createDescendantTree(cyc, "a", DuplicateMode.TREE));
		// TREE_OR_NODE lists the revisited b as a leaf, which ends the loop that makes TREE throw.
		assertEquals(GraphTools.createDescendantTree(cyc, "a", DuplicateMode.TREE_OR_NODE).toString(),
			lines("a", "  b", "    c", "      b", ""));
		// A null start node is rejected.
		expectThrows(IllegalArgumentException.class, () -> GraphTools.createDescendantTree(cyc, null, DuplicateMode.TREE));
	}

	@Test
	public void reduceCyclesCombinesCycleNodes() {
		Graph<String> g = graph("a>b", "b>c", "c>a", "c>d", "d>e", "e>e", "x");
		// The two cycles are a -> b -> c -> a and the self loop on e.
		assertEquals(g.getNumCycles(), 2);
		assertEquals(FORMATTER.format(g.getCycle(0)), lines("a -> b", "b -> c", "c -> a"));

		Graph<IList<String>> r = GraphTools.reduceCycles(g);
		// Each cycle becomes one list node and every other node a single-element list. The self
		// loop on e does not show in the reduced graph.
		assertEquals(FORMATTER.format(r), lines("[a, b, c] -> [d]", "[d] -> [e]", "[x]"));
	}

	@Test
	public void removeShorterPathsAndSelfReferences() {
		Graph<String> g = graph("a>b", "b>c", "a>c", "c>d", "a>d", "d>d");
		GraphTools.removeSelfReferences(g);
		GraphTools.removeShorterPaths(g);
		// removeShorterPaths drops a -> c and a -> d because longer paths a -> b -> c and c -> d
		// already connect them; the loop on d went first.
		assertEquals(FORMATTER.format(g), lines("a -> b", "b -> c", "c -> d"));
	}

	@Test
	public void combineAndTransform() {
		// a and b have the same parents and children
		Graph<String> g = graph("a>c", "b>c", "c>d");
		// a and b are grouped because both have no parents and the single child c.
		assertEquals(FORMATTER.format(GraphTools.combineNodes(g)), lines("[a, b] -> [c]", "[c] -> [d]"));
		// x, y and z are linked each to each and share parent and child: one group
		assertEquals(FORMATTER.format(GraphTools.combineConnectedNodes(graph("p>x", "p>y", "p>z", "x>y", "x>z", "y>z", "x>q", "y>q", "z>q"))),
			lines("[p] -> [x, y, z]", "[x, y, z] -> [q]"));

		// The function sends both a and b to "A", so they become one node and their two edges to c
		// collapse into A -> C.
		Graph<String> t = GraphTools.transformGraph(g, s -> s.equals("b") ? "A" : s.toUpperCase());
		assertEquals(FORMATTER.format(t), lines("A -> C", "C -> D"));
		assertEquals(FORMATTER.format(g), lines("a -> c", "b -> c", "c -> d"), "source graph unchanged");

		// Nodes become char codes, 'a' being 97 and 'c' 99.
		Graph<Integer> c = GraphTools.convert(g, s -> (int) s.charAt(0));
		assertEquals(c.getEdge(97, 99).getStart(), Integer.valueOf(97));

		Graph<List<String>> byLetter = GraphTools.combineTransformedNodes(graph("a1>a2", "a2>b1", "b2"), s -> s.substring(0, 1));
		// Grouped by first letter, the edge a1 -> a2 inside group a turns into a self edge on [a1,
		// a2], and the lone b2 joins b1.
		assertEquals(FORMATTER.format(byLetter), lines("[a1, a2] -> [a1, a2]", "[a1, a2] -> [b1, b2]"));

		GraphTools.mergeNode(g, "b", "a", false);
		// After b is merged into a, b -> c coincides with a -> c, so two edges remain.
		assertEquals(FORMATTER.format(g), lines("a -> c", "c -> d"));
	}

	@Test
	public void setOperations() {
		Graph<String> g1 = graph("a>b", "b>c");
		Graph<String> g2 = graph("b>c", "c>d");
		assertEquals(FORMATTER.format(GraphTools.union(g1, g2)), lines("a -> b", "b -> c", "c -> d"));
		assertEquals(FORMATTER.format(GraphTools.intersect(g1, g2)), lines("b -> c"));
		// minus with false removes the edges of the later graphs, keeping only a -> b.
		assertEquals(FORMATTER.format(GraphTools.minus(false, g1, g2)), lines("a -> b"));
		// With true, node c is removed from g2 along with its edges, leaving b and d as lone
		// nodes.
		assertEquals(FORMATTER.format(GraphTools.minus(true, g2, graph("c"))), lines("b", "d"));
		// With no graphs at all there is no result, so null is returned.
		assertNull(GraphTools.minus(true, List.of()));

		Graph<String> bidi = graph("a>b");
		GraphTools.makeBidi(bidi);
		assertEquals(FORMATTER.format(bidi), lines("a -> b", "b -> a"));
	}

	@Test
	public void createGraphs() {
		Map<String, List<String>> children = Map.of("r", List.of("x", "y"), "x", List.of("z"), "y", List.of(), "z", List.of());
		// The graph is built by asking the child function from the root onward; y and z return
		// empty lists and end the walk.
		assertEquals(FORMATTER.format(GraphTools.createGraph("r", children::get)), lines("r -> x", "r -> y", "x -> z"));

		// Smaller sets are linked to the sets containing them
		List<Set<Integer>> sets = List.of(Set.of(1), Set.of(1, 2), Set.of(3));
		// The only edge is stored with the larger set {1, 2} as start and its subset {1} as end,
		// and {3} stays a lone node.
		Graph<Set<Integer>> g = GraphTools.createGraphFromSets(sets, s -> s);
		assertTrue(g.getEdge(Set.of(1, 2), Set.of(1)) != null);
		assertEquals(g.getEdges().size(), 1);
		assertTrue(g.hasNode(Set.of(3)));
	}

	@Test
	public void graphNavigation() {
		Graph<String> g = graph("a>b", "b>c", "a>c", "c>a", "d>c");
		// Adding an edge that already exists returns false.
		assertFalse(g.addEdge("a", "b"));
		// With false the start node is left out, even though the edge c -> a leads back to it.
		assertEquals(g.getDescendantNodes("a", false), List.of("b", "c"));
		// With true the start node comes first, followed by every node that can reach it.
		assertEquals(g.getAncestorNodes("c", true), List.of("c", "b", "a", "d"));
		// A path stops before repeating a node, so a -> c -> a is not listed.
		assertEquals(g.getDescendantPaths("a", true), GapList.create(List.of("a"), List.of("a", "b"), List.of("a", "b", "c"), List.of("a", "c")));
		assertEquals(g.getShortestPath("d", "b"), List.of("d", "c", "a", "b"));
		// No edge enters d, so nothing reaches it from b and the result is null.
		assertNull(g.getShortestPath("b", "d"));
		// d comes first because no edge enters it.
		assertEquals(g.getSortedNodes(false).get(0), "d");
		// From b the walk reaches c and then a, so every edge among a, b and c is kept, while d
		// and its edge are not.
		assertEquals(FORMATTER.format(g.getDescendantGraph("b")), lines("a -> b", "a -> c", "b -> c", "c -> a"));
		// Three edges end at c: from a, from b and from d.
		assertEquals(g.getEdges().getAllByKey2("c").size(), 3);
	}
}
