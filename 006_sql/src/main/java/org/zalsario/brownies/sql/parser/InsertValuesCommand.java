/*
 * Parses an INSERT ... VALUES statement into table name, optional column list and value text, and
 * rebuilds it through a SqlBuilder with both lists wrapped in parentheses again.
 */
package org.zalsario.brownies.sql.parser;

import java.util.List;
import java.util.regex.Pattern;

import org.zalsario.brownies.core.regex.RegexTools;
import org.zalsario.brownies.sql.SqlConnection;
import org.zalsario.brownies.sql.SqlStatement;

/*
  INSERT INTO TABLE [(COLUMNS)] VALUES (VALUES)
*/
public class InsertValuesCommand extends SqlCommand {

	/**
	 * Group 1 is the table, group 3 the optional column list and group 4 the values, both
	 * without their parentheses.
	 */
	static final Pattern INSERT_VALUES_PATTERN = Pattern.compile(
		"^\\s*insert\\s+into\\s*([^\\s(]+)\\s*(\\((.*?)\\))?\\s*values\\s*\\((.*)\\)\\s*$",
		Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	TableClause tableClause;
	String columnsString;
	String valuesString;

	public InsertValuesCommand(SqlConnection conn) {
		super(conn, CommandType.DML);
	}

	@Override
	protected void init() {
		tableClause = new TableClause();
		columnsString = null;
		valuesString = null;
	}

	@Override
	protected boolean doParse(String sql) {
		// The values group is greedy up to the last ")", so "insert into t values (1), (2)" gives
		// group 4 as "1), (2", which buildStatement wraps back into "(1), (2)".
		List<String> parts = RegexTools.getAll(INSERT_VALUES_PATTERN, sql);
		if (parts == null) {
			return false;
		}
		tableClause.setTableName(parts.get(1));
		columnsString = parts.get(3);
		valuesString = parts.get(4);
		return true;
	}

	@Override
	public SqlStatement buildStatement(SqlBuilder builder) {
		builder.addInsert(tableClause.getTableName());
		// A null column list means none was given, so nothing is written before the VALUES
		// keyword.
		if (columnsString != null) {
			builder.addString(" (" + columnsString + ")");
		}
		builder.addKeyword(SqlCommand.VALUES);
		builder.addString("(" + valuesString + ")");
		return builder.getStatement();
	}
}
