package org.zalsario.brownies.core.values.coldefs;

import java.util.function.UnaryOperator;

/**
 * Expression applying an operator to the value of a column, the type stays.
 */
@SuppressWarnings("serial")
public class ExprOperator extends Expr {

	final UnaryOperator<?> operator;

	ExprOperator(ColRef colRef, UnaryOperator<?> operator) {
		super(colRef, null);
		this.operator = operator;
	}

	public static ExprOperator of(int col, UnaryOperator<?> operator) {
		return new ExprOperator(new ColRef(col), operator);
	}

	public UnaryOperator<?> getOperator() {
		return operator;
	}
}
