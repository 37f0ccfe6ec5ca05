package org.zalsario.brownies.sql.queryset;

/**
 * Result of executing a {@link Statement}.
 */
public class StatementResult {

	Statement statement;
	/** -1 if the statement returned a result set */
	int updateCount = -1;

	public StatementResult(Statement statement) {
		this.statement = statement;
	}

	public void setUpdateCount(int updateCount) {
		this.updateCount = updateCount;
	}
}
