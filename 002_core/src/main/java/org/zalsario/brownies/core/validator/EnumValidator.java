package org.zalsario.brownies.core.validator;

import org.zalsario.brownies.core.function.IValidator;

/**
 * Validator for enum values which provides the enum texts.
 * Validation itself does not perform any checks.
 */
public class EnumValidator<E extends Enum<E>> implements IValidator<E>, IEnum<E> {

	private Class<E> enumClass;
	private String[] enumTexts;
	
	/**
	 * Constructor.
	 *  
	 * @param enumClass		enum class
	 */
	public EnumValidator(Class<E> enumClass) {
		if (!enumClass.isEnum()) {
			throw new IllegalArgumentException("Class " + enumClass + " is not an enum class");
		}
		this.enumClass = enumClass;
		// Texts are each constant's toString, in ordinal order.
		this.enumTexts = new EnumMapper<E>(enumClass).getEnumTexts();
	}
	
	/**
	 * Return enum used by this validator.
	 * 
	 * @return type of enum
	 */
	public Class<E> getType() {
		return(enumClass);
	}
	
	@Override
	public String[] getEnumTexts() {
		return enumTexts;
	}

	/**
	 * Accepts any value, null included; the class only supplies enum texts through IEnum.
	 */
	@Override
	public void validate(E obj) {
	}
}
