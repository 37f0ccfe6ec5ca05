package org.zalsario.brownies.core.validator;

import java.lang.reflect.Array;

import org.zalsario.brownies.core.function.IParser;

/**
 * Parser for multi enum values (arrays of enum).
 * 
 * The string is split into enum texts using {@link MultiEnumHelper#split}.
 */
public class MultiEnumParser implements IParser, IEnum {
	
	/** Multi enum class */
	private Class<?> multiEnumClass; 
	
	/** Mapper */
	private EnumMapper enumMapper;
	
	/**
	 * Constructor.
	 * 
	 * @param multiEnumClass	multi enum class
	 */
	public MultiEnumParser(Class<?> multiEnumClass) {
		// This check must run first, because getComponentType is null for non-array classes.
		MultiEnumHelper.checkMultiEnumClass(multiEnumClass);
		this.multiEnumClass = multiEnumClass;
		Class<?> enumClass = multiEnumClass.getComponentType();
		this.enumMapper = new EnumMapper(enumClass);
	}

	/**
	 * Constructor.
	 * 
	 * @param multiEnumClass	multi enum class
	 * @param enumTexts			text of enum values
	 */
	public MultiEnumParser(Class<?> multiEnumClass, String[] enumTexts) {
		MultiEnumHelper.checkMultiEnumClass(multiEnumClass);
		this.multiEnumClass = multiEnumClass;
		Class<?> enumClass = multiEnumClass.getComponentType();
		this.enumMapper = new EnumMapper(enumClass, enumTexts);
	}
	
	public Class<?> getType() {
		return multiEnumClass;
	}
	
	@Override
	public String[] getEnumTexts() {
		return enumMapper.getEnumTexts();
	}

	@Override
	public Object parse(String str) {
		String[] strs = MultiEnumHelper.split(str);
		int size = strs.length;
		// Created with the concrete enum component type, so the result can be cast to the declared
		// array class rather than only Enum[].
		Enum<?>[] values = (Enum<?>[])Array.newInstance(enumMapper.getType(), size);
		for (int i = 0; i < size; i++) {
			Enum<?> value = enumMapper.get(strs[i]);
			// An unknown text aborts the whole parse, and no partial array is returned. Duplicates
			// are not rejected here.
			if (value == null) {
				throw new IllegalArgumentException("String " + strs[i] + " is not a valid enum constant");
			}
			values[i] = value;
		}
		return values;
	}
	
}
