/*
 * Collects ordered parameters for a statement or call, each in IN, INOUT or OUT mode, plus an
 * optional return slot. The adding methods return this so they can be chained, and a parameter's
 * index is its position in the order it was added.
 */
package org.zalsario.brownies.sql;

import java.util.ArrayList;
import java.util.List;

public class SqlParams {

	SqlParam returns = null;
	List<SqlParam> params = new ArrayList<SqlParam>();

	public int getNumParams() {
		return params.size();
	}

	public SqlParam getParam(int index) {
		return params.get(index);
	}

	public SqlParams paramIn(Object value) {
		// A null IN value has no class to inspect, so it is typed as Object.
		params.add(new SqlParam(SqlParam.Mode.IN, value, value != null ? value.getClass() : Object.class));
		return this;
	}

	public SqlParams paramInOut(Object value) {
		// The type comes from the value, so a null value throws NullPointerException here.
		params.add(new SqlParam(SqlParam.Mode.INOUT, value, value.getClass()));
		return this;
	}

	public SqlParams paramOut(Class<?> clazz) {
		params.add(new SqlParam(SqlParam.Mode.OUT, null, clazz));
		return this;
	}

	public SqlParams returns(Class<?> clazz) {
		// Calling this again replaces the earlier return slot.
		returns = new SqlParam(SqlParam.Mode.OUT, null, clazz);
		return this;
	}

	/**
	 * Values come back in the order they were added; OUT entries were created with a null value.
	 */
	public Object[] getParamValues() {
		Object[] v = new Object[params.size()];
		for (int i = 0; i < params.size(); i++) {
			v[i] = params.get(i).getValue();
		}
		return v;
	}
}
