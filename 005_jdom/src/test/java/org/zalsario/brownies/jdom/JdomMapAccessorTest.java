/*
 * Runs one set, overwrite and remove sequence through every JdomMapAccessor mode and compares the
 * resulting XML, then covers an entry without value and wrong constructor arguments. Entry modes
 * take the entry element name and key attribute name, and ENTRY_ELEM_WITH_ATTR also a value
 * attribute name.
 */
package org.zalsario.brownies.jdom;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import org.jdom2.Element;
import org.testng.annotations.Test;
import org.zalsario.brownies.jdom.JdomMapAccessor.Mode;

public class JdomMapAccessorTest {

	/** Sets a, b, changes a, removes b and a missing key, then checks contents and XML */
	static void check(JdomMapAccessor acc, String xml) {
		Element elem = new Element("map");
		acc.attach(elem);
		assertFalse(acc.contains("a"));
		assertNull(acc.get("a"));
		acc.set("a", "1");
		acc.set("b", "2");
		acc.set("a", "3");
		assertTrue(acc.contains("b"));
		assertEquals(acc.get("a"), "3");
		assertEquals(acc.get("b"), "2");
		acc.remove("b");
		// Removing a key that was never set must not fail.
		acc.remove("c");
		assertFalse(acc.contains("b"));
		assertTrue(acc.contains("a"));
		assertEquals(JdomTools.print(elem), xml);
	}

	@Test
	public void allModes() {
		// Only a=3 remains, since b was removed and the second set of a replaced the first.
		check(new JdomMapAccessor(Mode.NAMED_ATTR), "<map a=\"3\" />");
		check(new JdomMapAccessor(Mode.NAMED_ELEM_WITH_TEXT), "<map><a>3</a></map>");
		check(new JdomMapAccessor(Mode.ENTRY_ELEM_WITH_TEXT, "entry", "key"), "<map><entry key=\"a\">3</entry></map>");
		check(new JdomMapAccessor(Mode.ENTRY_ELEM_WITH_ATTR, "entry", "key", "value"),
				"<map><entry key=\"a\" value=\"3\" /></map>");
	}

	@Test
	public void entryWithoutValueIsNotContained() {
		Element elem = new Element("map");
		// The entry has its key attribute but no value attribute.
		elem.addContent(new Element("entry").setAttribute("key", "a"));
		// attach returns the accessor itself, which allows the chained call.
		JdomMapAccessor acc = new JdomMapAccessor(Mode.ENTRY_ELEM_WITH_ATTR, "entry", "key", "value").attach(elem);
		assertNull(acc.get("a"));
		assertFalse(acc.contains("a"));
	}

	@Test
	public void wrongUse() {
		// An entry mode without names, a named mode with names, and a text mode with a value
		// attribute name are each rejected.
		expectThrows(IllegalArgumentException.class, () -> new JdomMapAccessor(Mode.ENTRY_ELEM_WITH_TEXT));
		expectThrows(IllegalArgumentException.class, () -> new JdomMapAccessor(Mode.NAMED_ATTR, "entry", "key"));
		expectThrows(IllegalArgumentException.class, () -> new JdomMapAccessor(Mode.ENTRY_ELEM_WITH_TEXT, "entry", "key", "value"));
		// Reading before any element is attached also throws IllegalArgumentException.
		expectThrows(IllegalArgumentException.class, () -> new JdomMapAccessor(Mode.NAMED_ATTR).get("a"));
	}

}
