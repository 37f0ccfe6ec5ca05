/*
 * Builds small directory-like trees of FilePath values and logs them, once as a plain Tree and
 * once as a MapTree keyed by file name. TestTreeCreator keeps a mode flag that its two public
 * entry points set first; doCreateTree then recurses through doCreateNode, and the create and add
 * helpers read the flag to choose the node type and how values are stored. Because the flag is
 * instance state, calls on one creator must not interleave.
 */
package org.zalsario.brownies.test;

import org.zalsario.brownies.core.collections.MapTree;
import org.zalsario.brownies.core.collections.Tree;
import org.zalsario.brownies.core.collections.TreeImpl;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.slf4j.Logger;

public class TestTree {

    /** Logger */
    @SuppressWarnings("hiding")
    static final Logger LOG = LogbackTools.getConsoleLogger();

    public static void main(String[] args) {
        new TestTree().run();
    }

    void run() {
        // Each level serves as depth, directory count and file count at once. Level 0 gives an
        // empty node, and level 1 gives a bare root "/". Level 2 gives a root holding
        // value-000001.dat and value-000002.dat, because child nodes only appear from a depth of 3
        // on.
        createTree(0);
        createTree(1);
        createTree(2);
    }

    void createTree(int level) {
        TestTreeCreator creator = new TestTreeCreator();
        Tree<FilePath> tree = creator.createTree(level, level, level);
        LOG.info("Tree:\n{}", tree);

        MapTree<String, FilePath> mapTree = creator.createMapTree(level, level, level);
        LOG.info("MapTree:\n{}\n", mapTree);
    }

    public static class TestTreeCreator {
        /**
         * Selects both the node class that the helpers create and the way addValue stores values;
         * it is set by createTree or createMapTree before any node is built.
         */
        boolean createMapTree;

        /**
         * Create tree for testing.
         * 
         * @param maxDepth max depth
         * @param numDirs number of directories for each level
         * @param numFiles number of files for each directory
         * @return Tree
         */
        public Tree<FilePath> createTree(int maxDepth, int numDirs, int numFiles) {
            createMapTree = false;
            // The cast holds because, with the flag false, every node comes from the Tree branches
            // of the helpers.
            return (Tree<FilePath>) doCreateTree(maxDepth, numDirs, numFiles);
        }

        /**
         * Create map tree for testing.
         * 
         * @param maxDepth max depth
         * @param numDirs number of directories for each level
         * @param numFiles number of files for each directory
         * @return MapTree
         */
        public MapTree<String, FilePath> createMapTree(int maxDepth, int numDirs, int numFiles) {
            createMapTree = true;
            return (MapTree<String, FilePath>) doCreateTree(maxDepth, numDirs, numFiles);
        }

        /**
         * A maxDepth of 0 yields a node without a root path. The assert, active only when
         * assertions are enabled, expects the built tree to report exactly maxDepth, with values
         * counted as the last level.
         */
        public TreeImpl doCreateTree(int maxDepth, int numDirs, int numFiles) {
            TreeImpl tree;

            if (maxDepth == 0) {
                tree = createEmptyNode();
            } else {
                FilePath path = FilePath.of("/");
                tree = doCreateNode(path, 1, maxDepth, numDirs, numFiles);
            }

            assert tree.getMaxDepth() == maxDepth;
            return tree;
        }

        /**
         * A node below maxDepth - 1 gets numNodes children named node-DD-II (depth and index, two
         * digits each), and any node below maxDepth gets numValues values. With maxDepth 3 and
         * numNodes 2, the root at depth 1 gets node-01-01 and node-01-02, and each of those, at
         * depth 2, gets only values.
         */
        TreeImpl doCreateNode(FilePath path, int depth, int maxDepth, int numNodes, int numValues) {
            TreeImpl tree = createNode(path);
            if (depth < maxDepth) {
                if (depth < maxDepth - 1) {
                    for (int i = 1; i <= numNodes; i++) {
                        String file = String.format("node-%02d-%02d", depth, i);
                        TreeImpl node = doCreateNode(path.get(file), depth + 1, maxDepth, numNodes, numValues);
                        addNode(tree, node);
                    }
                }
                addValues(tree, numValues);
            }
            return tree;
        }

        void addValues(TreeImpl tree, int numValues) {
            // The node's own value is the path it was created with, so values land under it, e.g.
            // /value-000001.dat for the root.
            FilePath path = (FilePath) tree.getValue();
            for (int i = 1; i <= numValues; i++) {
                String file = String.format("value-%06d.dat", i);
                FilePath p = createValue(path.get(file));
                addValue(tree, p);
            }
        }

        //-----

        TreeImpl createEmptyNode() {
            if (createMapTree) {
                return new MapTree<String, FilePath>();
            }
            return new Tree<FilePath>();
        }

        TreeImpl createNode(FilePath path) {
            if (createMapTree) {
                // The MapTree key of a node is the last name of its path.
                return new MapTree<String, FilePath>(path.getName(), path);
            }
            return new Tree<FilePath>(path);
        }

        void addNode(TreeImpl tree, TreeImpl node) {
            tree.addNode(node);
        }

        void addValue(TreeImpl tree, FilePath value) {
            // In a MapTree each value is keyed by its file name, such as value-000001.dat.
            if (createMapTree) {
                ((MapTree<String, FilePath>) tree).addValue(value.getName(), value);
            } else {
                ((Tree<FilePath>) tree).addValue(value);
            }
        }

        @SuppressWarnings("unused")
        FilePath createValue(FilePath path) {
            // The value is the computed path itself, unchanged.
            return path;
        }
    }
}
