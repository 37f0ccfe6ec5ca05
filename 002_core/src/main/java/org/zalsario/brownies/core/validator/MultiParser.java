package org.zalsario.brownies.core.validator;

import java.lang.reflect.Array;

import org.zalsario.brownies.core.function.IParser;

public class MultiParser<T> implements IParser<T>, IEnum<T> {
	
	/** Multi Type */
	private Class<?> type; 
	
	private IParser parser;
	
	public MultiParser(Class<?> type, IParser parser) {
		this.type = type;
		this.parser = parser;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T parse(String str) {
		String[] strs = MultiEnumHelper.split(str);
		int size = strs.length;
		// type must be an array class of objects, and parser must return its component type, or
		// the cast or array store fails.
		Object[] values = (Object[])Array.newInstance(type.getComponentType(), size);
		for (int i = 0; i < size; i++) {
			Object value = parser.parse(strs[i]);
			values[i] = value;
		}
		return (T)values;
	}

	@Override
	public String[] getEnumTexts() {
		// Works only when parser also implements IEnum.
		return((IEnum<?>)parser).getEnumTexts();
	}
	
}
