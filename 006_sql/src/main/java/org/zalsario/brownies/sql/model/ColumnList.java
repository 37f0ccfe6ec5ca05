package org.zalsario.brownies.sql.model;

/**
 * List of columns keyed by name. The column list of a table or view sets the columns' owner;
 * the column list of a constraint only refers to columns of a table.
 */
public class ColumnList extends NamedObjList<Column> {

	/** Column list of a constraint. */
	ColumnList() {
		super(null, null);
	}

	/** Column list of a table or view: the owner is asked before a column is removed. */
	ColumnList(RowSet owner) {
		super(col -> col.rowSet = owner, col -> {
			owner.beforeRemoveColumn(col);
			col.rowSet = null;
		});
	}
}
