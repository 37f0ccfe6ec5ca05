package org.zalsario.brownies.core.strings;

import org.zalsario.brownies.core.strings.matcher.StringMatcher;

/**
 * Replacer for the occurrences of a literal string.
 */
public class StringReplacer extends Replacer<StringReplacer> {

	public StringReplacer setSearch(String search) {
		return setMatcher(new StringMatcher(search));
	}

	public StringReplacer setReplace(String replace) {
		return setMatchApplier(m -> replace);
	}
}
