/*
 * Counts a table's rows by wrapping the connection's select statement for the table in its count
 * query and reading the single result as an Integer.
 */
package org.zalsario.brownies.sql;

import org.zalsario.brownies.core.logback.LogbackTools;
import org.slf4j.Logger;

public class SqlConnectionTools {

	static final Logger LOG = LogbackTools.getLogger();

	public static int getTableCount(SqlConnection conn, String table) {
		int count = conn.queryValue(	conn.getQueryCount(conn.getSqlSelectTable(table, false)),
										Integer.class);
		return count;
	}
}
