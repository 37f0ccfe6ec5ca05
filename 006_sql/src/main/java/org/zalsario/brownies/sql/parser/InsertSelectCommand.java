/*
 * Parses an INSERT ... SELECT statement into table name, optional column list and select text, and
 * writes them back in that order through a SqlBuilder. The select part is not parsed further and
 * is passed on as raw text.
 */
package org.zalsario.brownies.sql.parser;

import java.util.List;
import java.util.regex.Pattern;

import org.zalsario.brownies.core.regex.RegexTools;
import org.zalsario.brownies.sql.SqlConnection;
import org.zalsario.brownies.sql.SqlStatement;

/*
  INSERT INTO TABLE [(COLUMNS)] SELECT ...
*/
public class InsertSelectCommand extends SqlCommand {

	/**
	 * Group 1 is the table, group 3 the optional column list without its parentheses and group 4
	 * the whole select statement.
	 */
	static final Pattern INSERT_SELECT_PATTERN = Pattern.compile(
		"^\\s*insert\\s+into\\s*([^\\s(]+)\\s*(\\((.*?)\\))?\\s*(select\\s.+?)\\s*$",
		Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	TableClause tableClause;
	String columnsString;
	String selectString;

	public InsertSelectCommand(SqlConnection conn) {
		super(conn, CommandType.DML);
	}

	@Override
	protected void init() {
		tableClause = new TableClause();
		columnsString = null;
		selectString = null;
	}

	@Override
	protected boolean doParse(String sql) {
		// For "insert into emp2 (id, name) select id, name from emp", group 1 is "emp2", group 3
		// "id, name" and group 4 "select id, name from emp"; the table name ends at whitespace or
		// "(".
		List<String> parts = RegexTools.getAll(INSERT_SELECT_PATTERN, sql);
		if (parts == null) {
			return false;
		}
		tableClause.setTableName(parts.get(1));
		columnsString = parts.get(3);
		selectString = parts.get(4);
		return true;
	}

	@Override
	public SqlStatement buildStatement(SqlBuilder builder) {
		builder.addInsert(tableClause.getTableName());
		// A null column list means none was given, so no parentheses are written.
		if (columnsString != null) {
			builder.addString(" (" + columnsString + ")");
		}
		builder.addString(" " + selectString);
		return builder.getStatement();
	}
}
