package org.zalsario.brownies.core.values.coldefs;

import org.zalsario.brownies.core.types.Type;

/**
 * Expression with the value of a column converted to another type.
 */
@SuppressWarnings("serial")
public class ExprConverter extends Expr {

	ExprConverter(ColRef colRef, Type<?> type) {
		super(colRef, type);
	}

	/**
	 * @param col	column to convert
	 * @param type	target type
	 */
	public static ExprConverter of(int col, Type<?> type) {
		return new ExprConverter(new ColRef(col), type);
	}
}
