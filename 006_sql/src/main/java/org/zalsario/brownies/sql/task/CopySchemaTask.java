package org.zalsario.brownies.sql.task;

import java.util.List;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.sql.SqlConnection;
import org.zalsario.brownies.sql.SqlConnection.DbType;
import org.zalsario.brownies.sql.model.Column;
import org.zalsario.brownies.sql.model.Constraint;
import org.zalsario.brownies.sql.model.DbSchema;
import org.zalsario.brownies.sql.model.DbTable;
import org.zalsario.brownies.sql.model.ForeignKey;

/**
 * Copies the tables of the source connection (see {@link #setConnection}) with their rows to the
 * target connection (see {@link org.zalsario.brownies.sql.SqlConnection#copySchema()}).
 */
public class CopySchemaTask extends SchemaTask {
	private SqlConnection targetConn;
	private boolean createTables = true;

	public CopySchemaTask setTargetConnection(SqlConnection targetConn) {
		this.targetConn = targetConn;
		return this;
	}

	/**
	 * If true (default), the tables are created in the target with their primary, unique and
	 * foreign keys. Otherwise the rows are copied into existing tables.
	 */
	public CopySchemaTask setCreateTables(boolean createTables) {
		this.createTables = createTables;
		return this;
	}

	@Override
	public void run() {
		CheckTools.checkNonNull(this.conn, "connection");
		CheckTools.checkNonNull(this.targetConn, "target connection");

		DbSchema schema = this.conn.querySchema(false);
		if (this.createTables) {
			// Column types are mapped again by the target from their Java types
			for (DbTable table : schema.getTableViews()) {
				for (Column col : table.getColumns()) {
					col.setDbType(new DbType(col.getDbType().getJavaType()));
				}
			}
			this.targetConn.createAllTables(schema, true, true, false);
			// The target's cached schema misses the new tables
			this.targetConn.setSchema(null);
		}
		// Referenced tables first, so existing foreign keys are satisfied
		List<String> tables = schema.getTableNamesByDependency(true);
		for (String table : tables) {
			this.conn.copyTable(this.targetConn, table, false, this.conn.getSqlSelectTable(table, false));
		}
		// Foreign keys come last, as rows of a table may reference rows copied after them
		if (this.createTables) {
			for (Constraint cons : schema.getConstraints()) {
				if (cons instanceof ForeignKey) {
					this.targetConn.createTableConstraint(cons);
				}
			}
		}
	}
}
