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

	/**
	 * @param name	name of the result column
	 * @param type	type of the result column
	 */
	public static ExprRecordFunction of(String name, Type<?> type, Function<IRecordModel, ?> function) {
		ExprRecordFunction expr = new ExprRecordFunction(type, function);
		expr.name = name;
		return expr;
	}

	public Function<IRecordModel, ?> getFunction() {
		return function;
	}
}
