package org.zalsario.brownies.core.values.coldefs;

import java.util.function.Supplier;

import org.zalsario.brownies.core.types.Type;

/**
 * Expression with the value of a supplier.
 */
@SuppressWarnings("serial")
public class ExprSupplier extends Expr {

	final Supplier<?> supplier;

	ExprSupplier(Type<?> type, Supplier<?> supplier) {
		super(null, type);
		this.supplier = supplier;
	}

	/**
	 * @param name	name of the result column
	 * @param type	type of the result column
	 */
	public static ExprSupplier of(String name, Type<?> type, Supplier<?> supplier) {
		ExprSupplier expr = new ExprSupplier(type, supplier);
		expr.name = name;
		return expr;
	}

	public Supplier<?> getSupplier() {
		return supplier;
	}
}
