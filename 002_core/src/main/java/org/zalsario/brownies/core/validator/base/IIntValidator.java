package org.zalsario.brownies.core.validator.base;

/**
 * Validator for int values.
 */
public interface IIntValidator {

	/**
	 * Check value, throws a ValidateException if it is not valid.
	 *
	 * @param value	value to check
	 */
	void validate(int value);
}
