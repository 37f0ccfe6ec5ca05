package org.zalsario.brownies.core.strings.matcher;

import org.zalsario.brownies.core.strings.IMatch;

/**
 * Finds matches in a CharSequence.
 */
@FunctionalInterface
public interface IStringMatcher {

	/**
	 * Returns the first match starting at or after start, or null if there is none.
	 */
	IMatch find(CharSequence str, int start);

}
