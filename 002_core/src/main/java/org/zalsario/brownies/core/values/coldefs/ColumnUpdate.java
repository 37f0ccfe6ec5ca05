package org.zalsario.brownies.core.values.coldefs;

import java.io.Serializable;

/**
 * Update of a column with the value of an expression.
 */
@SuppressWarnings("serial")
public class ColumnUpdate implements Serializable {

	final ColRef colRef;
	final Expr expression;

	ColumnUpdate(ColRef colRef, Expr expression) {
		this.colRef = colRef;
		this.expression = expression;
	}

	public static ColumnUpdate of(int col, Expr expression) {
		return new ColumnUpdate(new ColRef(col), expression);
	}

	/**
	 * @return column to update
	 */
	public ColRef getColumnRef() {
		return colRef;
	}

	public Expr getExpression() {
		return expression;
	}
}
