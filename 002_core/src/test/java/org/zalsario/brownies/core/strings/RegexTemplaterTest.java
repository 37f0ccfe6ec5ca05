/*
 * Checks RegexTemplater, which stores named regex snippets that refer to each other as {name} and
 * expands them when get is called. The tests cover nested expansion, transforms applied to the
 * final result, suffix renaming of inner variables, detection of reference cycles and unknown
 * names.
 */
package org.zalsario.brownies.core.strings;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.regex.Pattern;

import org.testng.annotations.Test;

/** Job C27: RegexTemplater with nested variables. */
public class RegexTemplaterTest {

	@Test
	public void nestedVariables() {
		RegexTemplater rt = new RegexTemplater();
		rt.add("date", "{year}-{month}");
		rt.add("year", "\\d{4}");
		rt.add("month", "(0[1-9]|1[0-2])");
		// Variables may be added before the ones they refer to, because references are only
		// resolved in get.
		rt.add("range", "{date}..{date}");
		// "{4}" names no variable and stays a quantifier
		String regex = rt.get("range");
		assertEquals(regex, "\\d{4}-(0[1-9]|1[0-2])..\\d{4}-(0[1-9]|1[0-2])");
		assertTrue(Pattern.matches(regex, "2024-01..2024-12"));

		// The added functions run in order on the fully expanded result only: "range" gets a
		// single ^ and $ even though it embeds "date" twice.
		rt.getConditionalOperator().add(s -> "^" + s + "$").add(s -> s.replace("..", "\\.\\."));
		assertEquals(rt.get("date"), "^\\d{4}-(0[1-9]|1[0-2])$");
		assertEquals(rt.get("range"), "^\\d{4}-(0[1-9]|1[0-2])\\.\\.\\d{4}-(0[1-9]|1[0-2])$");
	}

	@Test
	public void suffixesBuildCamelCaseBaseNames() {
		RegexTemplater rt = new RegexTemplater();
		rt.add("point", "({:x},{:y})");
		rt.add("line", "{point:from}-{point:to}");
		rt.add("box", "[{line:}]");
		// "{point:from}" expands point with "from" as prefix, so "{:x}" becomes "{fromX}" with the
		// variable name capitalized.
		assertEquals(rt.get("line"), "({fromX},{fromY})-({toX},{toY})");
		// An empty suffix as in "{line:}" leaves the names built inside line unchanged.
		assertEquals(rt.get("box"), "[({fromX},{fromY})-({toX},{toY})]");
		assertEquals(rt.get("point"), "({x},{y})");
	}

	@Test
	public void recursionIsAnError() {
		RegexTemplater rt = new RegexTemplater();
		rt.add("a", "x{b}");
		rt.add("b", "{c}{a}");
		rt.add("c", "c");
		// The chain a to b to a is a cycle, even though b also refers to the harmless c.
		Exception e = expectThrows(IllegalArgumentException.class, () -> rt.get("a"));
		assertTrue(e.getMessage().contains("Recursion"), e.getMessage());
	}

	@Test
	public void unknownVariables() {
		RegexTemplater rt = new RegexTemplater();
		rt.add("a", "{b}{unknown}");
		rt.add("b", "b");
		// An unknown reference stays as literal text, and get on a name never added returns null.
		assertEquals(rt.get("a"), "b{unknown}");
		assertNull(rt.get("unknown"));
	}
}
