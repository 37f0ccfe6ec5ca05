package org.zalsario.brownies.core.values;

import java.io.Serializable;

import org.zalsario.brownies.core.types.Type;

/**
 * A named and typed value, e.g. an element of a {@link Record}.
 */
@SuppressWarnings("serial")
public class Field<T> implements Serializable {

	final String name;
	final Type<T> type;
	final T object;

	public Field(String name, Type<T> type, T object) {
		this.name = name;
		this.type = type;
		this.object = object;
	}

	public String getName() {
		return name;
	}

	public Type<T> getType() {
		return type;
	}

	public T getObject() {
		return object;
	}

	@Override
	public String toString() {
		return name + "=" + object;
	}
}
