/*
 * Validates arrays of one enum type by rejecting any array that holds the same element twice. It
 * also exposes the enum texts from an EnumMapper built on the component type. The constructor must
 * receive an array-of-enum class, which its private helper checks before the mapper is created.
 */
package org.zalsario.brownies.core.validator;

import java.util.Arrays;
import java.util.List;

import org.zalsario.brownies.core.CollectionTools;
import org.zalsario.brownies.core.function.IValidator;

/**
 * Validator for multi enum values (arrays of enum).
 * 
 * Two array elements must not be equal.
 */
public class MultiEnumValidator implements IValidator, IEnum {
	
	/** Multi enum class */
	private Class<?> multiEnumClass;

	/** Mapper */
	private EnumMapper enumMapper;

	/**
	 * Constructor.
	 * 
	 * @param multiEnumClass	multi enum class
	 */
	public MultiEnumValidator(Class<?> multiEnumClass) {
		checkMultiEnumClass(multiEnumClass);
		this.multiEnumClass = multiEnumClass;

		// For a class such as Color[], the mapper is built on Color.
		Class<?> enumClass = multiEnumClass.getComponentType();
		this.enumMapper = new EnumMapper(enumClass);
	}

	public Class<?> getType() {
		return multiEnumClass;
	}
	
	@Override
	public String[] getEnumTexts() {
		return enumMapper.getEnumTexts();
	}

	@Override
	public void validate(Object obj) {
		// An argument that is not an object array fails this cast with ClassCastException.
		@SuppressWarnings("unchecked")
		List<Object> values = Arrays.asList((Object[])obj);
		// Any non-null result from getDuplicate is treated as the repeated element and named in
		// the exception.
		Object dup = CollectionTools.getDuplicate(values);
		if (dup != null) {
			throw new ValidateException("Duplicate object not allowed: " + dup);
		}
	}
	
	/**
	 * Both checks throw the same message, whether the class is not an array or its component type
	 * is not an enum.
	 */
	private static void checkMultiEnumClass(Class<?> multiEnumClass) {
		if (!multiEnumClass.isArray()) {
			throw new IllegalArgumentException("Class " + multiEnumClass + " is not an array of an enum class");
		}
		if (!multiEnumClass.getComponentType().isEnum()) {
			throw new IllegalArgumentException("Class " + multiEnumClass + " is not an array of an enum class");
		}
	}
	
}
