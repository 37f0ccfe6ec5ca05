/*
 * Records the outcome and timing of one SqlStatement run. The constructor that takes a statement
 * starts the clock, and one of the end methods stops it and stores a query table, an update count
 * or an error. A value of -1 in the count fields, and null in the table and error fields, means
 * nothing has been set.
 */
package org.zalsario.brownies.sql;

import java.time.ZonedDateTime;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.values.Table;

public class SqlResult {
	SqlStatement stmt;

	ZonedDateTime executionTime;
	long executionDurationNs;
	boolean stopped = false;

	Table queryResult = null;
	int queryRowCount = -1;
	int queryMaxRowCount = -1;
	/**
	 * Starts at -1 like the other counts, which hasResult reads as not set.
	 */
	Integer updateRowCount = -1;
	Exception error = null;

	public SqlResult() {
	}

	public SqlResult(SqlStatement stmt) {
		this.stmt = CheckTools.checkNonNull(stmt, "statement");
		start();
	}

	/**
	 * True once any end method except endExecute has stored a table, a count or an error.
	 */
	public boolean hasResult() {
		return	(queryResult != null) || (queryRowCount != -1) || (updateRowCount != -1) ||
				(error != null);
	}

	public long getExecutionDurationNs() {
		// Before stop, the field holds the raw nanoTime start value, so 0 is returned instead of
		// that value.
		if (hasResult() || stopped) {
			return executionDurationNs;
		} else {
			return 0;
		}
	}

	public Exception getError() {
		return error;
	}

	public Table getQueryResult() {
		return queryResult;
	}

	public int getQueryRowCount() {
		return queryRowCount;
	}

	public int getQueryMaxRowCount() {
		return queryMaxRowCount;
	}

	public int getUpdateRowCount() {
		return updateRowCount;
	}

	public SqlStatement getStatement() {
		return stmt;
	}

	void start() {
		executionTime = ZonedDateTime.now();
		executionDurationNs = System.nanoTime();
	}

	void stop() {
		// An object made with the no-argument constructor was never started, so the duration stays
		// 0 rather than being computed against a start of 0.
		if (executionDurationNs != 0) {
			executionDurationNs = System.nanoTime() - executionDurationNs;
		}
		stopped = true;
	}

	public boolean isSuccess() {
		return error == null;
	}

	public void endQuery(Table result) {
		endQuery(result, true);
	}

	public void endQuery(Table result, boolean readAll) {
		stop();
		queryResult = result;
		queryRowCount = result.getNumRows();
		// With readAll false the maximum stays -1; with true it equals the rows read, for example
		// 25 and 25.
		queryMaxRowCount = readAll ? queryRowCount : -1;
	}

	/**
	 * Clears any earlier table and counts while still marking the run as stopped.
	 */
	public void endQuery() {
		stop();
		queryResult = null;
		queryRowCount = -1;
		queryMaxRowCount = -1;
	}

	public void endUpdate(int updateRowCount) {
		stop();
		this.updateRowCount = updateRowCount;
	}

	public void endExecute() {
		stop();
	}

	public void endError(Exception error) {
		stop();
		this.error = error;
	}

	@Override
	public String toString() {
		return null;
	}
}
