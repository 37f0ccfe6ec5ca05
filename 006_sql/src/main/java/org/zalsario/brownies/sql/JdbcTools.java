package org.zalsario.brownies.sql;

import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for plain JDBC.
 */
public class JdbcTools {

	private static final Logger LOG = LoggerFactory.getLogger(JdbcTools.class);

	/**
	 * Closes the statement. Null is allowed, and a failure is only logged.
	 */
	public static void close(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				LOG.debug("Closing statement failed", e);
			}
		}
	}
}
