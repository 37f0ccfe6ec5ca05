/*
 * Pairs a sort expression with a descending flag. TableSort compares the expression's values per
 * row and negates the result when desc is true, so ties on one key fall through to the next key.
 */
package org.zalsario.brownies.core.values.coldefs;

import java.io.Serializable;

/**
 * Sort order by an expression, ascending or descending.
 */
@SuppressWarnings("serial")
public class ColumnOrderBy implements Serializable {

	final Expr expression;
	final boolean desc;

	ColumnOrderBy(Expr expression, boolean desc) {
		this.expression = expression;
		this.desc = desc;
	}

	/** Ascending order. */
	public static ColumnOrderBy of(Expr expression) {
		return new ColumnOrderBy(expression, false);
	}

	public static ColumnOrderBy of(Expr expression, boolean desc) {
		return new ColumnOrderBy(expression, desc);
	}

	public Expr getExpression() {
		return expression;
	}

	public boolean isDesc() {
		return desc;
	}
}
