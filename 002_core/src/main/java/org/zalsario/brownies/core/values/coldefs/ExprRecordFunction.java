package org.zalsario.brownies.core.values.coldefs;

import java.util.function.Function;

import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.core.values.IRecordModel;

/**
 * Expression applying a function to the whole row.
 */
@SuppressWarnings("serial")
public class ExprRecordFunction extends Expr {

	final Function<IRecordModel, ?> function;

	ExprRecordFunction(Type<?> type, Function<IRecordModel, ?> function) {
		super(null, type);
		this.function = function;
	}

	public static ExprRecordFunction of(Type<?> type, Function<IRecordModel, ?> function) {
		return new ExprRecordFunction(type, function);
	}

	public Function<IRecordModel, ?> getFunction() {
		return function;
	}
}
