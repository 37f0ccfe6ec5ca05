/*
 * Holds a URL, username, password and optional extra driver properties for opening a SQL
 * connection, and opens one through SqlConnection.getConnection. A single string in the form
 * "user/pass@jdbc:..." is split into its three parts, and any other string is taken as the plain
 * URL. Equality and hashing cover all four fields.
 */
package org.zalsario.brownies.sql;

import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.zalsario.brownies.core.ObjectHelper;
import org.zalsario.brownies.core.print.PrintTools;
import org.zalsario.brownies.core.regex.RegexTools;

public class SqlConnectionInfo {
	protected String url;
	protected String username;
	protected String password;
	protected Properties properties;

	public SqlConnectionInfo() {
	}

	/**
	 * Puts the other object's entries into a new Properties, so adding entries to one object's
	 * properties does not affect the other's. A null properties value stays null.
	 */
	public SqlConnectionInfo(SqlConnectionInfo that) {
		this.url = that.url;
		this.username = that.username;
		this.password = that.password;
		if (that.properties != null) {
			this.properties = new Properties();
			this.properties.putAll(that.properties);
		}
	}

	public SqlConnectionInfo(String url) {
		// For "scott/secret@jdbc:x:y", groups 1 to 3 give username "scott", password "secret" and
		// URL "jdbc:x:y". With no match, the string becomes the URL and the credentials stay null.
		List<String> parts = RegexTools.getAll(CONN_PATTERN, url);
		if (parts == null) {
			init(url, null, null, null);
		} else {
			init(parts.get(3), parts.get(1), parts.get(2), null);
		}
	}

	public SqlConnectionInfo(String url, String username, String password) {
		this(url, username, password, null);
	}

	public SqlConnectionInfo(String url, String username, String password, Properties properties) {
		init(url, username, password, properties);
	}

	/**
	 * Stores the given Properties reference as it is, so the caller's object stays shared with
	 * this one.
	 */
	void init(String url, String username, String password, Properties properties) {
		this.url = url;
		this.username = username;
		this.password = password;
		this.properties = properties;
	}

	public SqlConnection getConnection() {
		// Each call asks SqlConnection for a connection built from this object's current fields.
		return SqlConnection.getConnection(this);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public SqlConnectionInfo setUsername(String username) {
		this.username = username;
		return this;
	}

	public String getPassword() {
		return password;
	}

	public SqlConnectionInfo setPassword(String password) {
		this.password = password;
		return this;
	}

	public Properties getProperties() {
		return properties;
	}

	public SqlConnectionInfo setProperties(Properties properties) {
		this.properties = properties;
		return this;
	}

	@Override
	public int hashCode() {
		return ObjectHelper.implHashCode(this, SqlConnectionInfo::getUrl, SqlConnectionInfo::getUsername,
				SqlConnectionInfo::getPassword, SqlConnectionInfo::getProperties);
	}

	@Override
	public boolean equals(Object that) {
		return ObjectHelper.implEquals(this, that, SqlConnectionInfo::getUrl, SqlConnectionInfo::getUsername,
				SqlConnectionInfo::getPassword, SqlConnectionInfo::getProperties);
	}

	@Override
	public String toString() {
		return PrintTools.printToString(this);
	}

	/**
	 * Anchored at both ends, and the URL part must start with "jdbc:".
	 */
	static final Pattern CONN_PATTERN = Pattern.compile("^(.+?)/(.+?)@(jdbc:.+?)$");
}
