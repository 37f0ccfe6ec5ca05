package org.zalsario.brownies.sql.task;

import org.zalsario.brownies.sql.SqlConnection;
import org.zalsario.brownies.sql.SqlConnection.DbType;
import org.zalsario.brownies.sql.model.Column;
import org.zalsario.brownies.sql.model.Constraint;
import org.zalsario.brownies.sql.model.DbSchema;
import org.zalsario.brownies.sql.model.DbTable;
import org.zalsario.brownies.sql.model.ForeignKey;

/**
 * Copies the tables of the source connection (see {@link #setConnection}) with their keys and rows
 * to the target connection (see {@link org.zalsario.brownies.sql.SqlConnection#copySchema()}).
 */
public class CopySchemaTask extends SchemaTask {
	private SqlConnection targetConn;

	public CopySchemaTask setTargetConnection(SqlConnection targetConn) {
		this.targetConn = targetConn;
		return this;
	}

	@Override
	public void run() {
		DbSchema schema = this.conn.querySchema(false);
		// Column types are mapped again by the target from their Java types
		for (DbTable table : schema.getTableViews()) {
			for (Column col : table.getColumns()) {
				col.setDbType(new DbType(col.getDbType().getJavaType()));
			}
		}
		this.targetConn.createAllTables(schema, true, true, false);
		// The target's cached schema misses the new tables
		this.targetConn.setSchema(null);
		for (String table : schema.getTableNamesByDependency(true)) {
			this.conn.copyTable(this.targetConn, table, false, this.conn.getSqlSelectTable(table, false));
		}
		// Foreign keys come last, as rows of a table may reference rows copied after them
		for (Constraint cons : schema.getConstraints()) {
			if (cons instanceof ForeignKey) {
				this.targetConn.createTableConstraint(cons);
			}
		}
	}
}
