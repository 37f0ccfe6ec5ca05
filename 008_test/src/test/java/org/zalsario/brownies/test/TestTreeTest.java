package org.zalsario.brownies.test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.collections.MapTree;
import org.zalsario.brownies.core.collections.Tree;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.test.TestTree.TestTreeCreator;

public class TestTreeTest {

	/** T3: a tree of depth 3 with 2 directories and 1 file a level; the values take the last level. */
	@Test
	public void testCreateTree() {
		Tree<FilePath> tree = new TestTreeCreator().createTree(3, 2, 1);
		assertEquals(tree.getMaxDepth(), 3);
		assertEquals(tree.getValue(), FilePath.of("/"));
		assertEquals(tree.getChildValues().toString(), "[/node-01-01, /node-01-02, /value-000001.dat]");
		Tree<FilePath> node = tree.getFirstChild();
		assertEquals(node.getChildValues().toString(), "[/node-01-01/value-000001.dat]");
		assertTrue(node.getFirstChild().getChildren().isEmpty());
	}

	/** A map tree keys each node and value by its name. */
	@Test
	public void testCreateMapTree() {
		MapTree<String, FilePath> tree = new TestTreeCreator().createMapTree(3, 1, 2);
		assertEquals(tree.getMaxDepth(), 3);
		MapTree<String, FilePath> node = tree.getFirstChild();
		assertEquals(node.getKey(), "node-01-01");
		assertEquals(node.getValue(), FilePath.of("/node-01-01"));
		assertEquals(node.getChildren().get(1).getKey(), "value-000002.dat");
		assertEquals(node.getChildren().get(1).getValue(), FilePath.of("/node-01-01/value-000002.dat"));
	}

	/** Depth 0 gives a node without value, depth 1 the root alone, depth 2 the root with its values. */
	@Test
	public void testSmallDepths() {
		TestTreeCreator creator = new TestTreeCreator();
		Tree<FilePath> t0 = creator.createTree(0, 2, 2);
		assertNull(t0.getValue());
		assertTrue(t0.getChildren().isEmpty());
		assertTrue(creator.createTree(1, 2, 2).getChildren().isEmpty());
		assertEquals(creator.createMapTree(2, 2, 2).getChildValues().toString(), "[/value-000001.dat, /value-000002.dat]");
	}
}
