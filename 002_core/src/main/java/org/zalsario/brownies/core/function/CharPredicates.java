package org.zalsario.brownies.core.function;

import java.util.function.IntPredicate;

/**
 * Factory for predicates on characters, given as int like {@link java.io.Reader#read()} returns
 * them.
 */
public class CharPredicates {

	/**
	 * Returns a predicate which is true for each of the characters.
	 */
	public static IntPredicate oneOf(String chars) {
		return c -> chars.indexOf(c) != -1;
	}

	/**
	 * Returns a predicate which is true for the character.
	 */
	public static IntPredicate equals(char ch) {
		return c -> c == ch;
	}

}
