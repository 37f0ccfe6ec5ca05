package org.zalsario.brownies.sql.queryset;

import org.zalsario.brownies.core.validator.base.IIntValidator;
import org.zalsario.brownies.sql.SqlStatement;

/**
 * SQL statement which a {@link QuerySet} executes before or after querying or applying, with an
 * optional check of its update count.
 */
public class Statement {

	String sql;
	/** Code, so {@link QuerySetSerializer} does not save it */
	transient IIntValidator updateCountValidator;

	public Statement(String sql) {
		this(sql, null);
	}

	public Statement(String sql, IIntValidator updateCountValidator) {
		this.sql = sql;
		this.updateCountValidator = updateCountValidator;
	}

	/**
	 * Returns a new statement on each call, as the query set fills its parameters into it.
	 */
	public SqlStatement getQuery() {
		return new SqlStatement(sql);
	}

	public IIntValidator getUpdateCountValidator() {
		return updateCountValidator;
	}
}
