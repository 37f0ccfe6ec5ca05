/*
 * Holds the parts of a single-table select: a distinct flag, the columns, the source table and a
 * filter. select and where are loosely typed fields that the setters check. getStatement turns
 * these parts into a statement through SqlBuilder, choosing a branch by the runtime type of select
 * and where. If select is missing it writes "*", and a missing or empty filter adds no condition.
 */
package org.zalsario.brownies.sql.parser;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.values.Record;
import org.zalsario.brownies.core.values.RecordType;
import org.zalsario.brownies.core.values.Table;
import org.zalsario.brownies.sql.SqlConnection;
import org.zalsario.brownies.sql.SqlStatement;

/**
 * Builds up a select statement for a given table.
 * 
 */
public class TableQuery {

	/**
	 * When true, getStatement writes the distinct keyword right after select.
	 */
	boolean distinct;

	/**
	 * Columns to select. Can be either<br>
	 * - String<br>
	 * - RecordType<br>
	 * - Record ==>> select referenced columns from primary key
	 */
	Object select;

	/**
	 * Source table.
	 */
	String from;

	/**
	 * Can be either<br>
	 * - String<br>
	 * - Record ==>> where condition
	 * - Table ==>> select referenced rows from primary key
	 */
	Object where;

	public TableQuery() {
	}

	/**
	 * Copies field references only, so a Record or Table held in select or where is shared with
	 * the source query.
	 */
	public TableQuery(TableQuery that) {
		this.from = that.from;
		this.distinct = that.distinct;
		this.select = that.select;
		this.where = that.where;
	}

	public String getFrom() {
		return from;
	}

	public TableQuery setFrom(String from) {
		// The table name is required because getStatement always passes it to conn.getDbName.
		this.from = CheckTools.checkNonNull(from);
		return this;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public TableQuery setDistinct(boolean distinct) {
		this.distinct = distinct;
		return this;
	}

	public Object getSelect() {
		return select;
	}

	public TableQuery setSelect(Object select) {
		// The classes allowed here must match the branches in getStatement; any other type would
		// reach its AssertionError.
		this.select = CheckTools.checkTypeOf(select, String.class, RecordType.class, Record.class, null);
		return this;
	}

	public Object getWhere() {
		return where;
	}

	public TableQuery setWhere(Object where) {
		this.where = CheckTools.checkTypeOf(where, String.class, Record.class, Table.class, null);
		return this;
	}

	public SqlStatement getStatement(SqlConnection conn) {
		SqlBuilder builder = new SqlBuilder(conn);
		builder.addString("select ");
		if (isDistinct()) {
			// Spaces on both sides keep the keyword apart from select and from the column list
			// that follows.
			builder.addString(" distinct ");
		}

		Object select = getSelect();
		if (select == null) {
			builder.addString("*");
		} else if (select instanceof String) {
			builder.addString(((String) select));
		} else if (select instanceof RecordType) {
			builder.addKeys((RecordType) select);
		} else if (select instanceof Record) {
			builder.addKeys((Record) select);
		} else {
			throw new AssertionError();
		}

		// The name is mapped through the connection's getDbName, and the trailing space separates
		// it from a following where.
		builder.addString(" from " + conn.getDbName(getFrom()) + " ");

		Object where = getWhere();
		if (where != null) {
			if (where instanceof String) {
				// A String filter is appended verbatim after the where keyword.
				builder.addString("where " + where);
			} else if (where instanceof Record) {
				Record whereRec = (Record) where;
				// An empty record, or a table with no rows or no columns, adds no where at all, so
				// the query returns every row rather than none.
				if (whereRec.getNumElems() > 0) {
					builder.addWhere(whereRec);
				}
			} else if (where instanceof Table) {
				Table whereTab = (Table) where;
				if (whereTab.getNumRows() > 0 && whereTab.getNumCols() > 0) {
					builder.addWhere(whereTab);
				}
			} else {
				throw new AssertionError();
			}
		}

		return builder.getStatement();
	}

}
