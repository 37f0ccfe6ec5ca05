/*
 * Holds the H2 settings and builds the JDBC URL from them, unless the base class already has a
 * URL. A null file gives an in-memory database named by mem; otherwise a file database is used.
 * Flags, credentials and an init command are added as ";KEY=value" options, and the setters return
 * this for chaining.
 */
package org.zalsario.brownies.sql.dialect;

import org.zalsario.brownies.sql.SqlConnectionInfo;

/**
 * Connection information for H2 database.
 *
 * @see H2SqlConnection
 */
public class H2SqlConnectionInfo extends SqlConnectionInfo {

	/**
	 * Name of the in-memory database, read only when file is null.
	 */
	public String mem;

	/** File of database */
	public String file;

	/** Database should only be opened if it already exists */
	public boolean ifExists = false;

	/** Enable automatic mixed mode */
	public boolean autoServer = false;

	/** Initialize database by executing SQL command */
	public String init;

	//--------------------------------------------------------------------------

	@Override
	public H2SqlConnection getConnection() {
		// Only narrows the return type; the cast holds when the base class creates an
		// H2SqlConnection for this info.
		return (H2SqlConnection) super.getConnection();
	}

	//--------------------------------------------------------------------------

	public H2SqlConnectionInfo() {
	}

	//--------------------------------------------------------------------------

	public H2SqlConnectionInfo setFile(String file) {
		this.file = file;
		return this;
	}

	public String getFile() {
		return file;
	}

	public H2SqlConnectionInfo setMem(String mem) {
		this.mem = mem;
		return this;
	}

	public String getMem() {
		return mem;
	}

	public H2SqlConnectionInfo setInit(String init) {
		this.init = init;
		return this;
	}

	public H2SqlConnectionInfo setIfExists(boolean ifExists) {
		this.ifExists = ifExists;
		return this;
	}

	//--------------------------------------------------------------------------

	@Override
	public String getUrl() {
		// An explicit URL wins, and every field below is then ignored.
		if (url != null) {
			return url;
		}

		String url = H2SqlConnection.JDBC_URL_PREFIX;
		// For example, file "data/db" with ifExists gives "jdbc:h2:file:data/db;IFEXISTS=TRUE",
		// while null file and null mem give "jdbc:h2:mem:".
		if (file == null) {
			// In memory database
			url += "mem:" + (mem != null ? mem : "");
		} else {
			url += "file:" + file;
		}

		// ";option=value"...
		if (ifExists) {
			url += ";IFEXISTS=TRUE";
		}
		if (autoServer) {
			url += ";AUTO_SERVER=TRUE";
		}
		// Username and password from the base class become USER and PASSWORD options, in the order
		// of these checks.
		if (getUsername() != null) {
			url += ";USER=" + getUsername();
		}
		if (getPassword() != null) {
			url += ";PASSWORD=" + getPassword();
		}
		if (init != null) {
			url += ";INIT=" + init;
		}

		return url;
	}
}
