package org.zalsario.brownies.sql.dialect;

import java.util.Properties;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.PropertiesFile;
import org.zalsario.brownies.core.StringTools;
import org.zalsario.brownies.sql.SqlConnectionInfo;

public class OracleSqlConnectionInfo extends SqlConnectionInfo {

	/** Added to user/password for Container Database (CDB) */
	public static final String CDB_PREFIX = "c##";

	/**
	 * Create connection info for Oracle connection using a service.<br>
	 * The URL will be: jdbc:oracle:thin:@<b>//server:port/service</b>
	 * 
	 * @param server server name
	 * @param port port number, usually 1521
	 * @param service service name
	 * @param username user name
	 * @param password password
	 * @return created connection object
	 */
	public static OracleSqlConnectionInfo ofService(String server, int port, String service, String username, String password) {
		OracleSqlConnectionInfo options = new OracleSqlConnectionInfo();
		options.server = server;
		options.port = port;
		options.service = service;
		options.username = username;
		options.password = password;
		return options;
	}

	/**
	 * Create connection info for Oracle connection using the SID.<br>
	 * The URL will be: jdbc:oracle:thin:@<b>server:port:sid</b>
	 * 
	 * @param server server name
	 * @param port port number, usually 1521
	 * @param sid sid name
	 * @param username user name
	 * @param password password
	 * @return created connection object
	 */
	public static OracleSqlConnectionInfo ofSid(String server, int port, String sid, String username, String password) {
		OracleSqlConnectionInfo options = new OracleSqlConnectionInfo();
		options.server = server;
		options.port = port;
		options.sid = sid;
		options.username = username;
		options.password = password;
		return options;
	}

	// -------------------------------------------------------------------------

	public String server;
	/**
	 * Left unset, port stays 0 and appears as 0 in the URL.
	 */
	public int port;
	public String service;
	public String sid;
	public String loginAs;

	/**
	 * fetchSize, useLongFetchSize and defaultLobPrefetchSize reach the driver only through
	 * getProperties.
	 */
	public int fetchSize = 1000;
	public boolean useLongFetchSize = false;
	public int defaultLobPrefetchSize = 8192 * 2;

	/**
	 * useCDB adds "c##" to username and password on read, while the stored values stay as set.
	 */
	public boolean useCDB;
	public boolean usePDB;

	// -------------------------------------------------------------------------

	public OracleSqlConnectionInfo() {
		// Do nothing
	}

	/**
	 * Copies every field of this class, so a field added here must also be added to this copy.
	 */
	public OracleSqlConnectionInfo(OracleSqlConnectionInfo that) {
		super(that);

		this.server = that.server;
		this.port = that.port;
		this.service = that.service;
		this.sid = that.sid;
		this.loginAs = that.loginAs;
		this.fetchSize = that.fetchSize;
		this.useLongFetchSize = that.useLongFetchSize;
		this.defaultLobPrefetchSize = that.defaultLobPrefetchSize;
		this.useCDB = that.useCDB;
		this.usePDB = that.usePDB;
	}

	/**
	 * Get username.<br>
	 * Adds prefix of CDB if required.
	 * 
	 * @return current username
	 */
	@Override
	public String getUsername() {
		if (useCDB) {
			// For example, the stored username "app" is returned as "c##app".
			return StringTools.addHead(super.getUsername(), CDB_PREFIX);
		} else {
			return super.getUsername();
		}
	}

	/**
	 * Get password.<br>
	 * Adds prefix of CDB if required.
	 * 
	 * @return current password
	 */
	@Override
	public String getPassword() {
		if (useCDB) {
			return StringTools.addHead(super.getPassword(), CDB_PREFIX);
		} else {
			return super.getPassword();
		}
	}

	/**
	 * Set username.
	 * 
	 * @param username username to set
	 * @return updated connection information
	 */
	@Override
	public OracleSqlConnectionInfo setUsername(String username) {
		// Overridden only to narrow the return type, so chained calls keep
		// OracleSqlConnectionInfo.
		super.setUsername(username);
		return this;
	}

