package org.zalsario.brownies.core.regex;

/**
 * Builds regular expressions.
 */
public class RegexBuilder {

	static final String SPECIAL_CHARS = "\\^$.|?*+()[]{}";

	/**
	 * Returns a regex matching the literal string, each special character escaped with a
	 * backslash, e.g. "a.b" gives "a\.b".
	 */
	public static String regexForLiteral(String str) {
		StringBuilder buf = new StringBuilder(str.length() + 8);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (SPECIAL_CHARS.indexOf(c) != -1) {
				buf.append('\\');
			}
			buf.append(c);
		}
		return buf.toString();
	}
}
