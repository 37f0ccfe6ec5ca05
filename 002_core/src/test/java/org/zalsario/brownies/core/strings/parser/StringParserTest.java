/*
 * Checks StringParser, which splits text into parts using registered ParserMatchers, each with a
 * type, a start matcher and an end matcher, plus untyped parts for the text in between. Parts come
 * back as lists, token strings or lines, and StripComments builds on them to remove comment parts.
 * Further tests cover RegexParser with nested groups, default parsers, type filters, detail
 * parsers that split a match again, end matchers created from the start match, and intermediate
 * parts that a later parser merges.
 */
package org.zalsario.brownies.core.strings.parser;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.expectThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.strings.TokenString;
import org.zalsario.brownies.core.strings.matcher.EscapeStringMatcher;
import org.zalsario.brownies.core.strings.matcher.IStringMatcher;
import org.zalsario.brownies.core.strings.matcher.RegexStringMatcher;
import org.zalsario.brownies.core.strings.matcher.StringMatcher;
import org.zalsario.brownies.core.strings.parser.StringParser.ParserMatcher;
import org.zalsario.brownies.core.strings.parser.StringParser.Part;

/** Job C28: StringParser, RegexParser and StringParserTools.StripComments. */
public class StringParserTest {

	/**
	 * Block comments, line comments and quoted strings, where two quotes in a row stand for one
	 * quote.
	 */
	static StringParser createParser() {
		StringParser p = new StringParser();
		p.addParser(new ParserMatcher("comment", new StringMatcher("/*"), new StringMatcher("*/")));
		// The line comment ends at a line break, which becomes part of it as in "line:-- end\n",
		// or at the end of the input.
		p.addParser(new ParserMatcher("line", new StringMatcher("--"), new RegexStringMatcher().setPattern("\\R|$")));
		p.addParser(new ParserMatcher("string", new StringMatcher("'"), new EscapeStringMatcher('\'', '\'')));
		return p;
	}

	/** Formats parts as "type:string" (plain text as "string"). */
	static List<String> format(List<Part> parts) {
		return parts.stream().map(p -> (p.getType() == null ? "" : p.getType() + ":") + p.getString()).collect(Collectors.toList());
	}

	@Test
	public void parsePartsAndStripComments() {
		String src = "a /* x */ 'it''s /**/' -- end\nb --";
		List<Part> parts = createParser().parseParts(src);
		assertEquals(format(parts), List.of("a ", "comment:/* x */", " ", "string:'it''s /**/'", " ", "line:-- end\n", "b ", "line:--"));
		assertEquals(parts.get(3).getStart(), 10);
		assertEquals(parts.get(3).getEnd(), 22);

		StringParserTools.StripComments sc = new StringParserTools.StripComments().setParser(createParser())
				.setCommentTypes(GapList.create("comment", "line"));
		// Each removed comment becomes one space, which explains the three spaces after "a"; the
		// line break that ends a line comment is lost with it.
		assertEquals(sc.strip(src), "a   'it''s /**/'  b  ");
		// With white space kept, each comment becomes as many spaces as it had characters, and
		// line breaks stay.
		assertEquals(sc.setKeepWhiteSpace(true).strip(src), "a         'it''s /**/'       \nb   ");
	}

	@Test
	public void parseKeepsPlainText() {
		String src = "x'y'/*z*/";
		// parse returns only the untyped text by default, and with false it returns all parts
		// joined.
		assertEquals(createParser().parse(src), "x");
		assertEquals(createParser().parse(src, false), src);
		assertNull(createParser().parse(null));
		assertEquals(createParser().parseParts(""), List.of());
	}

	@Test
	public void recursiveGroupsAndTokens() {
		RegexParser rp = new RegexParser();
		List<Part> parts = rp.parseParts("a(b(c)\\))[x(]");
		// Nested groups are listed after their parent, the escaped "\\)" does not close a group,
		// and "(" inside a character class opens none.
		assertEquals(format(parts), List.of("a", "matchingGroup:(b(c)\\))", "matchingGroup:(c)", "characterClass:[x(]"));
		assertSame(parts.get(2).getParent(), parts.get(1));

		TokenString<Part> ts = new RegexParser().parseTokenString("(a(b))c");
		assertEquals(ts.getToken(1).getString(), "(a(b))");
		// Nested parts win over their enclosing part
		assertEquals(ts.getToken(3).getString(), "(b)");
		// Index 6 is the plain "c", whose part has no type.
		assertEquals(ts.getToken(6).getType(), null);
		StringParser up = new StringParser();
		up.addParser(new ParserMatcher("group", new StringMatcher("("), new StringMatcher(")")).setRecursive(true).setNormalizeTransformer(String::toUpperCase));
		// The transformer changes the string of the nested part as well.
		assertEquals(up.parseTokenString("(a(b))").getToken(3).getString(), "(B)");
	}

	@Test
	public void unclosedPartsFail() {
		// A part whose end matcher never matches makes parsing throw, as does an unclosed nested
		// group.
		expectThrows(IllegalArgumentException.class, () -> createParser().parseParts("a /* b"));
		expectThrows(IllegalArgumentException.class, () -> new RegexParser().parseParts("(a(b)"));
		StringParser p = createParser();
		p.getParsers().add(0, new ParserMatcher("default"));
		// A default parser with only a type, placed before the other parsers, makes parsing throw.
		expectThrows(IllegalArgumentException.class, () -> p.parseParts("a"));
		StringParser p2 = new StringParser();
		p2.addParser(new ParserMatcher("d1"));
		p2.addParser(new ParserMatcher("d2"));
		// Two default parsers in one parser also make parsing throw.
		expectThrows(IllegalArgumentException.class, () -> p2.parseParts("a"));
	}

