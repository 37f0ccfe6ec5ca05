package org.zalsario.brownies.core.values.coldefs;

import java.io.Serializable;

import org.zalsario.brownies.core.types.Type;

/**
 * Column of a query result: an expression with an optional name and type.
 */
@SuppressWarnings("serial")
public class ColumnSelect implements Serializable {

	final Expr expression;
	final String name;
	final Type<?> type;
	final boolean all;

	ColumnSelect(Expr expression, String name, Type<?> type, boolean all) {
		this.expression = expression;
		this.name = name;
		this.type = type;
		this.all = all;
	}

	public static ColumnSelect of(Expr expression) {
		return new ColumnSelect(expression, null, null, false);
	}

	/**
	 * @param name	name of the result column, null for the name of the expression
	 * @param type	type of the result column, null for the type of the expression
	 */
	public static ColumnSelect of(Expr expression, String name, Type<?> type) {
		return new ColumnSelect(expression, name, type, false);
	}

	/** Selects all columns of the table. */
	public static ColumnSelect all() {
		return new ColumnSelect(null, null, null, true);
	}

	public Expr getExpression() {
		return expression;
	}

	public String getName() {
		return name;
	}

	public Type<?> getType() {
		return type;
	}

	public boolean isAll() {
		return all;
	}
}
