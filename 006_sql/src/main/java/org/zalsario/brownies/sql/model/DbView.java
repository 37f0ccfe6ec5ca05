package org.zalsario.brownies.sql.model;

/**
 * SQL view. It is kept in the table list of its schema, so it is a (constraint-less) table.
 */
public class DbView extends DbTable {

	public DbView(String name) {
		super(name);
	}
}
