package org.zalsario.brownies.sql.model;

/**
 * Table or view, which may belong to a schema.
 */
public class TableView extends RowSet {
	/** Set when added to a schema. */
	DbSchema schema;

	public TableView(String name) {
		super(name);
	}

	public DbSchema getSchema() {
		return this.schema;
	}
}
