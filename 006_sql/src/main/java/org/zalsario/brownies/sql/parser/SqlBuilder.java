/*
 * Collects one SqlStatement by appending SQL fragments and bind arguments in call order, and
 * passes every table and column name through the connection's getDbName. Commands call the clause
 * methods in the order the SQL needs, then take the result with getStatement. Conditions come in
 * two forms: addWhereCond writes "?" placeholders and adds the matching arguments, while
 * addWhereCondLiteral writes the values inline through getLiteralValue.
 */
package org.zalsario.brownies.sql.parser;

import java.util.List;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.StringTools;
import org.zalsario.brownies.core.values.Record;
import org.zalsario.brownies.core.values.RecordType;
import org.zalsario.brownies.core.values.Table;
import org.zalsario.brownies.sql.SqlConnection;
import org.zalsario.brownies.sql.SqlStatement;

/**
 * Builds {@link SqlStatement}s for given {@link SqlConnection}.
 */
public class SqlBuilder {

	SqlConnection conn;
	SqlStatement stmt;

	public SqlBuilder(SqlConnection conn) {
		this.conn = CheckTools.checkNonNull(conn, "connection");
		this.stmt = new SqlStatement();
	}

	/**
	 * Assigns a new statement instead of clearing the old one, so a statement already taken with
	 * getStatement keeps its content.
	 */
	public void reset() {
		this.stmt = new SqlStatement();
	}

	/**
	 * Returns the live statement, so later add calls keep extending it.
	 */
	public SqlStatement getStatement() {
		return this.stmt;
	}

	public void addStatement(SqlStatement stmt) {
		this.stmt.add(" ");
		this.stmt.add(stmt);
	}

	String getDbName(String name) {
		return this.conn.getDbName(name);
	}

	String getLiteralValue(Object value) {
		return this.conn.getLiteralValue(value);
	}

	/**
	 * addValues and addSet pass true so each element has an argument for its "?"; addWhereCond
	 * passes false because it writes null elements as "is null", which has no placeholder.
	 */
	Object[] getRecordValues(Record record, boolean includeNulls) {
		return SqlConnection.getRecordValues(record, includeNulls);
	}

	// -------------------------------------------------------------------------
	// SELECT..FROM
	// -------------------------------------------------------------------------

	public void addSelectFrom(String table) {
		this.stmt.add("select * ");
		addFrom(table);
	}

	public void addSelect() {
		this.stmt.add("select ");
	}

	/**
	 * The expression is appended verbatim and is not mapped through getDbName; addFrom supplies
	 * the separating space.
	 */
	public void addSelect(String expr) {
		this.stmt.add("select " + expr);
	}

	public void addOrderBy(String orderBy) {
		this.stmt.add(" order by " + orderBy);
	}

	public void addFrom(String table) {
		this.stmt.add(" from " + getDbName(table));
	}

	// -------------------------------------------------------------------------
	// INSERT
	// -------------------------------------------------------------------------

	public void addInsert(String table) {
		this.stmt.add("insert into " + getDbName(table));
	}

	// -------------------------------------------------------------------------
	// UPDATE
	// -------------------------------------------------------------------------

	public void addUpdate(String table) {
		this.stmt.add("update " + getDbName(table));
	}

	// -------------------------------------------------------------------------
	// DELETE
	// -------------------------------------------------------------------------

	public void addDelete(String table) {
		this.stmt.add("delete from " + getDbName(table));
	}

	// -------------------------------------------------------------------------
	// Generic
	// -------------------------------------------------------------------------

	public void addString(String str) {
		this.stmt.add(str);
	}

	public void addKeys(Record values) {
		addKeys(values.getRecordType());
	}

	/**
	 * Creates an SQL string with names of the data set.
	 *
	 * @param values set whose keys to dump
	 */
	public void addKeys(RecordType values) {
		addKeys(values.getNames());
	}

	public void addKeys(List<String> keys) {
		for (int i = 0; i < keys.size(); i++) {
			if (i > 0) {
				this.stmt.add(", ");
			}
			this.stmt.add(getDbName(keys.get(i)));
		}
	}

