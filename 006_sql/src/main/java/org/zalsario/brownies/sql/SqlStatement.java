/*
 * Builds SQL text and its positional argument list step by step. Each add appends text and
 * arguments in call order, so placeholders in the appended text line up with the appended
 * arguments. All constructors start from an empty builder and list and then delegate to the
 * matching add.
 */
package org.zalsario.brownies.sql;

import java.util.List;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;

public class SqlStatement {
	private StringBuilder sql;
	private IList<Object> args;

	public SqlStatement() {
		sql = new StringBuilder();
		args = GapList.create();
	}

	/**
	 * Copies the other statement's text and argument references into new containers, so later adds
	 * to either statement leave the other unchanged.
	 */
	public SqlStatement(SqlStatement stmt) {
		this.sql = new StringBuilder();
		this.args = GapList.create();
		add(stmt);
	}

	public SqlStatement(String sql) {
		this.sql = new StringBuilder();
		this.args = GapList.create();
		add(sql);
	}

	public SqlStatement(String sql, List<Object> args) {
		this.sql = new StringBuilder();
		this.args = GapList.create();
		add(sql, args);
	}

	public SqlStatement(String sql, Object... args) {
		this.sql = new StringBuilder();
		this.args = GapList.create();
		add(sql, args);
	}

	/**
	 * Appends both text and arguments, keeping the placeholders and values of the two statements
	 * in the same order.
	 */
	public SqlStatement add(SqlStatement stmt) {
		sql.append(stmt.sql);
		args.addAll(stmt.args);
		return this;
	}

	public SqlStatement add(String sql) {
		this.sql.append(sql);
		return this;
	}

	public SqlStatement add(String sql, List<Object> args) {
		this.sql.append(sql);
		this.args.addAll(args);
		return this;
	}

	public SqlStatement add(String sql, Object... args) {
		this.sql.append(sql);
		this.args.addArray(args);
		return this;
	}

	public SqlStatement addArgs(List<Object> args) {
		this.args.addAll(args);
		return this;
	}

	public SqlStatement addArgs(Object... args) {
		this.args.addArray(args);
		return this;
	}

	public SqlStatement setArgs(List<Object> args) {
		// Copies the given list into a new GapList, so later changes to the caller's list are not
		// seen here.
		this.args = GapList.create(args);
		return this;
	}

	public String getSql() {
		return sql.toString();
	}

	public void setSql(String sql) {
		// Replaces the text only and keeps the current arguments, which must still match the new
		// placeholders.
		this.sql = new StringBuilder(sql);
	}

	public IList<Object> getArgs() {
		// Returns the live list, so changes made through it alter this statement.
		return args;
	}

	@Override
	public String toString() {
		// Arguments are shown in parentheses after the SQL only when there are some; otherwise the
		// bare SQL is returned.
		if (args.isEmpty()) {
			return sql.toString();
		} else {
			return sql.toString() + " (" + args + ")";
		}
	}
}
