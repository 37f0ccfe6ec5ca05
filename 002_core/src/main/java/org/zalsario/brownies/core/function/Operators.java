package org.zalsario.brownies.core.function;

import java.util.function.UnaryOperator;

/**
 * Factory for operators.
 */
public class Operators {

	/**
	 * Returns an operator which returns its argument.
	 */
	public static <T> UnaryOperator<T> identity() {
		return t -> t;
	}

}
