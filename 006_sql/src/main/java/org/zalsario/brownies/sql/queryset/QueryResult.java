package org.zalsario.brownies.sql.queryset;

import org.zalsario.brownies.core.objects.Result;
import org.zalsario.brownies.core.values.Table;

/**
 * Describes the result from SQL statement.
 *
 */
// TODO: Should some SQL statements be skipped?
// TODO: Ignore Record, Table results?
// TODO: Generate code/UI?
public class QueryResult {

	/**
	 * The query definition this result belongs to; toString reads its table, so it must not be
	 * null there. A query whose SQL did not parse shows no table.
	 */
	QueryDef query;
	Result<Table> tableData;

	public QueryResult(QueryDef query) {
		this.query = query;
	}

	public QueryDef getQuery() {
		return query;
	}

	public Result<Table> getData() {
		return tableData;
	}

	public void setData(Result<Table> data) {
		this.tableData = data;
	}

	@Override
	public String toString() {
		// Shows only the table from the query definition, not any row data.
		return "QueryData [table=" + (query.command != null ? query.getFrom() : null) + "]";
	}

}
