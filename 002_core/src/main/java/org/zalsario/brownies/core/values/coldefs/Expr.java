package org.zalsario.brownies.core.values.coldefs;

import java.io.Serializable;

import org.zalsario.brownies.core.types.Type;

/**
 * Expression computing a value for a table row.
 * Name and type are null if they are taken from the referenced column.
 */
@SuppressWarnings("serial")
public abstract class Expr implements Serializable {

	ColRef colRef;
	String name;
	Type<?> type;

	Expr(ColRef colRef, Type<?> type) {
		this.colRef = colRef;
		this.type = type;
	}

	/**
	 * @return referenced column, null if the expression references none
	 */
	public ColRef getColumnRef() {
		return colRef;
	}

	public String getName() {
		return name;
	}

	public Type<?> getType() {
		return type;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + colRef + ")";
	}
}
