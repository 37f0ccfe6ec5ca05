/*
 * Sets up a string parser that recognizes quoted string literals in two forms, one opened by a
 * double quote and one by a single quote. Both forms report the same token name, so a caller gets
 * string literals without having to tell the two quote styles apart.
 */
package org.zalsario.brownies.core.xml;

import org.zalsario.brownies.core.strings.matcher.EscapeStringMatcher;
import org.zalsario.brownies.core.strings.matcher.IStringMatcher;
import org.zalsario.brownies.core.strings.matcher.StringMatcher;
import org.zalsario.brownies.core.strings.parser.StringParser;

public class XPathParser extends StringParser {

	/**
	 * Shared token name for both quote styles, so results from either parser carry the same label.
	 */
	public static final String TOKEN_STRING = "string";

	// -----------------------------------------------------------------------
	//   Matcher
	// -----------------------------------------------------------------------

	static final IStringMatcher doubleQuoteStringStart = new StringMatcher("\"");
	static final IStringMatcher doubleQuoteStringEnd = new EscapeStringMatcher('"', '"');
	static final IStringMatcher singleQuoteStringStart = new StringMatcher("'");
	static final IStringMatcher singleQuoteStringEnd = new EscapeStringMatcher('\'', '\'');

	// -----------------------------------------------------------------------
	//   Parser
	// -----------------------------------------------------------------------

	static final ParserMatcher doubleQuoteStringParser = new ParserMatcher(TOKEN_STRING, doubleQuoteStringStart, doubleQuoteStringEnd);
	static final ParserMatcher singleQuoteStringParser = new ParserMatcher(TOKEN_STRING, singleQuoteStringStart, singleQuoteStringEnd);

	// -----------------------------------------------------------------------
	//   Class
	// -----------------------------------------------------------------------

	public XPathParser() {
		// Both parsers are registered on every new instance, while the matchers and parser entries
		// themselves are static and shared by all instances.
		addParser(doubleQuoteStringParser);
		addParser(singleQuoteStringParser);
	}

}
