/*
 * Tests ListDiff, which pairs elements of a left and a right list and marks each pair EQUAL,
 * CHANGED, DELETED or ADDED. Its options limit output to differences with context, match reordered
 * elements, and bound how far ahead it searches for a match. DiffPair state rules, DiffState
 * merging and Diff.PrintHandler output are checked too.
 */
package org.zalsario.brownies.core.diff;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.List;

import org.testng.annotations.Test;

/** Job C15: diff of two lists. */
public class ListDiffTest {

	@Test
	public void addedDeletedChangedEqual() {
		ListDiff<String> ld = ListDiff.create(List.of("a", "b", "c", "d", "e"), List.of("a", "x", "c", "e", "f"));
		// "d" is left-only and "f" is right-only, while b and x sit at the same place and are
		// paired as CHANGED.
		assertEquals(ld.diffAsPairElem().toString(), "[EQUAL: a-a, CHANGED: b-x, EQUAL: c-c, DELETED: d-null, EQUAL: e-e, ADDED: null-f]");
		assertFalse(ld.isEquals());
		// Indexes are zero-based per side: b is L1, x is R1, d is L3 and f is R4.
		assertEquals(ld.toString(), "Lists not equal: not-equal #L1: b -> #R1: x, left-only #L3: d, right-only #R4: f");
	}

	@Test
	public void diffOnlyWindows() {
		ListDiff<String> ld = ListDiff.create(List.of("a", "b", "c", "d", "e", "g"), List.of("a", "x", "c", "e", "g"));
		// true keeps only non-equal pairs. (0, 1) adds no pair before a difference and one after
		// it, and (1) adds one on each side, so the last equal pair g-g is dropped.
		assertEquals(ld.setDiffOnly(true).diffAsPairElem().toString(), "[CHANGED: b-x, DELETED: d-null]");
		assertEquals(ld.setDiffOnly(0, 1).diffAsPairElem().toString(), "[CHANGED: b-x, EQUAL: c-c, DELETED: d-null, EQUAL: e-e]");
		assertEquals(ld.setDiffOnly(1).diffAsPairElem().toString(), "[EQUAL: a-a, CHANGED: b-x, EQUAL: c-c, DELETED: d-null, EQUAL: e-e]");
		assertEquals(ld.setDiffOnly(false).diffAsPairElem().size(), 6);
	}

	@Test
	public void reorderLookaheadAndEquality() {
		ListDiff<String> ld = ListDiff.create(List.of("a", "b", "c"), List.of("b", "a", "c"));
		// Without reordering, the swapped a and b become two CHANGED pairs. toString still sees
		// that both lists hold the same elements.
		assertEquals(ld.diffAsPairElem().toString(), "[CHANGED: a-b, CHANGED: b-a, EQUAL: c-c]");
		assertEquals(ld.toString(), "Lists contain the same elements, but following elements have different order: a, b");
		// With reordering allowed, each element is matched across positions, and the first pair's
		// item points at index 1 of its list.
		assertEquals(ld.setAllowReorder(true).diffAsPairElemRef().get(0).getItem1().getIndex(), 1);
		assertEquals(ld.diffAsPairElem().toString(), "[EQUAL: a-a, EQUAL: b-b, EQUAL: c-c]");

		// an element is only looked for within lookahead positions
		List<String> l1 = List.of("a", "b", "z");
		List<String> l2 = List.of("x", "y", "a", "b", "w");
		// The default lookahead reaches a and b two places ahead, so x and y become added.
		assertEquals(ListDiff.create(l1, l2).diffAsPairElem().toString(), "[ADDED: null-x, ADDED: null-y, EQUAL: a-a, EQUAL: b-b, CHANGED: z-w]");
		// A lookahead of 1 cannot reach "a", so elements pair by position and the surplus is
		// added.
		assertEquals(ListDiff.create(l1, l2).setLookahead(1).diffAsPairElem().toString(),
				"[CHANGED: a-x, CHANGED: b-y, CHANGED: z-a, ADDED: null-b, ADDED: null-w]");

		// Equal lists pass quietly, and unequal ones throw with the same text as toString.
		ListDiff.create(l1, List.of("a", "b", "z")).checkEquals();
		IllegalArgumentException ex = expectThrows(IllegalArgumentException.class, () -> ListDiff.create(l1, List.of("a", "z")).checkEquals());
		assertEquals(ex.getMessage(), "Lists not equal: left-only #L1: b");
	}

	@Test
	public void diffPairStateAndPrintHandler() {
		// Two nulls are EQUAL, and a missing side gives DELETED or ADDED. An explicit state
		// overrides the computed one and takes part in equals.
		assertEquals(DiffPair.calcDiffState(null, null), DiffState.EQUAL);
		assertEquals(new DiffPair<>("a", null).getDiffState(), DiffState.DELETED);
		assertEquals(new DiffPair<>(null, "a").getDiffState(), DiffState.ADDED);
		assertEquals(new DiffPair<>("a", "a", DiffState.CHANGED).getDiffState(), DiffState.CHANGED);
		assertNotEquals(new DiffPair<>("a", "a", DiffState.CHANGED), new DiffPair<>("a", "a"));
		assertTrue(new DiffPair<>("a", "b").compareTo(new DiffPair<>("a", "c")) < 0);
		// ADDED merged with DELETED becomes CHANGED, and a state merged with itself stays.
		assertEquals(DiffState.ADDED.merge(DiffState.DELETED), DiffState.CHANGED);
		assertEquals(DiffState.ADDED.merge(DiffState.ADDED), DiffState.ADDED);

		Diff.PrintHandler ph = new Diff.PrintHandler();
		ph.handleDiff("a", "a", true);
		ph.handleDiff("b", "c", false);
		ph.handleDiff(null, "d", false);
		// Equal input prints nothing. Otherwise the left value gets "+" and the right "-", and a
		// null side prints no line.
		assertEquals(ph.getDiffOutput(), "+b\n-c\n-d\n");
	}
}
