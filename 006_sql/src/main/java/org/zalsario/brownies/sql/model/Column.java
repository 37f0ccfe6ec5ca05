package org.zalsario.brownies.sql.model;

import org.zalsario.brownies.sql.SqlConnection.DbType;

/**
 * Column of a table or view.
 */
public class Column extends NamedObj {
	private DbType dbType;
	/** Table or view the column belongs to, set when it is added to its column list. */
	RowSet rowSet;

	public Column(String name) {
		super(name);
	}

	public Column(String name, DbType dbType) {
		super(name);
		this.dbType = dbType;
	}

	public DbType getDbType() {
		return this.dbType;
	}

	public void setDbType(DbType dbType) {
		this.dbType = dbType;
	}

	public RowSet getRowSet() {
		return this.rowSet;
	}
}
