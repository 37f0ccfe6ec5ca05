package org.zalsario.brownies.sql.model;

import java.util.List;

/**
 * Unique key constraint.
 */
public class UniqueKey extends Constraint {

	public UniqueKey(String name) {
		super(name);
	}

	/** Sets the columns (copied from the list). */
	public void setColumns(List<Column> cols) {
		this.columns.clear();
		this.columns.addAll(cols);
	}
}
