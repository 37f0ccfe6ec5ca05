package org.zalsario.brownies.sql.model;

import java.util.List;

/**
 * Foreign key constraint: its columns reference the columns of a (referenced) table in the same
 * order.
 */
public class ForeignKey extends Constraint {
	private ColumnList refColumns = new ColumnList();

	public ForeignKey(String name) {
		super(name);
	}

	/** Sets the columns and the referenced columns (copied from the lists). */
	public void setColumns(List<Column> cols, List<Column> refCols) {
		this.columns.clear();
		this.columns.addAll(cols);
		this.refColumns.clear();
		this.refColumns.addAll(refCols);
	}

	public ColumnList getRefColumns() {
		return this.refColumns;
	}

	/** Returns the table of the referenced columns, or null if there are none. */
	public DbTable getRefTable() {
		return (this.refColumns.isEmpty() ? null : (DbTable) this.refColumns.get(0).getRowSet());
	}

	/** Returns the names of the referenced columns. */
	public List<String> getRefNames() {
		return getNames(this.refColumns);
	}
}