	/**
	 * Adds the names of the record's elements, separated by commas. Each name is
	 * preceded by the literal of its value if the value is not null.
	 *
	 * @param values set to translate to an SQL string
	 */
	public void addKeysWithExpr(Record values) {
		// Example: a record {x=5, y=null} gives " <literal of 5> <x>, <y>", with each name mapped
		// through getDbName.
		this.stmt.add(" ");
		for (int i = 0; i < values.getNumElems(); i++) {
			if (i > 0) {
				this.stmt.add(", ");
			}
			Object expr = values.getObject(i);

			if (expr != null) {
				this.stmt.add(" " + getLiteralValue(expr) + " ");
			}
			this.stmt.add(getDbName(values.getName(i)));
		}
	}

	public void addValues(Record values) {
		// Writes only the placeholders, one per element; the caller adds any surrounding
		// parentheses.
		this.stmt.add(StringTools.repeat("?", values.getNumElems(), ","));
		this.stmt.addArgs(getRecordValues(values, true));
	}

	public void addSet(Record values) {
		addKeyword(SqlCommand.SET);
		for (int i = 0; i < values.getNumElems(); i++) {
			if (i > 0) {
				this.stmt.add(",");
			}
			this.stmt.add(getDbName(values.getName(i)) + "=?");
		}
		this.stmt.addArgs(getRecordValues(values, true));
	}

	/**
	 * A String is appended as raw condition text after " where "; an empty Record or Table adds
	 * nothing; any other type raises AssertionError.
	 */
	void addWhere(Object where) {
		if (where != null) {
			if (where instanceof String) {
				addString(" where " + where);
			} else if (where instanceof Record) {
				Record whereRec = (Record) where;
				if (whereRec.getNumElems() > 0) {
					addWhere(whereRec);
				}
			} else if (where instanceof Table){
				Table whereTab = (Table) where;
				if (whereTab.getNumRows() > 0 && whereTab.getNumCols() > 0) {
					addWhere(whereTab);
				}
			} else {
				throw new AssertionError();
			}
		}
	}

	public void addWhereClause(String whereClause) {
		addKeyword(SqlCommand.WHERE);
		addKeyword(whereClause);
	}

	public void addWhere(Table where) {
		// With no rows nothing is written, not even the where keyword.
		if (where.getNumRows() == 0) {
			return;
		}
		addKeyword(SqlCommand.WHERE);
		addWhereCond(where);
	}

	public void addWhere(Record where) {
		addKeyword(SqlCommand.WHERE);
		addWhereCond(where);
	}

	public void addWhereCond(Table where) {
		// Example: rows {a=1, b=2} and {a=3, b=null} give "(a=? and b=?) or (a=? and b is null)",
		// with names mapped through getDbName; each row's arguments follow its own placeholders,
		// so 1, 2 and 3 line up.
		for (int r = 0; r < where.getNumRows(); r++) {
			if (r > 0) {
				addKeyword(SqlCommand.OR);
			}

			Record rec = where.getRow(r);

			this.stmt.add("(");
			addWhereCond(rec);
			this.stmt.add(")");
		}
	}

	/**
	 * Same shape as addWhereCond, but the values are written inline and no arguments are added.
	 */
	public void addWhereCondLiteral(Table where) {
		for (int r = 0; r < where.getNumRows(); r++) {
			if (r > 0) {
				addKeyword(SqlCommand.OR);
			}
			Record rec = where.getRow(r);
			this.stmt.add("(");
			addWhereCondLiteral(rec);
			this.stmt.add(")");
		}
	}

	void addWhereCond(Record where) {
		for (int i = 0; i < where.getNumElems(); i++) {
			if (i > 0) {
				addKeyword(SqlCommand.AND);
			}
			// A null value is written as "is null", since "col = ?" with a null argument would
			// match no row in SQL.
			if (where.getObject(i) != null) {
				this.stmt.add(getDbName(where.getName(i)) + "=?");
			} else {
				this.stmt.add(getDbName(where.getName(i)) + " is null");
			}
		}
		this.stmt.addArgs(getRecordValues(where, false));
	}

	void addWhereCondLiteral(Record where) {
		for (int i = 0; i < where.getNumElems(); i++) {
			if (i > 0) {
				addKeyword(SqlCommand.AND);
			}
			if (where.getObject(i) != null) {
				this.stmt.add(getDbName(where.getName(i)) + "=" + getLiteralValue(where.getObject(i)));
			} else {
				this.stmt.add(getDbName(where.getName(i)) + " is null");
			}
		}
	}

	/**
	 * Spaces on both sides let a keyword join any neighbouring fragment; the doubled spaces this
	 * can produce are harmless in SQL.
	 */
	void addKeyword(String str) {
		this.stmt.add(" " + str + " ");
	}
}
