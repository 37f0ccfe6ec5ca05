package org.zalsario.brownies.sql.task;

import org.zalsario.brownies.core.CheckTools;

/**
 * Clears the schema of a connection (see {@link org.zalsario.brownies.sql.SqlConnection#clearSchema()}).
 */
public class ClearSchemaTask extends SchemaTask {

	/** How the schema is cleared. */
	public enum Mode {
		/** Drop all objects (tables, views, sequences, ...) */
		DROP_ALL_OBJECTS,
		/** Drop all tables, with the foreign keys referencing them */
		DROP_TABLES,
		/** Delete all rows of all tables */
		DELETE_ROWS,
		/** Truncate all tables */
		TRUNCATE_TABLES
	}

	private Mode mode = Mode.DROP_TABLES;

	/** Sets the mode (default: DROP_TABLES). */
	public ClearSchemaTask setMode(Mode mode) {
		this.mode = mode;
		return this;
	}

	@Override
	public void run() {
		CheckTools.checkNonNull(this.conn, "connection");
		switch (this.mode) {
		case DROP_ALL_OBJECTS:
			this.conn.dropAllObjects();
			// The cached schema information is gone with the objects
			this.conn.setSchema(null);
			break;
		case DROP_TABLES:
			this.conn.dropAllTables();
			break;
		case DELETE_ROWS:
			this.conn.deleteAllTables();
			break;
		case TRUNCATE_TABLES:
			this.conn.truncateAllTables();
			break;
		}
	}
}
