package org.zalsario.brownies.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import org.testng.annotations.Test;

public class ObjectHelperTest {

	static class Item {
		String name;
		Object value;

		Item(String name, Object value) {
			this.name = name;
			this.value = value;
		}

		String getName() {
			return name;
		}

		Object getValue() {
			return value;
		}
	}

	static class SubItem extends Item {
		SubItem(String name, Object value) {
			super(name, value);
		}
	}

	@Test
	public void equalsHashCodeCompare() {
		Item a = new Item("a", new int[] { 1 });
		Item a2 = new Item("a", new int[] { 1 });
		assertTrue(ObjectHelper.implEquals(a, a2, Item::getName, Item::getValue));
		assertEquals(ObjectHelper.implHashCode(a, Item::getName, Item::getValue), ObjectHelper.implHashCode(a2, Item::getName, Item::getValue));
		assertFalse(ObjectHelper.implEquals(a, new Item("a", new int[] { 2 }), Item::getName, Item::getValue));
		assertFalse(ObjectHelper.implEquals(a, new SubItem("a", new int[] { 1 }), Item::getName));
		assertFalse(ObjectHelper.implEquals(a, null, Item::getName));
		// Without getters only the same object is equal
		assertFalse(ObjectHelper.implEquals(a, a2));
		assertTrue(ObjectHelper.implEquals(a, a));

		// Null first, then by value; not comparable values by their string
		assertTrue(ObjectHelper.implCompare(new Item("a", null), new Item("a", 1), Item::getName, Item::getValue) < 0);
		assertTrue(ObjectHelper.implCompare(new Item("b", 1), new Item("a", 2), Item::getName, Item::getValue) > 0);
		assertTrue(ObjectHelper.implCompare(new Item("a", 10), new Item("a", 9), Item::getValue) > 0);
		assertTrue(ObjectHelper.implCompare(new Item("a", 10), new Item("a", "9"), Item::getValue) < 0);
		assertEquals(ObjectHelper.implCompare(a, a2, Item::getName), 0);
	}

	@Test
	public void objectTools() {
		assertTrue(ObjectTools.equals(new String[] { "x" }, new String[] { "x" }));
		assertTrue(ObjectTools.equals(null, null));
		assertFalse(ObjectTools.equals(null, "x"));
		assertEquals(ObjectTools.hashCode(new int[] { 1 }, "a"), ObjectTools.hashCode(new int[] { 1 }, "a"));
		Item a = new Item("a", 1);
		Item b = new Item("a", 1);
		assertTrue(ObjectTools.equalsObjects(a, b, a.name, b.name, a.value, b.value));
		assertFalse(ObjectTools.equalsObjects(a, new SubItem("a", 1), a.name, "a"));
		assertFalse(ObjectTools.equalsObjects(a, b, 1, 2));
		assertTrue(ObjectTools.isOneOf("b", "a", "b"));
		assertFalse(ObjectTools.isOneOf(null, "a"));
		assertTrue(ObjectTools.isInstanceOrNull(null, String.class));
		assertFalse(ObjectTools.isInstanceOrNull(1, String.class));
		assertEquals(ObjectTools.getClass(null), null);
		assertEquals(ObjectTools.toString(null), "null");
		assertEquals(ObjectTools.toString(new int[][] { { 1 }, { 2, 3 } }), "[[1], [2, 3]]");
	}

}
