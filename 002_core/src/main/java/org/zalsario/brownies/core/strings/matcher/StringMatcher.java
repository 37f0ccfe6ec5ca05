/*
 * Finds the next occurrence of a fixed search string: a String uses String.indexOf, and any other
 * CharSequence is scanned character by character.
 */
package org.zalsario.brownies.core.strings.matcher;

import org.zalsario.brownies.core.strings.IMatch;
import org.zalsario.brownies.core.strings.Match;

/**
 * Matches a literal string.
 */
public class StringMatcher implements IStringMatcher {

	final String search;

	public StringMatcher(String search) {
		this.search = search;
	}

	@Override
	public IMatch find(CharSequence str, int start) {
		int index = indexOf(str, start);
		return (index == -1) ? null : Match.of(str, index, index + search.length());
	}

	int indexOf(CharSequence str, int start) {
		if (str instanceof String) {
			return ((String) str).indexOf(search, start);
		}
		// This is the last index where search still fits: a length of 5 and a search length of 2
		// give 3, while a longer search makes it negative so the loop never runs.
		int last = str.length() - search.length();
		// Math.max treats a negative start as 0, as String.indexOf does.
		for (int i = Math.max(start, 0); i <= last; i++) {
			if (regionMatches(str, i)) {
				return i;
			}
		}
		return -1;
	}

	boolean regionMatches(CharSequence str, int index) {
		for (int j = 0; j < search.length(); j++) {
			if (str.charAt(index + j) != search.charAt(j)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return "StringMatcher [" + search + "]";
	}
}
