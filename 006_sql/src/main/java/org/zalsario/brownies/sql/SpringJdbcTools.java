package org.zalsario.brownies.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Helpers for Spring JDBC.
 */
public class SpringJdbcTools {

	/**
	 * Pull-style reader: {@link #query} executes the query and hands the open result set to
	 * {@link #extractData}, and the rows are then read through {@link #getResultSet()} until
	 * {@link #close()} releases result set, statement and connection.
	 */
	public static class ResultSetReader implements ResultSetExtractor<Void> {
		private DataSource dataSource;
		private Connection conn;
		private PreparedStatement stmt;
		private ResultSet rs;

		/**
		 * Executes the query with the template's data source (a connection bound to the current
		 * transaction is used). On failure, everything is released and the exception is translated
		 * by the template.
		 */
		public void query(JdbcTemplate jt, String sql, Object[] args) {
			this.dataSource = jt.getDataSource();
			this.conn = DataSourceUtils.getConnection(this.dataSource);
			try {
				this.stmt = this.conn.prepareStatement(sql);
				new ArgumentPreparedStatementSetter(args).setValues(this.stmt);
				extractData(this.stmt.executeQuery());
			} catch (SQLException e) {
				close();
				throw jt.getExceptionTranslator().translate("pullQuery", sql, e);
			}
		}

		/** Keeps the result set open for reading. */
		@Override
		public Void extractData(ResultSet rs) throws SQLException, DataAccessException {
			this.rs = rs;
			return null;
		}

		public ResultSet getResultSet() {
			return this.rs;
		}

		/** Releases result set, statement and connection. Closing again does nothing. */
		public void close() {
			JdbcUtils.closeResultSet(this.rs);
			JdbcUtils.closeStatement(this.stmt);
			if (this.conn != null) {
				DataSourceUtils.releaseConnection(this.conn, this.dataSource);
			}
			this.rs = null;
			this.stmt = null;
			this.conn = null;
		}
	}
}
