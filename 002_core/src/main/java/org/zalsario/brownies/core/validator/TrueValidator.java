package org.zalsario.brownies.core.validator;

import org.zalsario.brownies.core.function.IValidator;

/**
 * Validator which accepts every value.
 */
@SuppressWarnings("rawtypes")
public class TrueValidator implements IValidator<Object> {

	/** Instance (raw, so it can serve as validator of any type) */
	public static final IValidator INSTANCE = new TrueValidator();

	@Override
	public void validate(Object obj) {
	}
}
