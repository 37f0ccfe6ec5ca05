package org.zalsario.brownies.core.print;

import static org.testng.Assert.assertEquals;

import java.util.List;

import org.testng.annotations.Test;

public class PrintToolsTest {

	static class Node {
		static final String IGNORED = "static";
		String name;
		Node parent;
		int[] values = { 1, 2 };

		Node(String name, Node parent) {
			this.name = name;
			this.parent = parent;
		}

		@Override
		public String toString() {
			return PrintTools.printToString(this);
		}
	}

	static class Point {
		int x = 1;
	}

	static class Point3 extends Point {
		int z = 3;
	}

	@Test
	public void printFields() {
		Node root = new Node("root", null);
		Node child = new Node("child", root);
		assertEquals(child.toString(), "Node[name=child, parent=Node[name=root, parent=null, values=[1, 2]], values=[1, 2]]");
		// A cycle prints a reference instead of recursing
		root.parent = child;
		String str = root.toString();
		assertEquals(str.replaceAll("@[0-9a-f]+", "@"), "Node[name=root, parent=Node[name=child, parent=Node@, values=[1, 2]], values=[1, 2]]");
		assertEquals(PrintTools.printToString(new Point3()), "Point3[z=3, x=1]");
		assertEquals(PrintTools.printToString(null), "null");
	}

	@Test
	public void printValues() {
		// Own toString is used, else the fields
		assertEquals(PrintTools.print("s"), "s");
		assertEquals(PrintTools.print(List.of(new Point(), 2)), "[Point[x=1], 2]");
		assertEquals(PrintTools.toString(null, "-"), "-");
		assertEquals(PrintTools.toString(new long[] { 3 }), "[3]");

		PrintConfiguration cfg = new PrintConfiguration();
		cfg.getUsePrintFunction().add(o -> o instanceof Point, o -> "P" + ((Point) o).x);
		assertEquals(PrintTools.printToString(List.of(new Point(), "a"), cfg), "[P1, a]");
	}

	@Test
	public void records() {
		StringRecordPrinter buf = new StringRecordPrinter();
		buf.beginRecord("Class", "name", "A");
		buf.add("module", null);
		buf.beginRecord("Method", "name", "m");
		buf.end();
		buf.add("size", 2);
		buf.end();
		assertEquals(buf.toString(), "Class name=A\n    module=null\n    Method name=m\n    size=2\n");
	}

}
