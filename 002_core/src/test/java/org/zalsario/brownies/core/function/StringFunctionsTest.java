/*
 * Checks string predicates, string operators and a value supplier by filtering sample strings
 * through composed predicates and applying operators to samples. The regex factories are expected
 * to compile their pattern right away, so bad syntax throws when the predicate or operator is
 * created, not when it is applied.
 */
package org.zalsario.brownies.core.function;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.testng.annotations.Test;

/** Job C21: StringPredicates, StringOperators and Suppliers. */
public class StringFunctionsTest {

	/**
	 * Streams the strings through the predicate and keeps the survivors in their given order,
	 * which the expected lists rely on.
	 */
	static List<String> filter(Predicate<String> p, String... strs) {
		return List.of(strs).stream().filter(p).collect(Collectors.toList());
	}

	@Test
	public void predicatesOperatorsAndSupplier() {
		Predicate<String> getter = StringPredicates.and(StringPredicates.startsWith("get"),
				StringPredicates.not(StringPredicates.endsWith("_")), StringPredicates.regexFind("\\d"));
		Predicate<String> p = StringPredicates.or(getter, StringPredicates.isOneOfIgnoreCase("ID", "key"));
		// Trace: "getA1" passes all three getter tests, "getB" has no digit, "getC2_" ends with
		// '_', "setD3" lacks the prefix, "id" and "KEY" match ignoring case, and "keys" matches
		// nothing.
		assertEquals(filter(p, "getA1", "getB", "getC2_", "setD3", "id", "KEY", "keys"), List.of("getA1", "id", "KEY"));

		// The final true substitutes every match, and "$2:$1" swaps the two captured groups of
		// each "name=number" pair.
		UnaryOperator<String> op = StringOperators.regexSubstitutes("(\\w+)=(\\d+)", "$2:$1", true);
		assertEquals(op.apply("a=1, b=22"), "1:a, 22:b");
		assertEquals(StringOperators.replace("ab", "x").apply("abcab"), "xcx");

		Object value = new Object();
		assertSame(Suppliers.value(value).get(), value);
	}

	@Test
	public void matchesWholeStringButFindAnyPart() {
		// regexMatches needs the whole string to match, so "abb" fails, and "" fails because b+
		// needs at least one b.
		assertEquals(filter(StringPredicates.regexMatches("b+"), "bb", "abb", ""), List.of("bb"));
		assertEquals(filter(StringPredicates.regexFind("b+"), "bb", "abb", ""), List.of("bb", "abb"));
		// An empty needle is contained in every string.
		assertTrue(StringPredicates.contains("").test("x"));
	}

	@Test
	public void oneOfComparesCase() {
		assertEquals(filter(StringPredicates.isOneOf("A", "b"), "a", "A", "b", "B"), List.of("A", "b"));
		assertEquals(filter(StringPredicates.isOneOfIgnoreCase("A", "b"), "a", "A", "b", "B", "c"), List.of("a", "A", "b", "B"));
		// An empty set of choices matches no string.
		assertFalse(StringPredicates.isOneOf().test("a"));
		assertTrue(StringPredicates.allow().test("x"));
		assertFalse(StringPredicates.deny().test("x"));
	}

	@Test
	public void invalidRegexFailsAtFactory() {
		expectThrows(PatternSyntaxException.class, () -> StringPredicates.regexMatches("(a"));
		expectThrows(PatternSyntaxException.class, () -> StringPredicates.regexFind("[a"));
		expectThrows(PatternSyntaxException.class, () -> StringOperators.regexSubstitutes("*", "x", true));
	}

	@Test
	public void substitutesFirstOrAllMatches() {
		assertEquals(StringOperators.regexSubstitutes("a", "b", false).apply("aaa"), "baa");
		assertEquals(StringOperators.regexSubstitutes("a", "b", true).apply("aaa"), "bbb");
		// Escaped '$', a missing optional group and no match at all
		assertEquals(StringOperators.regexSubstitutes("(x)?(\\d)", "\\$$1$2", true).apply("x1 2"), "$x1 $2");
		assertEquals(StringOperators.regexSubstitutes("z", "y", true).apply("abc"), "abc");
		// The bad group reference is found only when applied, not when the operator is built,
		// unlike pattern syntax errors.
		expectThrows(IndexOutOfBoundsException.class, () -> StringOperators.regexSubstitutes("a", "$1", true).apply("a"));
		// A null input passes through as null instead of failing.
		assertNull(StringOperators.replace("a", "b").apply(null));
	}
}
