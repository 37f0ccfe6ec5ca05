/*
 * Tests the EnumTools helpers against three small enums. It covers lookup by name, by toString and
 * by a property, stepping through declaration order, and comparing constants by position. It also
 * checks whether the constants of one enum form a subset, superset or equal set of another's.
 */
package org.zalsario.brownies.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.EnumSet;

import org.testng.annotations.Test;

public class EnumToolsTest {

	/**
	 * Each constant carries a code for the property lookups. MEDIUM overrides toString, so
	 * fromString and getEnumStrings see "Medium" rather than its name.
	 */
	enum Size {
		SMALL("s"), MEDIUM("m") {
			@Override
			public String toString() {
				return "Medium";
			}
		},
		LARGE("l");

		final String code;

		Size(String code) {
			this.code = code;
		}
	}

	/**
	 * Repeats the first two constants of Size at the same positions, so it counts as a subset of
	 * Size.
	 */
	enum SizeHead {
		SMALL, MEDIUM
	}

	/**
	 * Same names as SizeHead but in swapped positions, which makes the subset check against Size
	 * fail.
	 */
	enum SizeOther {
		MEDIUM, SMALL
	}

	@Test
	public void lookUpAndWalk() {
		assertEquals(EnumTools.fromValue(Size.class, "LARGE"), Size.LARGE);
		assertEquals(EnumTools.fromString(Size.class, "Medium"), Size.MEDIUM);
		assertEquals(EnumTools.fromProperty(Size.class, s -> s.code, "l"), Size.LARGE);
		assertEquals(EnumTools.getEnumStrings(Size.class), java.util.List.of("SMALL", "Medium", "LARGE"));
		assertEquals(EnumTools.getEnumProperties(Size.class, s -> s.code), java.util.List.of("s", "m", "l"));
		// A constant with a body has its own subclass: the walk must use the declaring enum
		assertEquals(EnumTools.next(Size.MEDIUM), Size.LARGE);
		assertEquals(EnumTools.prev(Size.MEDIUM), Size.SMALL);
		// The head runs from the first constant up to and including the given one, and the tail
		// from the given one to the last; for MEDIUM each has two elements.
		assertEquals(EnumTools.selecHeadWith(Size.MEDIUM), new Size[] { Size.SMALL, Size.MEDIUM });
		assertEquals(EnumTools.selectTailWith(Size.MEDIUM), new Size[] { Size.MEDIUM, Size.LARGE });
		assertEquals(EnumTools.getElementType(EnumSet.noneOf(Size.class)), Size.class);
	}

	@Test
	public void unknownValues() {
		// The throwing lookups reject unknown input: HUGE is no name and "x" is no code.
		expectThrows(IllegalArgumentException.class, () -> EnumTools.fromValue(Size.class, "HUGE"));
		// fromString compares toString, not the name
		expectThrows(IllegalArgumentException.class, () -> EnumTools.fromString(Size.class, "MEDIUM"));
		expectThrows(IllegalArgumentException.class, () -> EnumTools.fromProperty(Size.class, s -> s.code, "x"));
		// The If variants return null instead: for null input, for a name passed where toString is
		// compared, and for an unknown code.
		assertNull(EnumTools.fromValueIf(Size.class, null));
		assertNull(EnumTools.fromStringIf(Size.class, "MEDIUM"));
		assertNull(EnumTools.fromPropertyIf(Size.class, s -> s.code, "x"));
	}

	@Test
	public void boundsAndOrder() {
		assertNull(EnumTools.next(Size.LARGE));
		assertNull(EnumTools.prev(Size.SMALL));
		assertNull(EnumTools.next(null));
		// add steps by position: SMALL (0) plus 2 is LARGE (2), while MEDIUM (1) minus 2 or plus 2
		// leaves the range 0..2 and gives null.
		assertEquals(EnumTools.add(Size.SMALL, 2), Size.LARGE);
		assertNull(EnumTools.add(Size.MEDIUM, -2));
		assertNull(EnumTools.add(Size.MEDIUM, 2));
		assertEquals(EnumTools.first(Size.class), Size.SMALL);
		assertEquals(EnumTools.last(Size.class), Size.LARGE);
		assertEquals(EnumTools.min(Size.LARGE, Size.MEDIUM), Size.MEDIUM);
		assertEquals(EnumTools.max(Size.LARGE, Size.MEDIUM), Size.LARGE);
		assertTrue(EnumTools.compare(Size.SMALL, Size.LARGE) < 0);
		assertTrue(EnumTools.isGreater(Size.LARGE, Size.MEDIUM));
		assertFalse(EnumTools.isLess(Size.MEDIUM, Size.MEDIUM));
		assertTrue(EnumTools.isLessOrEqual(Size.MEDIUM, Size.MEDIUM));
		assertTrue(EnumTools.isInRange(Size.MEDIUM, Size.SMALL, Size.LARGE));
		// With the bounds given in reverse order, isInRange is false even for the constant that
		// lies between them.
		assertFalse(EnumTools.isInRange(Size.MEDIUM, Size.LARGE, Size.SMALL));
	}

	@Test
	public void setRelations() {
		// Constants are matched by name and position
		assertTrue(EnumTools.isSubSet(SizeHead.class, Size.class));
		// Size has LARGE, which SizeHead lacks, so the relation does not hold the other way round.
		assertFalse(EnumTools.isSubSet(Size.class, SizeHead.class));
		assertTrue(EnumTools.isSuperSet(Size.class, SizeHead.class));
		assertFalse(EnumTools.isSubSet(SizeOther.class, Size.class));
		assertFalse(EnumTools.isEqualSet(SizeHead.class, Size.class));
		assertTrue(EnumTools.isEqualSet(Size.class, Size.class));
	}

}
