/*
 * Accepts a string only if it equals one of the texts given at construction, otherwise throws
 * ValidateException.
 */
package org.zalsario.brownies.core.validator.impl;

import org.zalsario.brownies.core.function.IValidator;
import org.zalsario.brownies.core.validator.IEnum;
import org.zalsario.brownies.core.validator.ValidateException;

/**
 * Validator for string enums: only the given texts are valid.
 */
public class StringEnumValidator implements IValidator<String>, IEnum<String> {

	/** Enum texts */
	private String[] enumTexts;

	public StringEnumValidator(String[] enumTexts) {
		// Cloned so the caller's later changes to its array have no effect.
		this.enumTexts = enumTexts.clone();
	}

	@Override
	public String[] getEnumTexts() {
		return enumTexts;
	}

	@Override
	public void validate(String str) {
		for (String text : enumTexts) {
			// A null string equals no text and fails.
			if (text.equals(str)) {
				return;
			}
		}
		throw new ValidateException("Invalid enum text: " + str);
	}
}
