package org.zalsario.brownies.core.validator;

import java.util.Arrays;
import java.util.List;

import org.zalsario.brownies.core.CollectionTools;
import org.zalsario.brownies.core.function.IValidator;

/**
 * Validator for multi string enum values (arrays of string).
 * 
 * Two array elements must not be equal.
 */
public class MultiStringEnumValidator implements IValidator, IEnum {
	
	/** Enum text */
	private String[] enumTexts;
	
	public MultiStringEnumValidator(String[] enumTexts) {
		// Copied so the caller cannot change the allowed texts afterwards; getEnumTexts returns
		// this copy.
		this.enumTexts = enumTexts.clone();
	}

	@Override
	public String[] getEnumTexts() {
		return enumTexts;
	}

	@Override
	public void validate(Object obj) {
		// Ensure all items are unique
		List<String> values = Arrays.asList((String[])obj);
		// Uniqueness and membership in the enum texts are checked, and the argument must be a String array.
		Object dup = CollectionTools.getDuplicate(values);
		if (dup != null) {
			throw new ValidateException("Duplicate object not allowed: " + dup);
		}
		List<String> allowed = Arrays.asList(enumTexts);
		for (String value : values) {
			if (!allowed.contains(value)) {
				throw new ValidateException("Value not allowed: " + value);
			}
		}
	}
}
