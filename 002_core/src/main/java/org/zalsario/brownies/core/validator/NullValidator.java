/*
 * Accepts only null; any non-null value fails with a ValidateException that names it. The shared
 * instance holds no state.
 */
package org.zalsario.brownies.core.validator;

import org.zalsario.brownies.core.function.IValidator;

public class NullValidator implements IValidator {
	
	public static NullValidator instance = new NullValidator();
	
	@Override
	public void validate(Object val) {
		if (val != null) {
			throw new ValidateException("Invalid value for null type: " + val);
		}
	}
}