	/**
	 * Set password.
	 * 
	 * @param password password to set
	 * @return updated connection information
	 */
	@Override
	public OracleSqlConnectionInfo setPassword(String password) {
		super.setPassword(password);
		return this;
	}

	@Override
	public OracleSqlConnection getConnection() {
		// Throws ClassCastException if the base class returns a connection of another type.
		return (OracleSqlConnection) super.getConnection();
	}

	public String getServer() {
		return server;
	}

	public OracleSqlConnectionInfo setServer(String server) {
		this.server = server;
		return this;
	}

	public int getPort() {
		return port;
	}

	public OracleSqlConnectionInfo setPort(int port) {
		this.port = port;
		return this;
	}

	public String getLoginAs() {
		return loginAs;
	}

	public OracleSqlConnectionInfo setLoginAs(String loginAs) {
		this.loginAs = loginAs;
		return this;
	}

	public String getService() {
		return service;
	}

	public OracleSqlConnectionInfo setService(String service) {
		this.service = service;
		return this;
	}

	public boolean isUseCDB() {
		return useCDB;
	}

	public OracleSqlConnectionInfo setUseCDB(boolean useCDB) {
		this.useCDB = useCDB;
		return this;
	}

	public boolean isUsePDB() {
		return usePDB;
	}

	public OracleSqlConnectionInfo setUsePDB(boolean usePDB) {
		this.usePDB = usePDB;
		return this;
	}

	@Override
	public String getUrl() {
		// An explicit url wins. Otherwise service is used when set, else sid.
		if (url != null) {
			return url;
		}

		CheckTools.checkOneNonNullMsg("One of service or SID must be set", service, sid);
		if (service != null) {
			// Server "db", port 1521 and service "orcl" give "jdbc:oracle:thin:@//db:1521/orcl".
			return getServiceUrl(server, port, service);
		} else {
			// Server "db", port 1521 and SID "orcl" give "jdbc:oracle:thin:@db:1521:orcl".
			return getSidUrl(server, port, sid);
		}
	}

	@Override
	public Properties getProperties() {
		PropertiesFile props = new PropertiesFile();
		// defaultRowPrefetch sets how many rows the driver fetches per round trip, 1000 by
		// default.
		props.setInt("defaultRowPrefetch", fetchSize);
		props.setBoolean("useFetchSizeWithLongColumn", useLongFetchSize);
		props.setInt("oracle.jdbc.defaultLobPrefetchSize", defaultLobPrefetchSize);
		// Log in as internal database administrator (SYSDBA, SYSOPER)
		if (loginAs != null) {
			props.setString("internal_logon", loginAs);
		}
		return props.getProperties();
	}

	// -------------------------------------------------------------------------
	// -------------------------------------------------------------------------

	/**
	 * Return JDBC URL for connection using the SID.
	 * 
	 * @param server server name
	 * @param port port number, usually 1521
	 * @param sid SID name
	 * @return JDBC URL
	 */
	public static String getSidUrl(String server, int port, String sid) {
		CheckTools.checkNonNull(server, "server must be set");
		CheckTools.checkNonNull(sid, "sid must be set");
		String url = "jdbc:oracle:thin:@" + server + ":" + port + ":" + sid;
		return url;
	}

	public static String getServiceUrl(String server, int port, String service) {
		CheckTools.checkNonNull(server, "server must be set");
		CheckTools.checkNonNull(service, "service must be set");
		String url = "jdbc:oracle:thin:@//" + server + ":" + port + "/" + service;
		return url;
	}

	// JDBC URL for a service with the credentials included
	public static String getServiceUrl(String server, int port, String service, String username, String password) {
		// No checks are made here, so a null part appears as the text "null" in the URL.
		String url = "jdbc:oracle:thin:" + username + "/" + password + "@//" + server + ":" + port + "/" + service;
		return url;
	}

}
