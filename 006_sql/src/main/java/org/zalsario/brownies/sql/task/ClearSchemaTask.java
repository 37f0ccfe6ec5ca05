package org.zalsario.brownies.sql.task;

/**
 * Clears the schema of a connection (see {@link org.zalsario.brownies.sql.SqlConnection#clearSchema()}):
 * drops all tables, with the foreign keys referencing them.
 */
public class ClearSchemaTask extends SchemaTask {

	@Override
	public void run() {
		this.conn.dropAllTables();
	}
}
