package org.zalsario.brownies.core.strings.matcher;

import org.zalsario.brownies.core.strings.IMatch;
import org.zalsario.brownies.core.strings.Match;

/**
 * Matches a single character which is not escaped. If the escape character differs from the
 * character, it escapes the character following it (e.g. "\)"); if both are the same, a doubled
 * character is an escaped one (e.g. "''" in SQL strings).
 */
public class EscapeStringMatcher implements IStringMatcher {

	final char c;
	final char escape;

	public EscapeStringMatcher(char c, char escape) {
		this.c = c;
		this.escape = escape;
	}

	@Override
	public IMatch find(CharSequence str, int start) {
		int len = str.length();
		for (int i = start; i < len; i++) {
			char ch = str.charAt(i);
			if (ch == c) {
				if (escape == c && i + 1 < len && str.charAt(i + 1) == c) {
					i++;
				} else {
					return Match.of(str, i, i + 1);
				}
			} else if (ch == escape) {
				i++;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "EscapeStringMatcher [" + c + "/" + escape + "]";
	}
}
