/*
 * Finds the first match of a regex at or after a start index and wraps it as a RegexMatch;
 * setPattern must be called before find, and a String regex is compiled there once.
 */
package org.zalsario.brownies.core.strings.matcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zalsario.brownies.core.regex.RegexMatch;
import org.zalsario.brownies.core.strings.IMatch;

/**
 * Matches a regular expression; the matches are {@link RegexMatch}es.
 */
public class RegexStringMatcher implements IStringMatcher {

	Pattern pattern;

	public RegexStringMatcher setPattern(String regex) {
		return setPattern(Pattern.compile(regex));
	}

	public RegexStringMatcher setPattern(Pattern pattern) {
		this.pattern = pattern;
		return this;
	}

	@Override
	public IMatch find(CharSequence str, int start) {
		Matcher m = pattern.matcher(str);
		// Matcher.find(int) throws IndexOutOfBoundsException when start is below 0 or beyond the
		// length of str.
		return m.find(start) ? new RegexMatch(str, m.toMatchResult()) : null;
	}

	@Override
	public String toString() {
		return "RegexStringMatcher [" + pattern + "]";
	}
}
