/*
 * Checks how NameTools detects duplicate names, renames duplicates by appending counters, and
 * shortens split names to the fewest parts that keep them distinct. Each test builds a NameTools
 * over a list and, for shortening, sets a StringSplitter first. It then calls makeUnique,
 * getUniqueName, checkUnique or makeShort and compares the result with the expected list or
 * exception.
 */
package org.zalsario.brownies.core.strings;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.List;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.strings.StringSplitter.SeparatorMode;

/** Job C26: unique and short names with NameTools. */
public class NameToolsTest {

	@Test
	public void uniqueAndShortNames() {
		NameTools nt = new NameTools(List.of("a", "b", "a", "a"));
		assertFalse(nt.isUnique());
		// The first "a" keeps its name, and the later copies get counters 2 and 3 in the order
		// they appear.
		assertEquals(nt.makeUnique(), List.of("a", "b", "a2", "a3"));
		// "b" is already in the list, so it gets a counter, while the unused "c" comes back
		// unchanged.
		assertEquals(nt.getUniqueName("b"), "b2");
		assertEquals(nt.getUniqueName("c"), "c");

		NameTools classes = new NameTools(List.of("org.x.Foo", "org.y.Foo", "org.x.Bar"))
				.setSplitter(new StringSplitter("\\.", SeparatorMode.ADD_LEFT));
		// Names grow from the right here: both "Foo" names clash and take one more part, while
		// "Bar" is alone and stays one part.
		assertEquals(classes.makeShort(), List.of("x.Foo", "y.Foo", "Bar"));
	}

	@Test
	public void newNamesSkipTakenOnes() {
		NameTools nt = new NameTools(List.of("a", "a", "a2", "a"));
		// The second "a" cannot become "a2" because the list already has that name, so it gets
		// "a3" and the last "a" gets "a4".
		assertEquals(nt.makeUnique(), List.of("a", "a3", "a2", "a4"));
		// Names made unique are taken too; getUniqueName does not record its result
		assertEquals(nt.getUniqueName("a"), "a5");
		assertEquals(nt.getUniqueName("a"), "a5");
		assertTrue(new NameTools(List.of("a", "b")).isUnique());
	}

	@Test
	public void checkUniqueNamesDuplicates() {
		new NameTools(List.of("x", "y")).checkUnique();
		Exception e = expectThrows(IllegalArgumentException.class, () -> new NameTools(List.of("x", "y", "y")).checkUnique());
		assertTrue(e.getMessage().contains("y"), e.getMessage());
	}

	@Test
	public void shortNamesFromLeadingParts() {
		// The prefix "get" clashes between the first two names, so both grow to full length, while
		// "set" is alone and stays one part.
		NameTools nt = new NameTools(List.of("get_name", "get_id", "set_name")).setSplitter(new StringSplitter("_", SeparatorMode.ADD_RIGHT));
		// Only the clashing names grow
		assertEquals(nt.makeShort(), List.of("get_name", "get_id", "set"));
		// A name with fewer parts keeps its full form while the others grow
		nt = new NameTools(List.of("a_b", "a")).setSplitter(new StringSplitter("_", SeparatorMode.ADD_RIGHT));
		assertEquals(nt.makeShort(), List.of("a_b", "a"));
	}

	@Test
	public void shortNamesNeedSplitterAndUniqueNames() {
		// makeShort needs a splitter, rejects REMOVE mode and rejects input that already holds
		// duplicates.
		expectThrows(IllegalArgumentException.class, () -> new NameTools(List.of("a")).makeShort());
		expectThrows(IllegalArgumentException.class,
				() -> new NameTools(List.of("a.b")).setSplitter(new StringSplitter("\\.", SeparatorMode.REMOVE)).makeShort());
		expectThrows(IllegalArgumentException.class,
				() -> new NameTools(List.of("a.b", "a.b")).setSplitter(new StringSplitter("\\.", SeparatorMode.ADD_LEFT)).makeShort());
	}
}
