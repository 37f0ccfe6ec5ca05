package org.zalsario.brownies.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.expectThrows;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.FuncTools.MapMode;

public class FuncToolsTest {

	@Test
	public void mapKeyValuePairs() {
		// Keys and values follow as pairs; a trailing value is the default
		assertEquals(FuncTools.map('+', MapMode.ERROR, ' ', "const", new Object[] { '-', "del", '+', "add" }), "add");
		assertEquals(FuncTools.map(' ', MapMode.ERROR, ' ', "const", new Object[] { '-', "del" }), "const");
		double d = FuncTools.map("x", MapMode.DEFAULT, "a", 0.0, "b", 0.5, 1.0);
		assertEquals(d, 1.0);
		assertNull(FuncTools.map("x", MapMode.DEFAULT, "a", 0.0, "b", 0.5));
		assertNull(FuncTools.map("x", MapMode.NULL, "a", 0.0, "x"));
		expectThrows(IllegalArgumentException.class, () -> FuncTools.map('*', MapMode.ERROR, ' ', "const", new Object[] { '-', "del" }));
	}

	@Test
	public void mapArrays() {
		String[] names = { "int", "long" };
		String[] sigs = { "I", "J" };
		assertEquals(FuncTools.map("J", MapMode.ERROR, sigs, names), "long");
		assertNull(FuncTools.map("V", MapMode.NULL, sigs, names));
		expectThrows(IllegalArgumentException.class, () -> FuncTools.map("V", MapMode.ERROR, sigs, names));
	}

	@Test
	public void smallTools() {
		assertEquals(FuncTools.nvl(null, "d"), "d");
		assertEquals(FuncTools.nvl("v", "d"), "v");
		assertEquals(FuncTools.castIf("s", CharSequence.class), "s");
		assertNull(FuncTools.castIf(1, String.class));
		assertNull(FuncTools.get((String) null, String::length));
		assertEquals(FuncTools.get("abc", String::length), Integer.valueOf(3));
		Integer a = 1000;
		Integer b = 1000;
		// The first value wins on equality
		assertSame(FuncTools.min(a, b), a);
		assertSame(FuncTools.max(a, b), a);
		assertEquals(FuncTools.min(2, 1), Integer.valueOf(1));
		assertEquals(FuncTools.max(2, 1), Integer.valueOf(2));
		StringBuilder buf = new StringBuilder();
		assertNull(FuncTools.toFunction(buf::append).apply("x"));
		assertNull(FuncTools.<StringBuilder, String> toBiFunction(StringBuilder::append).apply(buf, "y"));
		assertEquals(buf.toString(), "xy");
	}

}
