package org.zalsario.brownies.sql.dialect;

import org.zalsario.brownies.sql.SqlConnectionInfo;

/**
 * Represent connection information concrete to HSQLDB.
 *
 */
public class HsqlSqlConnectionInfo extends SqlConnectionInfo {

	/**
	 * At most one of mem, file and host is set, because each setter clears the others; the last
	 * call decides the mode.
	 */
	public String mem = null;
	public String file = null;
	public String host = null;
	/**
	 * -1 means no port, as restored by setMem and setFile.
	 */
	public int port = -1;

	/**
	 * Use memory-only database.<br>
	 * No physical files are required, but the in-memory data will not be persistent.
	 *
	 * @param mem unique name of in-memory database
	 * @return updated connection information
	 */
	public HsqlSqlConnectionInfo setMem(String mem) {
		this.mem = mem;
		this.file = null;
		this.host = null;
		this.port = -1;
		return this;
	}

	/**
	 * Use file-based database.
	 *
	 * @param file name of the database files
	 * @return updated connection information
	 */
	public HsqlSqlConnectionInfo setFile(String file) {
		this.file = file;
		this.mem = null;
		this.host = null;
		this.port = -1;
		return this;
	}

	/**
	 * Use network (server-based) database.
	 *
	 * @param host host of network database
	 * @param port port of network database
	 * @return updated connection information
	 */
	public HsqlSqlConnectionInfo setNet(String host, int port) {
		this.host = host;
		this.port = port;
		this.mem = null;
		this.file = null;
		return this;
	}

	// -------------------------------------------------------------------------

	/**
	 * Return unique name of in-memory database.<br>
	 * Returns null if type of database is not "in-memory".
	 *
	 * @return unique name of in-memory database or null
	 */
	public String getMem() {
		return mem;
	}

	/**
	 * Return name of the database files.<br>
	 * Returns null if type of database is not "file".
	 *
	 * @return name of file-based database or null
	 */
	public String getFile() {
		return file;
	}

	/**
	 * Return host of network database.<br>
	 * Returns null if type of database is not "network".
	 *
	 * @return host of network database or null
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Return port of network database.<br>
	 * If type of database is not "network", returns -1.
	 *
	 * @return port of network database or -1
	 */
	public int getPort() {
		return port;
	}

	// -------------------------------------------------------------------------

	/**
	 * Return JDBC URL of the database.
	 *
	 * @return url
	 */
	@Override
	public String getUrl() {
		if (url != null) {
			return url;
		} else if (mem != null) {
			return HsqlSqlConnection.JDBC_URL_PREFIX + "mem:" + mem;//$NON-NLS-1
		} else if (file != null) {
			return HsqlSqlConnection.JDBC_URL_PREFIX + "file:" + file;//$NON-NLS-1
		} else if (host != null) {
			return HsqlSqlConnection.JDBC_URL_PREFIX + "hsql://" + host + ":" + port;//$NON-NLS-1
		} else {
			// A new memory-only database is used by default
			long id = System.nanoTime();
			// Without settings, each call returns a new name, so two calls on the same object
			// point at different databases.
			return HsqlSqlConnection.JDBC_URL_PREFIX + "mem:" + id;//$NON-NLS-1
		}
	}

}
