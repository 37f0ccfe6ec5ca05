package org.zalsario.brownies.sql.model;

/**
 * Named set of rows with columns (table or view).
 */
public class RowSet extends NamedObj {
	private ColumnList columns = new ColumnList(this);

	public RowSet(String name) {
		super(name);
	}

	public ColumnList getColumns() {
		return this.columns;
	}

	/** Called before a column is removed; throws if the column must stay. */
	protected void beforeRemoveColumn(Column column) {
	}
}
