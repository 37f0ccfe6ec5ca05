package org.zalsario.brownies.core.validator;

import org.zalsario.brownies.core.function.IFormatter;

/**
 * Formatter to format multi enum values into strings.
 * Multi enum are joined using a default separator.
 */
public class MultiEnumFormatter implements IFormatter {
	
	/** Multi enum class */
	private Class<?> multiEnumClass;

	/** Mapper */
	private EnumMapper enumMapper;

	/**
	 * Constructor.
	 * 
	 * @param multiEnumClass	multi enum class
	 */
	public MultiEnumFormatter(Class<?> multiEnumClass) {
		// Rejects classes that are not arrays of an enum before the component type is used.
		MultiEnumHelper.checkMultiEnumClass(multiEnumClass);
		this.multiEnumClass = multiEnumClass;
		Class<?> enumClass = multiEnumClass.getComponentType();
		// Default texts are each constant's toString.
		this.enumMapper = new EnumMapper(enumClass);
	}

	/**
	 * Constructor.
	 * 
	 * @param multiEnumClass	multi enum class
	 * @param enumTexts			text of enum values
	 */
	@SuppressWarnings("unchecked")
	public MultiEnumFormatter(Class<?> multiEnumClass, String[] enumTexts) {
		MultiEnumHelper.checkMultiEnumClass(multiEnumClass);
		this.multiEnumClass = multiEnumClass;
		Class<?> enumClass = multiEnumClass.getComponentType();
		// enumTexts must have one entry per constant, in ordinal order.
		this.enumMapper = new EnumMapper(enumClass, enumTexts);
	}
	
	public Class<?> getType() {
		return multiEnumClass;
	}
	
	public String[] getEnumTexts() {
		return enumMapper.getEnumTexts();
	}
	
	@Override
	public String format(Object value) {
		Enum<?>[] es = (Enum<?>[])value;
		int size = es.length;
		String[] strs = new String[size];
		// Array order is kept, with no sorting or duplicate check. A null element throws, because
		// lookup uses its ordinal.
		for (int i = 0; i < size; i++) {
			String str = enumMapper.get(es[i]);
			strs[i] = str;
		}
		// An empty array is joined from zero texts.
		return(MultiEnumHelper.join(strs));
	}
	
}
