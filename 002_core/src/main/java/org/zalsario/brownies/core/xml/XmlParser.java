/*
 * Configures a string parser that picks out XML comment blocks and CDATA sections, each delimited
 * by a fixed literal start and end marker. The matcher pairs are static and shared, while each
 * constructor call registers new parser entries that pair them with their token names.
 */
package org.zalsario.brownies.core.xml;

import org.zalsario.brownies.core.strings.matcher.IStringMatcher;
import org.zalsario.brownies.core.strings.matcher.StringMatcher;
import org.zalsario.brownies.core.strings.parser.StringParser;

public class XmlParser extends StringParser {

	// -----------------------------------------------------------------------
	//  Constants
	// -----------------------------------------------------------------------

	public static final String CDATA_START = "<![CDATA[";
	public static final String CDATA_END = "]]>";
	public static final String COMMENT_START= "<!--";
	public static final String COMMENT_END = "-->";
	public static final String PROCESSING_INSTRUCTION_START = "<?";
	public static final String PROCESSING_INSTRUCTION_END = "?>";

	// -----------------------------------------------------------------------
	//   Matcher
	// -----------------------------------------------------------------------

	static final IStringMatcher cdataStart = new StringMatcher(CDATA_START);
	static final IStringMatcher cdataEnd = new StringMatcher(CDATA_END);
	static final IStringMatcher commentStart = new StringMatcher(COMMENT_START);
	static final IStringMatcher commentEnd = new StringMatcher(COMMENT_END);

	// -----------------------------------------------------------------------
	//  Tokens names
	// -----------------------------------------------------------------------

	public static final String COMMENT = "blockComment";
	/**
	 * The CDATA parser reports its tokens under this name, so callers should compare against the
	 * CDATA constant and not a literal string.
	 */
	public static final String CDATA = "lineComment";

	// -----------------------------------------------------------------------
	//   Parser
	// -----------------------------------------------------------------------

	public XmlParser() {
		// Comments are registered before CDATA; both start markers begin with "<!" but differ in
		// the third character, so a single start never matches both.
		addParser(new ParserMatcher(COMMENT, commentStart, commentEnd));
		addParser(new ParserMatcher(CDATA, cdataStart, cdataEnd));
	}
}
