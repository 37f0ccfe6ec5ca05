package org.zalsario.brownies.sql.model;

import java.util.List;

import org.zalsario.brownies.collections.GapList;

/**
 * Constraint of a table on some of its columns (primary key, unique key or foreign key).
 */
public abstract class Constraint extends NamedObj {
	private DbTable table;
	ColumnList columns = new ColumnList();

	protected Constraint(String name) {
		super(name);
	}

	/** Table of the constraint, set when the constraint is added to the table. */
	public DbTable getTable() {
		return this.table;
	}

	void setTable(DbTable table) {
		this.table = table;
	}

	public ColumnList getColumns() {
		return this.columns;
	}

	/** Returns the names of the columns. */
	public List<String> getNames() {
		return getNames(this.columns);
	}

	static List<String> getNames(ColumnList columns) {
		GapList<String> names = GapList.create();
		columns.forEach(col -> names.add(col.getName()));
		return names;
	}
}
