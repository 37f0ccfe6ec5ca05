/*
 * Represents a SELECT query that is either parsed from SQL text or built up through setters, then
 * rendered by buildStatement. doParse splits the comment-free SQL into a select list, a table, an
 * optional where condition and an optional order by, keeping the table and where parts in a
 * TableClause and a WhereClause. Every setter calls resetStatement, so SqlCommand.getStatement
 * rebuilds its cached statement on the next call.
 */
package org.zalsario.brownies.sql.parser;

import java.util.List;
import java.util.regex.Pattern;

import org.zalsario.brownies.core.regex.RegexTools;
import org.zalsario.brownies.sql.SqlConnection;
import org.zalsario.brownies.sql.SqlStatement;

public class SelectCommand extends SqlCommand {

	/**
	 * Example: "select a, b from t x where a=1 order by b" gives group 1 "a, b", group 2 "t x",
	 * group 4 "a=1" and group 6 "b"; groups 3 and 5 are the whole optional clauses with their
	 * keywords.
	 */
	static final Pattern SELECT_PATTERN = Pattern.compile(
		"^\\s*select\\s*(.+?)\\s+from\\s*(.+?)\\s*(\\bwhere\\s*(.+?))?\\s*(\\border\\s+by\\s*(.+?))?\\s*$",
		Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	String exprString;
	TableClause tableClause;
	WhereClause whereClause;
	String orderByString;

	public SelectCommand(SqlConnection conn) {
		super(conn, CommandType.QUERY);
	}

	@Override
	protected void init() {
		// Defaults are select list "*", no where and no order by; init runs again before each
		// parse, so nothing from an earlier parse is left over.
		this.exprString = "*";
		this.tableClause = new TableClause();
		this.whereClause = new WhereClause();
		this.orderByString = null;
	}

	@Override
	public boolean doParse(String sql) {
		List<String> parts = RegexTools.getAll(SELECT_PATTERN, sql);
		if (parts == null) {
			return false;
		}
		this.exprString = parts.get(1);
		this.tableClause.setTableString(parts.get(2));
		// When the where clause is absent this is null, which also clears any where statement or
		// where data.
		this.whereClause.setWhereString(parts.get(4));
		this.orderByString = parts.get(6);
		return true;
	}

	@Override
	public SqlStatement buildStatement(SqlBuilder builder) {
		// This must run first: it turns a where string or where data into the where statement read
		// below, and leaves an explicitly set statement as it is.
		this.whereClause.build(builder);
		builder.addSelect(this.exprString);
		builder.addFrom(this.tableClause.getTableString());
		if (this.whereClause.getWhereStatement() != null) {
			// The condition has no keyword of its own: group 4 excludes "where", and
			// WhereClause.build emits only the condition.
			builder.addKeyword(" WHERE ");
			builder.addStatement(this.whereClause.getWhereStatement());
		}
		if (this.orderByString != null) {
			builder.addOrderBy(this.orderByString);
		}
		return builder.getStatement();
	}

	public String getExprString() {
		return this.exprString;
	}

	public SelectCommand setExprString(String exprString) {
		this.exprString = exprString;
		resetStatement();
		return this;
	}

	public String getTableString() {
		return this.tableClause.getTableString();
	}

	public String getTableName() {
		return this.tableClause.getTableName();
	}

	public SelectCommand setTableName(String tableName) {
		this.tableClause.setTableName(tableName);
		resetStatement();
		return this;
	}

	public SelectCommand setTableString(String tableString) {
		this.tableClause.setTableString(tableString);
		resetStatement();
		return this;
	}

	public SqlStatement getWhereStatement() {
		return this.whereClause.getWhereStatement();
	}

	public Object getWhereData() {
		return this.whereClause.getWhereData();
	}

	public String getWhereString() {
		return this.whereClause.getWhereString();
	}

	public SelectCommand setWhereStatement(SqlStatement whereStatement) {
		this.whereClause.setWhereStatement(whereStatement);
		resetStatement();
		return this;
	}

	public SelectCommand setWhereString(String whereString) {
		this.whereClause.setWhereString(whereString);
		resetStatement();
		return this;
	}

	public SelectCommand setWhereData(Object whereData) {
		this.whereClause.setWhereData(whereData);
		resetStatement();
		return this;
	}

	public String getOrderByString() {
		return this.orderByString;
	}

	public SelectCommand setOrderByString(String orderByString) {
		this.orderByString = orderByString;
		resetStatement();
		return this;
	}
}
