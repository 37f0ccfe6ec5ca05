package org.zalsario.brownies.core.values.coldefs;

import java.util.function.Function;

import org.zalsario.brownies.core.types.Type;

/**
 * Expression applying a function to the value of a column.
 */
@SuppressWarnings("serial")
public class ExprFunction extends Expr {

	final Function<?, ?> function;

	ExprFunction(ColRef colRef, Type<?> type, Function<?, ?> function) {
		super(colRef, type);
		this.function = function;
	}

	/**
	 * @param col		column whose value is passed to the function
	 * @param type		type of the result, null for the type of the column
	 * @param function	function
	 */
	public static ExprFunction of(int col, Type<?> type, Function<?, ?> function) {
		return new ExprFunction(new ColRef(col), type, function);
	}

	public Function<?, ?> getFunction() {
		return function;
	}
}
