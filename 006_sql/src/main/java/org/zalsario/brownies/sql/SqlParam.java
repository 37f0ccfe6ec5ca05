package org.zalsario.brownies.sql;

/**
 * A parameter of a stored procedure or function call (see {@link SqlParams}).
 * OUT and INOUT parameters receive their value when the call returns.
 */
public class SqlParam {

	/** Direction of a parameter. */
	public enum Mode {
		IN, OUT, INOUT
	}

	private Mode mode;
	private Object value;
	private Class<?> clazz;

	public SqlParam(Mode mode, Object value, Class<?> clazz) {
		this.mode = mode;
		this.value = value;
		this.clazz = clazz;
	}

	public Mode getMode() {
		return this.mode;
	}

	public Object getValue() {
		return this.value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/** Java class of the parameter, which determines its SQL type. */
	public Class<?> getClazz() {
		return this.clazz;
	}
}
