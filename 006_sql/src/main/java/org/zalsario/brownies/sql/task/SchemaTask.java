package org.zalsario.brownies.sql.task;

import org.zalsario.brownies.sql.SqlConnection;

/**
 * Task working on the schema of a connection. Configure it, then call {@link #run()}.
 */
public abstract class SchemaTask {
	protected SqlConnection conn;

	/** Sets the connection whose schema the task works on. */
	public SchemaTask setConnection(SqlConnection conn) {
		this.conn = conn;
		return this;
	}

	public abstract void run();
}
