package org.zalsario.brownies.core.types;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.function.IValidator;
import org.zalsario.brownies.core.validator.ValidateException;

/**
 * Type for strings with a maximum length.
 */
public class StringType extends Type<String> {

	/** Maximum length, -1 for unlimited */
	int maxLength = -1;

	protected StringType() {
	}

	/**
	 * Create string type.
	 *
	 * @param maxLength	maximum length (-1 for unlimited)
	 * @param nullable	true if null values are allowed
	 * @return			created type
	 */
	public static StringType create(int maxLength, boolean nullable) {
		CheckTools.check(maxLength >= -1, "maxLength must be >= -1");
		Builder<String, StringType> builder = builder(StringType.class, String.class);
		builder.type.maxLength = maxLength;
		return builder.withSupportNull(nullable).with(new MaxLengthValidator(maxLength)).toType();
	}

	/**
	 * Return maximum length.
	 *
	 * @return maximum length, -1 for unlimited
	 */
	public int getMaxLength() {
		return maxLength;
	}

	/** Validator checking the maximum length */
	static class MaxLengthValidator implements IValidator<String> {
		int maxLength;

		MaxLengthValidator(int maxLength) {
			this.maxLength = maxLength;
		}

		@Override
		public void validate(String str) {
			if (maxLength != -1 && str.length() > maxLength) {
				throw new ValidateException("String too long (max length " + maxLength + "): " + str);
			}
		}
	}
}
