package org.zalsario.brownies.sql;

/**
 * A typed NULL bind value: the class gives the SQL type the NULL is bound with.
 */
public class SqlNull {
	private Class<?> clazz;

	public SqlNull(Class<?> clazz) {
		this.clazz = clazz;
	}

	public Class<?> getClazz() {
		return this.clazz;
	}

	@Override
	public String toString() {
		return "null";
	}
}
