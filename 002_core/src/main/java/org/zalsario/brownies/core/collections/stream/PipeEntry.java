/*
 * One element of a pipe buffer: either a BEGIN or END marker without a value, or a VALUE entry
 * holding one item, built through the two of factories.
 */
package org.zalsario.brownies.core.collections.stream;

import org.zalsario.brownies.core.CheckTools;

public class PipeEntry<T> {

	public static enum Type {
		BEGIN,
		END,
		VALUE
	}

	public static <U> PipeEntry<U> of(Type type) {
		CheckTools.check(type != null && type != Type.VALUE);
		return new PipeEntry<U>(type, null);
	}

	public static <U> PipeEntry<U> of(U value) {
		return new PipeEntry<U>(Type.VALUE, value);
	}

	Type type;
	T value;

	PipeEntry(Type type, T value) {
		this.type = type;
		this.value = value;
	}

	public Type getType() {
		return type;
	}

	public boolean hasValue() {
		return type == Type.VALUE;
	}

	/**
	 * Markers carry no value, so this checks that the entry is a VALUE first.
	 */
	public T getValue() {
		CheckTools.check(type == Type.VALUE);
		return value;
	}

	@Override
	public String toString() {
		if (type == Type.VALUE) {
			return value.toString();
		}
		else {
			return type.toString();
		}
	}
}
