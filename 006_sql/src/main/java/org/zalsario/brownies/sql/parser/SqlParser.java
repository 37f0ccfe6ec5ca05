/*
 * Sets up the generic StringParser to recognise SQL comments and quoted literals as typed parts,
 * and leaves plain SQL as untyped parts. SqlCommands relies on this to search for ";", "(" and ","
 * only in untyped text. SqlCommand.parse filters out the two comment types to get comment-free
 * SQL, and stripComments does the same through StringParserTools.
 */
package org.zalsario.brownies.sql.parser;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.strings.matcher.EscapeStringMatcher;
import org.zalsario.brownies.core.strings.matcher.IStringMatcher;
import org.zalsario.brownies.core.strings.matcher.RegexStringMatcher;
import org.zalsario.brownies.core.strings.matcher.StringMatcher;
import org.zalsario.brownies.core.strings.parser.StringParser;
import org.zalsario.brownies.core.strings.parser.StringParserTools;

public class SqlParser extends StringParser {

	static IStringMatcher blockCommentStart = new StringMatcher("/*");
	static IStringMatcher blockCommentEnd = new StringMatcher("*/");
	static IStringMatcher lineCommentStart = new StringMatcher("--");
	/**
	 * A line comment ends at any line break or at the end of input, so a trailing "--" comment
	 * needs no newline.
	 */
	static IStringMatcher lineCommentEnd = new RegexStringMatcher().setPattern("\\R|$");

	static IStringMatcher singleQuoteStringStart = new StringMatcher("'");
	/**
	 * The quote character is passed as both arguments, in line with SQL writing a quote inside a
	 * literal by doubling it.
	 */
	static IStringMatcher singleQuoteStringEnd = new EscapeStringMatcher('\'', '\'');
	static IStringMatcher doubleQuoteStringStart = new StringMatcher("\"");
	static IStringMatcher doubleQuoteStringEnd = new EscapeStringMatcher('"', '"');

	public static final String BLOCK_COMMENT = "blockComment";
	public static final String LINE_COMMENT = "lineComment";
	public static final String SINGLE_QUOTE_STRING = "singleQuoteString";
	public static final String DOUBLE_QUOTE_STRING = "doubleQuoteString";
	
	public SqlParser() {
		addParser(new ParserMatcher(BLOCK_COMMENT, blockCommentStart, blockCommentEnd));
		addParser(new ParserMatcher(LINE_COMMENT, lineCommentStart, lineCommentEnd));
		
		addParser(new ParserMatcher(SINGLE_QUOTE_STRING, singleQuoteStringStart, singleQuoteStringEnd));
		addParser(new ParserMatcher(DOUBLE_QUOTE_STRING, doubleQuoteStringStart, doubleQuoteStringEnd));
	}

	/**
	 * Strips block and line comments from given SQL string without keeping whitespace.
	 */
	public static String stripComments(String src) {
		return stripComments(src, false);
	}
	
	public static String stripComments(String src, boolean keepWhiteSpace) {
		// Only the two comment types are removed; quoted literals are kept as text.
		IList<String> commentTypes = GapList.create(BLOCK_COMMENT, LINE_COMMENT);		
		StringParserTools.StripComments sc = new StringParserTools.StripComments()
			.setParser(new SqlParser())
			.setKeepWhiteSpace(keepWhiteSpace)
			.setCommentTypes(commentTypes);
		return sc.strip(src);
	}
}
