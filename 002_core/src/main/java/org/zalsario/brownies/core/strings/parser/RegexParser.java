/*
 * Configures a string parser that splits text into parenthesized groups and bracketed character
 * classes, using escape-aware start and end matchers. Both are recursive, so nested pairs are
 * matched by level, and each inner pair also yields its own part linked to its enclosing part.
 */
package org.zalsario.brownies.core.strings.parser;

import org.zalsario.brownies.core.strings.matcher.EscapeStringMatcher;
import org.zalsario.brownies.core.strings.matcher.IStringMatcher;

public class RegexParser extends StringParser {

	/**
	 * Static, so every RegexParser instance shares these four matchers.
	 */
	static IStringMatcher matchinGroupStart = new EscapeStringMatcher('(', '\\');
	static IStringMatcher matchingGroupEnd = new EscapeStringMatcher(')', '\\');

	static IStringMatcher characterClassStart = new EscapeStringMatcher('[', '\\');
	static IStringMatcher characterClassEnd = new EscapeStringMatcher(']', '\\');

	public static final String MATCHING_GROUP = "matchingGroup";
	public static final String CHARACTER_CLASS = "characterClass";

	public RegexParser() {
		addParser(new ParserMatcher(MATCHING_GROUP, matchinGroupStart, matchingGroupEnd).setRecursive(true));
		addParser(new ParserMatcher(CHARACTER_CLASS, characterClassStart, characterClassEnd).setRecursive(true));
	}

}
