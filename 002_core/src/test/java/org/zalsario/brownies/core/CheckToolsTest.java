package org.zalsario.brownies.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.expectThrows;

import org.testng.annotations.Test;

public class CheckToolsTest {

	@Test
	public void failedChecksThrowFormattedMessages() {
		CheckTools.check(true);
		assertEquals(expectThrows(IllegalArgumentException.class, () -> CheckTools.check(false, "{} of {}", 1, new int[] { 2 }))
				.getMessage(), "1 of [2]");
		assertEquals(CheckTools.checkNonNull("a", "unused"), "a");
		assertEquals(expectThrows(IllegalArgumentException.class, () -> CheckTools.checkNonNull(null, "{} missing", "x"))
				.getMessage(), "x missing");
		assertEquals(CheckTools.checkNe(3, -1, "not found"), 3);
		expectThrows(IllegalArgumentException.class, () -> CheckTools.checkNe(-1, -1, "not found"));
		// error throws itself, also where its result is not thrown by the caller
		assertEquals(expectThrows(IllegalArgumentException.class, () -> CheckTools.error("Invalid: {}", 7)).getMessage(), "Invalid: 7");
		expectThrows(IllegalArgumentException.class, () -> CheckTools.error());
	}

	@Test
	public void typeAndNullChecks() {
		assertEquals(CheckTools.checkTypeOf("s", Integer.class, CharSequence.class), "s");
		// A null class allows null
		assertNull(CheckTools.checkTypeOf(null, String.class, null));
		expectThrows(IllegalArgumentException.class, () -> CheckTools.checkTypeOf(null, String.class));
		expectThrows(IllegalArgumentException.class, () -> CheckTools.checkTypeOf(1L, Integer.class, null));
		expectThrows(IllegalArgumentException.class, () -> CheckTools.checkTypeOf(false, "msg"));

		CheckTools.CheckNull oneOrNone = CheckTools.CheckNull.checkForNotNull(CheckTools.MultiPredicate.Mode.ONE_OR_NONE);
		oneOrNone.check(null, null);
		oneOrNone.check(null, "a");
		expectThrows(IllegalArgumentException.class, () -> oneOrNone.check("a", "b"));
		CheckTools.checkOneNonNullMsg("none", null, "b");
		assertEquals(expectThrows(IllegalArgumentException.class, () -> CheckTools.checkOneNonNullMsg("none", null, null))
				.getMessage(), "none");
	}

}
