package org.zalsario.brownies.core.validator;

import org.zalsario.brownies.core.function.IParser;

/**
 * Parses enum texts as given to the mapper, by default each constant's toString.
 */
public class EnumParser<E extends Enum<E>> implements IParser<E>, IEnum<E> {
	
	/** Mapper */
	private EnumMapper<E> enumMapper;
	
	/**
	 * Constructor.
	 * 
	 * @param enumClass		enum class
	 */
	public EnumParser(Class<E> enumClass) {
		this.enumMapper = new EnumMapper<E>(enumClass);
	}

	/**
	 * Constructor.
	 * 
	 * @param enumClass		enum class
	 * @param enumTexts		texts of enums constants
	 */
	public EnumParser(Class<E> enumClass, String[] enumTexts) {
		this.enumMapper = new EnumMapper<E>(enumClass, enumTexts);
	}
	
	/**
	 * Return class of enum type for this parser.
	 * 
	 * @return class of enum
	 */
	public Class<?> getType() {
		return enumMapper.getType();
	}
	
	@Override
	public String[] getEnumTexts() {
		return enumMapper.getEnumTexts();
	}

	@Override
	public E parse(String str) {
		E value = enumMapper.get(str);
		// The mapper returns null for an unknown or null text. Turning that into an exception
		// means parse never returns null.
		if (value == null) {
			throw new IllegalArgumentException("String is not a valid constant for enum " + enumMapper.getType() + ": " + str);
		}
		return(value);
	}

}
