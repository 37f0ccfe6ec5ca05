package org.zalsario.brownies.sql.model;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Object of the database model with a name.
 */
public abstract class NamedObj {
	private String name;

	protected NamedObj(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	/** Returns the names of the objects, separated by ", ". */
	public static String toString(List<? extends NamedObj> objs) {
		return objs.stream().map(NamedObj::getName).collect(Collectors.joining(", "));
	}

	@Override
	public String toString() {
		return this.name;
	}
}
