package org.zalsario.brownies.sql;

/**
 * A value which is written into SQL verbatim, e.g. an expression or a PL/SQL variable name.
 */
public class SqlLiteral {
	private String literal;

	public SqlLiteral(String literal) {
		this.literal = literal;
	}

	public String getLiteral() {
		return this.literal;
	}

	@Override
	public String toString() {
		return this.literal;
	}
}
