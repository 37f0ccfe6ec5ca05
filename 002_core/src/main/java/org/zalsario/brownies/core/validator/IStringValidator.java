package org.zalsario.brownies.core.validator;

/**
 * Used to validate a single text in one or more lines.
 */
public interface IStringValidator {
	/**
	 * Returns nothing, so invalid text can only be reported by throwing.
	 */
	void validate(String str);
}
