package org.zalsario.brownies.core.types;

import java.math.BigDecimal;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.function.IValidator;
import org.zalsario.brownies.core.validator.NumberFormatter;
import org.zalsario.brownies.core.validator.ValidateException;

/**
 * Type for decimal numbers with a given precision (total number of digits) and scale (digits after the decimal point).
 */
public class NumberType extends Type<BigDecimal> {

	int precision;
	int scale;

	protected NumberType() {
	}

	/**
	 * Create number type.
	 *
	 * @param precision	total number of digits
	 * @param scale		number of digits after the decimal point
	 * @param nullable	true if null values are allowed
	 * @return			created type
	 */
	public static NumberType create(int precision, int scale, boolean nullable) {
		CheckTools.check(precision > 0 && scale >= 0 && scale <= precision, "Invalid precision/scale: {}/{}", precision, scale);
		Builder<BigDecimal, NumberType> builder = builder(NumberType.class, BigDecimal.class);
		builder.type.precision = precision;
		builder.type.scale = scale;
		return builder.withSupportNull(nullable).with(new DigitsValidator(precision, scale))
			.with(new NumberFormatter<BigDecimal>(scale)).toType();
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	/** Validator checking the number of digits before and after the decimal point */
	static class DigitsValidator implements IValidator<BigDecimal> {
		int precision;
		int scale;

		DigitsValidator(int precision, int scale) {
			this.precision = precision;
			this.scale = scale;
		}

		@Override
		public void validate(BigDecimal val) {
			BigDecimal v = val.stripTrailingZeros();
			int fraction = Math.max(v.scale(), 0);
			int integer = Math.max(v.precision() - v.scale(), 0);
			if (fraction > scale || integer > precision - scale) {
				throw new ValidateException("Number " + val.toPlainString() + " does not fit precision " + precision + " and scale " + scale);
			}
		}
	}
}
