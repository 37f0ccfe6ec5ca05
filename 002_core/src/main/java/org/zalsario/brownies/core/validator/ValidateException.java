package org.zalsario.brownies.core.validator;

/**
 * Thrown if a value does not pass validation.
 */
public class ValidateException extends RuntimeException {

	public ValidateException(String msg) {
		super(msg);
	}

	public ValidateException(Throwable cause) {
		super(cause);
	}
}