	@Test
	public void defaultParserTypesTrailingText() {
		StringParser p = createParser();
		p.addParser(new ParserMatcher("text"));
		// The default parser gives a type to the text after the last match, while "a" before the
		// string stays untyped.
		assertEquals(format(p.parseParts("a'b'c")), List.of("a", "string:'b'", "text:c"));
		p.init("'b'c");
		// After init, nextTypedPart returns the next part, which must have the given type.
		assertEquals(p.nextTypedPart("string").getString(), "'b'");
		// The next part is the text "c", not a string, so this call throws and the following call
		// returns null.
		expectThrows(IllegalArgumentException.class, () -> p.nextTypedPart("string"));
		assertNull(p.nextTypedPart("string"));
	}

	@Test
	public void typeFilterAndFastFind() {
		String src = "'a' b /*c*/ --d";
		StringParser p = createParser().setTypeFilter(t -> !"comment".equals(t));
		// Filtered parts are dropped, and the text around them stays as separate untyped parts " b
		// " and " ".
		assertEquals(format(p.parseParts(src)), List.of("string:'a'", " b ", " ", "line:--d"));
		// Fast find must give the same parts as the normal search.
		assertEquals(format(createParser().setFastFind(true).parseParts(src)), format(createParser().parseParts(src)));
	}

	@Test
	public void detailParserSplitsMatch() {
		StringParser attrs = new StringParser();
		attrs.addParser(new ParserMatcher("value", new StringMatcher("\""), new StringMatcher("\"")));
		StringParser p = new StringParser();
		p.addParser(new ParserMatcher("tag", new StringMatcher("<"), new StringMatcher(">")).setDetailParser(attrs));
		List<Part> parts = p.parseParts("x<a b=\"1\">y");
		// The tag match is parsed again by the detail parser and split around the value part.
		assertEquals(format(parts), List.of("x", "tag:<a b=", "value:\"1\"", "tag:>", "y"));
		assertEquals(parts.get(2).getStart(), 6);
		// The positions of detail parts count from the start of the whole input: the value runs
		// from 6 to 9 in "x<a b=\"1\">y".
		assertEquals(parts.get(2).getEnd(), 9);
		// The first part of the detail is normalized once
		p.getParsers().getFirst().setNormalizeTransformer(s -> s + ";");
		// "<a>" holds no value, so the tag stays one part and gets ";" once.
		assertEquals(format(p.parseParts("<a>")), List.of("tag:<a>;"));
	}

	@Test
	public void parseLinesKeepsTokens() {
		List<TokenString<Part>> lines = createParser().parseLines("a/*1\n2*/\nb'c'");
		// Lines break inside a comment too, and each line keeps its line break.
		assertEquals(lines.stream().map(Object::toString).collect(Collectors.toList()), List.of("a/*1\n", "2*/\n", "b'c'"));
		assertEquals(lines.get(1).getToken(0).getType(), "comment");
		assertEquals(lines.get(2).getToken(2).getType(), "string");
	}

	@Test
	public void dynamicEndMatcherFromStartMatch() {
		StringParser p = new StringParser();
		p.addParser(new StringParser.ParserMatcherDynamic() {
			@Override
			public IStringMatcher createEndMatcher(String match) {
				// The end text is the start match without its leading "<<", so "<<EOF" ends at the
				// next "EOF".
				return new StringMatcher(match.substring(2));
			}
		}.setType("heredoc").setStartMatcher(new RegexStringMatcher().setPattern("<<\\w+")));
		// "<<Z" ends at "Z", so the "EOF" inside it is plain content.
		assertEquals(format(p.parseParts("a<<EOF x EOF y <<Z EOF Z.")), List.of("a", "heredoc:<<EOF x EOF", " y ", "heredoc:<<Z EOF Z", "."));
	}

	static StringParser createAssignParser(ParserMatcher assign) {
		StringParser p = new StringParser();
		// Name parts are intermediate: they are held back so that a later parser can merge them.
		p.addParser(new ParserMatcher("name", new RegexStringMatcher().setPattern("\\w+")).setIntermediate(true));
		p.addParser(assign);
		return p;
	}

	@Test
	public void intermediatePartsMerge() {
		ParserMatcher assign = new ParserMatcher("assign", new StringMatcher("=")) {
			@Override
			public boolean canMerge(Part part) {
				return "name".equals(part.getType());
			}

			@Override
			public Part merge(Part part, IList<Part> mergeParts) {
				Part name = mergeParts.getFirst();
				return new Part(this, name.getStart(), part.getEnd(), name.getString() + part.getString());
			}
		};
		// The assign parser takes the queued "a" into its own part, while "1" comes after it and
		// stays a name.
		assertEquals(format(createAssignParser(assign).parseParts("a=1")), List.of("assign:a=", "name:1"));
		// Without merge the queued parts keep their order
		assertEquals(format(createAssignParser(new ParserMatcher("assign", new StringMatcher("="))).parseParts("a=1")),
				List.of("name:a", "assign:=", "name:1"));
		ParserMatcher noMerge = new ParserMatcher("assign", new StringMatcher("=")) {
			@Override
			public boolean canMerge(Part part) {
				return true;
			}
		};
		// canMerge accepts every part, but merge is not overridden, so parsing throws.
		expectThrows(IllegalArgumentException.class, () -> createAssignParser(noMerge).parseParts("a=1"));
	}
}
