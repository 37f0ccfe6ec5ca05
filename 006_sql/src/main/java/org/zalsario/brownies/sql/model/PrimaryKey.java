package org.zalsario.brownies.sql.model;

import java.util.List;

/**
 * Primary key constraint.
 */
public class PrimaryKey extends Constraint {

	public PrimaryKey(String name) {
		super(name);
	}

	/** Sets the columns (copied from the list). */
	public void setColumns(List<Column> cols) {
		this.columns.clear();
		this.columns.addAll(cols);
	}
}
