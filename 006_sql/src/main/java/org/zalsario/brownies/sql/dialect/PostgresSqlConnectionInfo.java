/*
 * Holds PostgreSQL connection settings (server, port, database, plus inherited username and
 * password) and turns them into a JDBC URL. Setters return this so calls can be chained. An
 * explicit url field takes precedence over the parts.
 */
package org.zalsario.brownies.sql.dialect;

import org.zalsario.brownies.sql.SqlConnectionInfo;

public class PostgresSqlConnectionInfo extends SqlConnectionInfo {

    public String server;
    public int port;
    public String database;

    public PostgresSqlConnectionInfo() {
    }

    /**
     * Copies the base-class state through super, then the three PostgreSQL fields.
     */
    public PostgresSqlConnectionInfo(PostgresSqlConnectionInfo that) {
        super(that);

        this.server = that.server;
        this.port = that.port;
        this.database = that.database;
    }

    public PostgresSqlConnectionInfo(String server, int port, String database, String username, String password) {
    	setUsername(username);
    	setPassword(password);
    	this.server  = server;
    	this.port  = port;
    	this.database  = database;
    }
    
    @Override
    public PostgresSqlConnectionInfo setUsername(String username) {
    	super.setUsername(username);
    	return this;
    }

    @Override
    public PostgresSqlConnectionInfo setPassword(String password) {
    	super.setPassword(password);
    	return this;
    }

    /**
	 * Returns the server.
	 */
	public String getServer() {
		return server;
	}

	/**
	 * Sets the server to the specified value.
	 */
	public PostgresSqlConnectionInfo setServer(String server) {
		this.server = server;
		return this;
	}

	/**
	 * Returns the port.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Sets the port to the specified value.
	 */
	public PostgresSqlConnectionInfo setPort(int port) {
		this.port = port;
		return this;
	}

	/**
	 * Returns the database.
	 */
	public String getDatabase() {
		return database;
	}

	/**
	 * Sets the database to the specified value.
	 */
	public PostgresSqlConnectionInfo setDatabase(String database) {
		this.database = database;
		return this;
	}

	@Override
    public String getUrl() {
        if (url != null) {
            return url;
        }
        return "jdbc:postgresql://"+server+":"+ (port != 0 ? port : PostgresSqlConnection.DEFAULT_PORT) +"/"+database;
    }

}
