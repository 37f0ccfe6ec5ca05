/*
 * Describes a named query whose SQL text is parsed into a SelectCommand. The select, from, where
 * and order-by getters read the parsed parts back from it. getQuery uses the parsed command's
 * statement when there is one and otherwise wraps the raw SQL. Name, description, primary keys and
 * the delete and update modes are stored alongside as plain settings.
 */
package org.zalsario.brownies.sql.queryset;

import java.util.List;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.values.Record;
import org.zalsario.brownies.sql.SqlConnection;
import org.zalsario.brownies.sql.SqlStatement;
import org.zalsario.brownies.sql.dialect.GenericSqlConnection;
import org.zalsario.brownies.sql.parser.SelectCommand;
import org.zalsario.brownies.sql.parser.SqlCommands;

// TODO: use Record/Table or a custom class?
public class QueryDef {

	String name;
	String description;
	String sql;
	SelectCommand command;
	IList<String> primaryKeys;
	Record parameters;
	QuerySet.DeleteMode deleteMode;
	QuerySet.UpdateMode updateMode;

	public QueryDef() {
	}

	public QueryDef(String sql) {
		initSql(sql);
	}

	/**
	 * Both the constructor and setSql come here, so every new SQL text is parsed again and
	 * replaces command.
	 */
	void initSql(String sql) {
		this.sql = sql;
		// Parsing uses a new GenericSqlConnection, not a connection supplied by the caller.
		SqlConnection conn = new GenericSqlConnection();
		command = new SqlCommands(conn).parse(sql, SelectCommand.class);
	}

	public String getSelect() {
		return command.getExprString();
	}

	public String getWhere() {
		return command.getWhereString();
	}

	public String getFrom() {
		return command.getTableString();
	}

	public String getOrderBy() {
		return command.getOrderByString();
	}

	public QuerySet.DeleteMode getDeleteMode() {
		return deleteMode;
	}

	public void setDeleteMode(QuerySet.DeleteMode deleteMode) {
		this.deleteMode = deleteMode;
	}

	public QuerySet.UpdateMode getUpdateMode() {
		return updateMode;
	}

	public void setUpdateMode(QuerySet.UpdateMode updateMode) {
		this.updateMode = updateMode;
	}

	public String getName() {
		return name;
	}

	public QueryDef setName(String name) {
		this.name = name;
		return this;
	}

	public SqlStatement getQuery() {
		// command is null for a default-constructed definition or when parse returned null; the
		// raw SQL is then wrapped directly.
		if (command != null) {
			return command.getStatement();
		} else {
			return new SqlStatement(sql);
		}
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		initSql(sql);
	}

	public String getDescription() {
		return description;
	}

	public QueryDef setDescription(String description) {
		this.description = description;
		return this;
	}

	public List<String> getPrimaryKeys() {
		// Returns a copy so callers cannot change the stored list, or null when no keys were set.
		return primaryKeys != null ? primaryKeys.copy() : null;
	}

	public QueryDef setPrimaryKeys(List<String> primaryKeys) {
		// The keys are held as a GapList, the IList type whose copy() the getter uses.
		this.primaryKeys = GapList.create(primaryKeys);
		return this;
	}

	@Override
	public String toString() {
		// Prints the statement chosen by getQuery, parsed or raw.
		return getQuery().toString();
	}

}
