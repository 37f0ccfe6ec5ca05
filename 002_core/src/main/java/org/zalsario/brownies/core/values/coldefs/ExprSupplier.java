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

	public static ExprSupplier of(Type<?> type, Supplier<?> supplier) {
		return new ExprSupplier(type, supplier);
	}

	public Supplier<?> getSupplier() {
		return supplier;
	}
}
