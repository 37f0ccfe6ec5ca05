/*
 * Pairs an object with its Type; both are final, set once in the constructor.
 */
package org.zalsario.brownies.core.values;

import java.io.Serializable;

import org.zalsario.brownies.core.types.Type;

/**
 * A typed value.
 */
@SuppressWarnings("serial")
public class Value<T> implements Serializable {

	final Type<T> type;
	final T object;

	public Value(Type<T> type, T object) {
		this.type = type;
		this.object = object;
	}

	public Type<T> getType() {
		return type;
	}

	public T getObject() {
		return object;
	}

	@Override
	public String toString() {
		// An object 5 whose type prints as T gives "5 (T)".
		return object + " (" + type + ")";
	}
}
