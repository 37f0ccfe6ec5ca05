/*
 * Formats an object array by formatting each element with the wrapped formatter and joining the
 * texts through MultiEnumHelper.join, the same encoding used for multi-enum values. The stored
 * type is only returned by getType.
 */
package org.zalsario.brownies.core.validator;

import org.zalsario.brownies.core.function.IFormatter;

/**
 * Formatter for multi values (arrays), formatting each element with the given formatter.
 */
public class MultiFormatter<T> implements IFormatter<T> {
	
	/** Multi Type */
	private Class<?> type;

	private IFormatter formatter;

	public MultiFormatter(Class<?> type, IFormatter formatter) {
		this.type = type;
		this.formatter = formatter;
	}
	
	public Class<?> getType() {
		return type;
	}
	
	@Override
	public String format(T obj) {
		// The erased cast is to Object[], so a primitive array fails here with ClassCastException.
		@SuppressWarnings("unchecked")
		T[] values = (T[])obj;
		String[] strs = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			strs[i] = formatter.format(values[i]);
		}
		String str = MultiEnumHelper.join(strs);
		return str;
	}
	
}
