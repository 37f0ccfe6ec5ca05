package org.zalsario.brownies.core.values.coldefs;

/**
 * Expression with the value of a column.
 */
@SuppressWarnings("serial")
public class ExprRef extends Expr {

	ExprRef(ColRef colRef) {
		super(colRef, null);
	}

	public static ExprRef of(int col) {
		return new ExprRef(new ColRef(col));
	}

	public static ExprRef of(String col) {
		return new ExprRef(new ColRef(col));
	}
}
