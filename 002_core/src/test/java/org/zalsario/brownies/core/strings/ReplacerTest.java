/*
 * Checks string and regex replacers, MultiReplacer combining several of them, and MatchTools,
 * which maps match positions onto a TokenString. The tests cover replacement limits and checks,
 * the text returned when nothing matches, match counting and collecting, zero-length matches, and
 * custom match appliers that read regex groups.
 */
package org.zalsario.brownies.core.strings;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.expectThrows;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.regex.RegexMatch;
import org.zalsario.brownies.core.regex.RegexReplacer;
import org.zalsario.brownies.core.strings.MatchTools.MatchGroup;

/** Job C25: Replacer, MultiReplacer and MatchTools. */
public class ReplacerTest {

	/**
	 * Turns matches into their matched texts so lists can be compared directly.
	 */
	static List<String> strings(List<IMatch> matches) {
		return matches.stream().map(IMatch::getString).collect(Collectors.toList());
	}

	@Test
	public void multiReplaceAndTokenString() {
		MultiReplacer mr = new MultiReplacer(
				new StringReplacer().setSearch("cat").setReplace("dog"),
				new RegexReplacer().setPattern("\\d+").setFormat("<$0>"),
				new RegexReplacer().setPattern("c\\w+").setFormat("C"));
		// Leftmost match wins; at the same start the replacer listed first
		assertEquals(mr.replace("cat 12 catalog 3 cow"), "dog <12> dogalog <3> C");
		// Five replacements: "cat" at 0, "12", "cat" inside "catalog" (which beats the longer c\w+
		// match at the same start), "3" and "cow".
		assertEquals(mr.getNumReplacesDone(), 5);

		List<IMatch> matches = new RegexReplacer().setPattern("b+").matches("abbcb");
		assertEquals(strings(matches), List.of("bb", "b"));
		TokenString<Integer> ts = MatchTools.getStringWithMatches("abbcb", List.copyOf(matches));
		Integer[] tokens = new Integer[ts.length()];
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = ts.getToken(i);
		}
		// Each character holds the index of the match covering it, or null: "a" and "c" are
		// uncovered, "bb" is match 0 and the last "b" is match 1.
		assertEquals(tokens, new Integer[] { null, 0, 0, null, 1 });
	}

	@Test
	public void numReplacesLimitsAndChecks() {
		StringReplacer sr = new StringReplacer().setSearch("a").setReplace("b").setNumReplaces(2);
		// With a limit of two, only the first two "a" are replaced.
		assertEquals(sr.replace("aaa"), "bba");
		sr.setCheckNumReplaces(true);
		assertEquals(sr.replace("aab"), "bbb");
		// With the check on, the count must be exactly two: three matches in "aaa" or one in "abc"
		// both throw.
		expectThrows(IllegalArgumentException.class, () -> sr.replace("aaa"));
		expectThrows(IllegalArgumentException.class, () -> sr.replace("abc"));
	}

	@Test
	public void noMatchGivesInputOrNull() {
		StringReplacer sr = new StringReplacer().setSearch("x").setReplace("y").setStringApplier(String::toUpperCase);
		assertEquals(sr.replace("abc"), "abc");
		// The string applier changes the text between and after the matches
		assertEquals(sr.replace("axbx"), "AyBy");
		// With nullIfNoReplace set, a text without matches gives null instead of the input.
		assertNull(sr.setNullIfNoReplace(true).replace("abc"));
	}

	@Test
	public void countAndCollectMatches() {
		RegexReplacer rr = new RegexReplacer().setPattern("[0-9]").setFormat("#");
		assertEquals(rr.count("a1b22"), 3);
		assertEquals(strings(rr.getMatches("x9y")), List.of("9"));
		// Matches are not collected by default, so there is nothing to return.
		assertNull(rr.getMatches());
		List<IMatch> matches = rr.matches("5");
		rr.count("67");
		// A list returned by matches() is not touched by later calls on the same replacer.
		assertEquals(strings(matches), List.of("5"));
		rr.setCollectMatches(true);
		assertEquals(rr.replace("1a2"), "#a#");
		// Once collecting is on, replace keeps its matches for getMatches().
		assertEquals(strings(rr.getMatches()), List.of("1", "2"));
	}

	@Test(timeOut = 5000)
	public void zeroLengthMatchesAdvance() {
		// The lookahead matches empty text before each "b"; each position is used once and the
		// search then moves on, which the timeout guards.
		assertEquals(new RegexReplacer().setPattern("(?=b)").setFormat("-").replace("abab"), "a-ba-b");
		assertEquals(new RegexReplacer().setPattern("a*").setFormat("-").replace("baac"), "baac".replaceAll("a*", "-"));
		// "x*" matches empty text at positions 0, 1 and 2 of "ab", which gives 3.
		assertEquals(new RegexReplacer().setPattern("x*").count("ab"), 3);
	}

	@Test
	public void regexMatchApplierSeesGroups() {
		RegexReplacer rr = new RegexReplacer().setPattern("(\\w)@(\\w+)");
		// The applier gets the full regex match with its groups, and its field keeps a counter
		// across calls, which numbers the results 0 and 1.
		rr.setMatchApplier(new RegexReplacer.RegexMatchApplier() {
			int count;

			@Override
			public String apply(RegexMatch m) {
				return m.getMatchResult().group(1) + count++;
			}
		});
		assertEquals(rr.replace("a@x b@yy"), "a0 b1");
	}

	@Test
	public void matchGroupsOfRegexAndPlainMatches() {
		List<IMatch> matches = new RegexReplacer().setPattern("(a)(x)?(b)").matches("ab");
		// A regex match with groups is mixed with a plain match built from a position; the plain
		// match covers index 3 of "ab--".
		List<IRange> ranges = List.of(matches.get(0), Match.of("ab--", 2, -1));
		TokenString<Set<MatchGroup>> ts = MatchTools.getStringWithMatchGroups("ab--", ranges);
		// Group 2 took no part in the match, so no character names it
		assertEquals(ts.getToken(0), Set.of(new MatchGroup(0, 0), new MatchGroup(0, 1)));
		assertEquals(ts.getToken(1), Set.of(new MatchGroup(0, 0), new MatchGroup(0, 3)));
		// A plain match only has group 0.
		assertEquals(ts.getToken(3), Set.of(new MatchGroup(1, 0)));
	}
}
