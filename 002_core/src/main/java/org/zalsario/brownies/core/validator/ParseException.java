package org.zalsario.brownies.core.validator;

/**
 * Thrown if a string cannot be parsed into a value (unchecked).
 */
public class ParseException extends RuntimeException {

	public ParseException(String msg) {
		super(msg);
	}
}
