package org.zalsario.brownies.sql;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Connections for the tests: H2 and HSQLDB in memory, PostgreSQL and MariaDB from the settings
 * BROWNIES_PG_URL, BROWNIES_MARIADB_URL, BROWNIES_DB_USER and BROWNIES_DB_PASSWORD (system
 * property or environment variable, set by .ci/services).
 */
public class TestDbs {
	static final AtomicInteger count = new AtomicInteger();

	/** Returns a name unique in this run, e.g. for a database or PostgreSQL schema. */
	public static String uniqueName(String prefix) {
		return prefix + ProcessHandle.current().pid() + "_" + count.incrementAndGet();
	}

	public static String setting(String name) {
		String value = System.getProperty(name, System.getenv(name));
		if (value == null) {
			throw new IllegalStateException("Setting " + name + " missing (source .ci/services)");
		}
		return value;
	}

	/** New empty H2 database in memory. */
	public static SqlConnection h2() {
		return SqlConnection.getConnection("jdbc:h2:mem:" + uniqueName("h2"));
	}

	/** New empty HSQLDB database in memory. */
	public static SqlConnection hsql() {
		return SqlConnection.getConnection("jdbc:hsqldb:mem:" + uniqueName("hs"), "SA", "");
	}

	public static SqlConnection pg(String schema) {
		String url = setting("BROWNIES_PG_URL");
		if (schema != null) {
			url += (url.contains("?") ? "&" : "?") + "currentSchema=" + schema;
		}
		return SqlConnection.getConnection(url, setting("BROWNIES_DB_USER"), setting("BROWNIES_DB_PASSWORD"));
	}

	/**
	 * Connection to a new PostgreSQL schema of its own, so tests never see each other's tables.
	 * {@link #dropPg(SqlConnection)} drops the schema.
	 */
	public static SqlConnection pgSchema() {
		String schema = uniqueName("sq");
		SqlConnection admin = pg(null);
		admin.execute("create schema " + schema);
		admin.commit();
		admin.close();
		return pg(schema);
	}

	public static void dropPg(SqlConnection conn) {
		conn.rollback();
		conn.execute("drop schema " + conn.getSchemaName() + " cascade");
		conn.commit();
		conn.close();
	}

	public static SqlConnection mariadb() {
		return SqlConnection.getConnection(setting("BROWNIES_MARIADB_URL"), setting("BROWNIES_DB_USER"), setting("BROWNIES_DB_PASSWORD"));
	}
}
