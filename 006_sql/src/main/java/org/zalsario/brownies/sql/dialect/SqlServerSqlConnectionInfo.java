/*
 * Holds SQL Server connection settings: server, port, optional instance and database, plus the
 * inherited username and password. getUrl builds the JDBC URL from these settings unless an
 * explicit url is already set. The factory methods chain of to ofDatabase to ofInstance, each
 * passing null for the parts it leaves out. The setters return this so that calls can be chained.
 */
package org.zalsario.brownies.sql.dialect;

import org.zalsario.brownies.sql.SqlConnectionInfo;

public class SqlServerSqlConnectionInfo extends SqlConnectionInfo {

	public String server;
	public int port;
	public String instance;
	public String database;

	public static SqlServerSqlConnectionInfo of(String server, int port, String username, String password) {
		return ofDatabase(server, port, null, username, password);
	}

	public static SqlServerSqlConnectionInfo ofDatabase(String server, int port, String database, String username, String password) {
		return ofInstance(server, port, null, database, username, password);
	}

	public static SqlServerSqlConnectionInfo ofInstance(String server, int port, String instance, String database, String username, String password) {
		SqlServerSqlConnectionInfo options = new SqlServerSqlConnectionInfo();
		options.server = server;
		options.port = port;
		options.instance = instance;
		options.database = database;
		options.username = username;
		options.password = password;
		return options;
	}

	public SqlServerSqlConnectionInfo() {
		// Do nothing
	}

	/**
	 * Copy constructor: the base class copies its fields, then the SQL Server-specific ones are
	 * copied.
	 */
	public SqlServerSqlConnectionInfo(SqlServerSqlConnectionInfo that) {
		super(that);

		this.server = that.server;
		this.port = that.port;
		this.instance = that.instance;
		this.database = that.database;
	}

	@Override
	public SqlServerSqlConnectionInfo setUsername(String username) {
		super.setUsername(username);
		return this;
	}

	@Override
	public SqlServerSqlConnectionInfo setPassword(String password) {
		super.setPassword(password);
		return this;
	}

	@Override
	public SqlServerSqlConnection getConnection() {
		// The cast assumes the base class built a SqlServerSqlConnection from this info; any other
		// connection type throws ClassCastException.
		return (SqlServerSqlConnection) super.getConnection();
	}

	public SqlServerSqlConnectionInfo setServer(String server) {
		this.server = server;
		return this;
	}

	public String getServer() {
		return this.server;
	}

	public SqlServerSqlConnectionInfo setPort(int port) {
		this.port = port;
		return this;
	}

	public int getPort() {
		return this.port;
	}

	public SqlServerSqlConnectionInfo setInstance(String instance) {
		this.instance = instance;
		return this;
	}

	public String getInstance() {
		return this.instance;
	}

	public SqlServerSqlConnectionInfo setDatabase(String database) {
		this.database = database;
		return this;
	}

	public String getDatabase() {
		return this.database;
	}

	@Override
	public String getUrl() {
		// An explicitly set url takes precedence over all of the individual fields.
		if (this.url != null) {
			return this.url;
		}
		// jdbc:sqlserver://[serverName[\instanceName][:portNumber]][;property=value[;property=value]]
		String url = "jdbc:sqlserver://" + this.server + ":" + this.port;
		if (this.instance != null) {
			url += ";instanceName=" + this.instance;
		}
		if (this.database != null) {
			url += ";databaseName=" + this.database;
		}
		return url;
	}

}
