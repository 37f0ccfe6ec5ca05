/*
 * Rejects null with a ValidateException and accepts any other value; the shared instance holds no
 * state.
 */
package org.zalsario.brownies.core.validator;

import org.zalsario.brownies.core.function.IValidator;

public class NonNullValidator implements IValidator {
	
	public static NonNullValidator instance = new NonNullValidator();
	
	@Override
	public void validate(Object obj) {
		if (obj == null) {
			throw new ValidateException("Object may not be null");
		}
	}
}
