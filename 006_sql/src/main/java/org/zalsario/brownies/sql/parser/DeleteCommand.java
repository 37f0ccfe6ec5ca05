/*
 * Parses a DELETE statement into a table clause and an optional where clause, then rebuilds it
 * through a SqlBuilder. doParse writes into the clauses that init creates, and buildStatement
 * reads them back, so the clauses must exist before a parse and a parse must come before the
 * build.
 */
package org.zalsario.brownies.sql.parser;

import java.util.List;
import java.util.regex.Pattern;

import org.zalsario.brownies.core.regex.RegexTools;
import org.zalsario.brownies.sql.SqlConnection;
import org.zalsario.brownies.sql.SqlStatement;

/*
  DELETE FROM TABLE [WHERE]
*/
public class DeleteCommand extends SqlCommand {

	/**
	 * Group 1 is the table, group 3 the optional where condition without its keyword.
	 */
	static final Pattern DELETE_PATTERN = Pattern.compile("^\\s*delete\\s+from\\s*(.+?)(\\s+where\\s*(.+?))?\\s*$",
		Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	TableClause tableClause;
	WhereClause whereClause;

	public DeleteCommand(SqlConnection conn) {
		super(conn, CommandType.DML);
	}

	@Override
	protected void init() {
		tableClause = new TableClause();
		whereClause = new WhereClause();
	}

	@Override
	protected boolean doParse(String sql) {
		// For "delete from emp where id = 1" the lazy table group stops at "emp" as soon as the
		// where group can match, which leaves group 3 as "id = 1"; without a where, group 3 is
		// null.
		List<String> parts = RegexTools.getAll(DELETE_PATTERN, sql);
		if (parts == null) {
			return false;
		}
		tableClause.setTableString(parts.get(1));
		whereClause.setWhereString(parts.get(3));
		return true;
	}

	@Override
	public SqlStatement buildStatement(SqlBuilder builder) {
		// The where clause is built first so that its statement exists; the keyword and condition
		// are added after the table only when that statement is non-null.
		whereClause.build(builder);
		builder.addDelete(tableClause.getTableString());
		if (whereClause.getWhereStatement() != null) {
			builder.addKeyword(SqlCommand.WHERE);
			builder.addStatement(whereClause.getWhereStatement());
		}
		return builder.getStatement();
	}
}
