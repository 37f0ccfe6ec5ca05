package org.zalsario.brownies.sql.queryset;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.core.strings.matcher.IStringMatcher;
import org.zalsario.brownies.core.strings.matcher.RegexStringMatcher;
import org.zalsario.brownies.core.strings.matcher.StringMatcher;
import org.zalsario.brownies.core.strings.parser.StringParser;
import org.zalsario.brownies.core.strings.text.TextPos;
import org.zalsario.brownies.core.strings.text.TextTools;
import org.zalsario.brownies.sql.parser.SqlParser;

/**
 * Finds an SQL command which is at a given position within an SQL string
 * containing multiple statements.
 * 
 */
public class CommandParser {

	/**
	 * Tokens used as statement separators: a semicolon, or any line end that may close an empty
	 * line.
	 */
	static class Parser extends StringParser {

		public static final String SEMICOLON = "semicolon";
		public static final String LINE_END = "lineEnd";
		static IStringMatcher semicolon = new StringMatcher(";");
		static IStringMatcher lineEnd = new RegexStringMatcher().setPattern("\r\n|\n|\r|\u0085|\u2028|\u2029"); // TODO: TextTools?

		public Parser() {
			addParser(new ParserMatcher(SEMICOLON, semicolon));
			addParser(new ParserMatcher(LINE_END, lineEnd));
		}

	}

	/**
	 * Splits text into statements. Splitting is done either by semicolon ";" or an empty line.
	 * 
	 * @param str text to split into statements
	 * @param start start position within the text
	 * @param end end position within the text
	 * @return list of SQL statements
	 */
	public static List<String> getStatements(String str, int start, int end) {
		// Loops until a statement ends at or past end. If findStatementStart or findStatementEnd
		// returns -1, substring throws, so index must lie inside the text.
		GapList<String> stmts = GapList.create();
		int index = start;
		for (;;) {

			int pos0 = findStatementStart(str, index);
			int pos1 = findStatementEnd(str, index);
			String stmt = str.substring(pos0, pos1);
			stmts.add(stmt.trim());
			if (pos1 >= end) {
				break;
			}
			// Skip the separator character that ended the previous statement.
			index = pos1 + 1;
		}
		return stmts;
	}

	/**
	 * Returns the positions of the statement that overlaps position index in the text.
	 * 
	 * @param str text
	 * @param index index
	 * @return [start, end] int[] of the position of the statement (start inclusive, end exclusive)
	 */
	public static int[] getStatementPos(String str, int index) {
		int pos0 = findStatementStart(str, index);
		int pos1 = findStatementEnd(str, index);
		return new int[] { pos0, pos1 };
	}

	/**
	 * Returns the statement that overlaps position index in the text.
	 * 
	 * @param str text
	 * @param index index
	 * @return statement
	 */
	public static String getStatement(String str, int index) {
		int pos0 = findStatementStart(str, index);
		int pos1 = findStatementEnd(str, index);
		String stmt = str.substring(pos0, pos1);
		return stmt.trim();
	}

	static int findStatementStart(String str, int index) {
		// Search the end of the statement in the reversed text
		String s = StringUtils.reverse(str);
		// Reversing "\r\n" yields "\n\r", which would count as two line ends; swapping back keeps
		// CRLF one terminator. Length is unchanged, so positions still map back.
		s = StringUtils.replace(s, "\n\r", "\r\n");
		assert s.length() == str.length();
		// Position index in the original text becomes length minus index in the reversed text,
		// e.g. length 10, index 3 gives 7; the result is mapped back the same way.
		index = str.length() - index;
		int find = findStatementEnd(s, index);
		if (find == -1) {
			return find;
		} else {
			return str.length() - find;
		}
	}

	/**
	 * Returns the position of the separator ending the statement that holds index, the text length
	 * if the text runs out first, or -1 if no part reaches index. Typed SQL parts are skipped
	 * whole, so a semicolon or blank line inside them never splits.
	 */
	static int findStatementEnd(String str, int index) {
		SqlParser sqlParser = new SqlParser();
		sqlParser.init(str);
		StringParser.Part sqlPart;
		// Skip over parts before start index
		do {
			sqlPart = sqlParser.nextPart();
			if (sqlPart == null) {
				return -1;
			}
		} while (sqlPart.getEnd() < index);

		for (;;) {
			// Only untyped parts are scanned for separators.
			if (sqlPart == null || sqlPart.getType() == null) {
				if (sqlPart == null) {
					return str.length();
				} else {
					assert sqlPart.getType() == null;

					int start = sqlPart.getStart();
					if (start < index) {
						// A part that starts before index is scanned only from index on.
						start = index;
					}
					String str2 = str.substring(start, sqlPart.getEnd());
					Parser parser = new Parser();
					parser.init(str2);
					for (;;) {
						StringParser.Part part = parser.nextPart();
						if (part == null) {
							break;
						}
						if (part.getType() == Parser.SEMICOLON) {
							return start + part.getStart();
						}
						if (part.getType() == Parser.LINE_END) {
							// A line end only ends the statement when the line it sits on is blank
							// after trimming, i.e. an empty line separates statements.
							List<String> lines = TextTools.splitLines(str, true);
							TextPos pos = TextTools.getTextPos(str, start + part.getStart(), TextTools.PosMode.NEAREST);
							String line = TextTools.removeEol(lines.get(pos.getRow())).trim();
							if (line.isEmpty()) {
								return start + part.getStart();
							}
						}
					}
				}
				sqlPart = sqlParser.nextPart();
			} else {
				sqlPart = sqlParser.nextPart();
			}
		}
	}

}
