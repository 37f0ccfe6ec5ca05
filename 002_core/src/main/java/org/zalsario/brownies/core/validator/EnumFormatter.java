package org.zalsario.brownies.core.validator;

import org.zalsario.brownies.core.function.IFormatter;

/**
 * Formatter to format enum values as strings using corresponding enum names.
 */
public class EnumFormatter<E extends Enum<E>> implements IFormatter<E>, IEnum<E> {
	
	/** Mapper */
	private EnumMapper<E> enumMapper;

	/**
	 * Constructor.
	 * 
	 * @param enumClass		enum class
	 */
	public EnumFormatter(Class<E> enumClass) {
		// Texts default to each constant's toString.
		this.enumMapper = new EnumMapper<E>(enumClass);
	}

	/**
	 * Constructor.
	 * 
	 * @param enumClass		enum class
	 * @param enumTexts		text to be used for enum constants (in same order as returned by Class.getEnumConstants)
	 */
	public EnumFormatter(Class<E> enumClass, String[] enumTexts) {
		this.enumMapper = new EnumMapper<E>(enumClass, enumTexts);
	}
	
	/**
	 * Return class of enum for this formatter.
	 * 
	 * @return class of enum
	 */
	public Class<E> getType() {
		return enumMapper.getType();
	}
	
	@Override
	public String[] getEnumTexts() {
		return enumMapper.getEnumTexts();
	}

	@Override
	public String format(E obj) {
		// Lookup is by ordinal, so obj must not be null. Custom texts given at construction
		// replace the names.
		return(enumMapper.get(obj));
	}
	
}
