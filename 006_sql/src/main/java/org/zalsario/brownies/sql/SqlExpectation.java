/*
 * Declares a single check to be applied to a SqlResult.
 */
package org.zalsario.brownies.sql;

public interface SqlExpectation {
	public void checkResult(SqlResult res);
}
