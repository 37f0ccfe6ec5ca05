/*
 * Exercises SetList, a list that is also a Set. Plain add returns false on a duplicate and changes
 * nothing. addAll skips duplicates, including repeats inside its own argument. Positional add
 * throws DuplicateKeyException instead. Insertion order is kept, and a removed element can be
 * added again at the end.
 */
package org.zalsario.brownies.core.collections;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.exceptions.DuplicateKeyException;

/** Job C12: SetList, a list which rejects duplicates. */
public class SetListTest {

	@Test
	public void addRejectsDuplicates() {
		SetList<String> list = new SetList<>();
		assertTrue(list.add("b"));
		assertTrue(list.add("a"));
		// The refused "b" keeps its first position, so index 0 still holds "b".
		assertFalse(list.add("b"));
		assertEquals(list.size(), 2);
		assertEquals(list.get(0), "b");

		Set<String> set = list;
		assertTrue(set.contains("a"));
		assertEquals(list.stream().collect(Collectors.toList()), List.of("b", "a"));
	}

	@Test
	public void addAllSkipsDuplicatesButInsertAtIndexThrows() {
		SetList<String> list = new SetList<>();
		list.add("a");
		// Returns true because one "c" was added, while the existing "a" and the second "c" are
		// dropped.
		assertTrue(list.addAll(List.of("a", "c", "c")));
		assertEquals(list, List.of("a", "c"));
		// The size check after this shows that the throwing insert left the list unchanged.
		expectThrows(DuplicateKeyException.class, () -> list.add(0, "c"));
		assertEquals(list.size(), 2);
		list.remove("a");
		assertTrue(list.add("a"));
		assertEquals(list, List.of("c", "a"));
	}
}
