/*
 * Splits update statement text into a table, a set expression and an optional where condition with
 * one regular expression, then rebuilds a statement from those parts. doParse fills the clauses
 * that init creates. buildStatement writes the update text, the set expression and, only when the
 * where clause yields a statement, the where part. Each setter changes one part and then calls
 * resetStatement.
 */
package org.zalsario.brownies.sql.parser;

import java.util.List;
import java.util.regex.Pattern;

import org.zalsario.brownies.core.regex.RegexTools;
import org.zalsario.brownies.sql.SqlConnection;
import org.zalsario.brownies.sql.SqlStatement;

/*
  UPDATE TABLE [WHERE]
*/
public class UpdateCommand extends SqlCommand {

	/**
	 * Lazy groups make the first " set" end the table and the first " where" end the set part.
	 * Group 4 is the optional where condition without its keyword, null when no where is present.
	 */
	static final Pattern UPDATE_PATTERN = Pattern.compile("^" + "\\s*update" +
	        "\\s*(.+?)" + // table
	        "\\s+set" +
	        "\\s*(.+?)" + // setString
	        "(\\s+where" +
	        "\\s*(.+?))?" + // whereString
	        "$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * These parts are filled by doParse or the setters; init replaces them with empty clauses and
	 * a null set string.
	 */
	TableClause tableClause;
	String setString;
	WhereClause whereClause;

	public UpdateCommand(SqlConnection conn) {
		super(conn, CommandType.DML);
	}

	@Override
	protected void init() {
		tableClause = new TableClause();
		setString = null;
		whereClause = new WhereClause();
	}

	@Override
	public boolean doParse(String sql) {
		List<String> parts = RegexTools.getAll(UPDATE_PATTERN, sql);
		// A null result counts as no match, so false is returned and the fields keep their values.
		if (parts == null) {
			return false;
		}
		// Group indices follow the pattern: 1 table, 2 set expression, 4 where condition.
		tableClause.setTableString(parts.get(1));

		// For "update t set a = 1 where id = 2" the lazy groups give table "t", set "a = 1" and
		// where "id = 2". Lazy matching stops the set part at the first point where the optional
		// where group and the end of input can both match.
		setString = parts.get(2);

		// Group 4 is null when the text has no where part, and it is passed on as is.
		whereClause.setWhereString(parts.get(4));
		return true;
	}

	@Override
	public SqlStatement buildStatement(SqlBuilder builder) {
		// The where clause is built before any update text is written; its statement, if any, is
		// appended after the set part.
		whereClause.build(builder);

		builder.addUpdate(tableClause.getTableString());

		builder.addKeyword("set");
		builder.addString(setString);

		// Without a where statement the update has no condition and applies to all rows of the
		// table.
		if (whereClause.getWhereStatement() != null) {
			builder.addKeyword(SqlCommand.WHERE);
			builder.addStatement(whereClause.getWhereStatement());
		}

		return builder.getStatement();
	}

	public String getTableString() {
		return tableClause.getTableString();
	}

	public String getTableName() {
		return tableClause.getTableName();
	}

	public UpdateCommand setTableName(String tableName) {
		this.tableClause.setTableName(tableName);
		resetStatement();
		return this;
	}

	public UpdateCommand setTableString(String tableString) {
		this.tableClause.setTableString(tableString);
		resetStatement();
		return this;
	}

	public String getSetString() {
		return setString;
	}

	public UpdateCommand setSetString(String setString) {
		this.setString = setString;
		resetStatement();
		return this;
	}

	public SqlStatement getWhereStatement() {
		return whereClause.getWhereStatement();
	}

	public Object getWhereData() {
		return whereClause.getWhereData();
	}

	public String getWhereString() {
		return whereClause.getWhereString();
	}

	public UpdateCommand setWhereStatement(SqlStatement whereStatement) {
		whereClause.setWhereStatement(whereStatement);
		resetStatement();
		return this;
	}

	public UpdateCommand setWhereString(String whereString) {
		whereClause.setWhereString(whereString);
		resetStatement();
		return this;
	}

	/**
	 * All three where setters pass their value straight to the same where clause.
	 */
	public UpdateCommand setWhereData(Object whereData) {
		whereClause.setWhereData(whereData);
		resetStatement();
		return this;
	}

}
