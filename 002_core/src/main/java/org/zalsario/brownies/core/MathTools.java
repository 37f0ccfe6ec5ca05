package org.zalsario.brownies.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * Arithmetic on numbers of any class.
 */
public class MathTools {

	/**
	 * Divides two numbers: BigDecimal values with {@link MathContext#DECIMAL128}, BigInteger
	 * values as BigDecimal, all others as double.
	 */
	public static Number divide(Number n0, Number n1) {
		if (n0 instanceof BigDecimal || n0 instanceof BigInteger) {
			return toBigDecimal(n0).divide(toBigDecimal(n1), MathContext.DECIMAL128);
		}
		return n0.doubleValue() / n1.doubleValue();
	}

	static BigDecimal toBigDecimal(Number n) {
		if (n instanceof BigDecimal) {
			return (BigDecimal) n;
		} else if (n instanceof BigInteger) {
			return new BigDecimal((BigInteger) n);
		}
		return new BigDecimal(n.toString());
	}

	/**
	 * Returns the negated number of the same class.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Number> T negate(T n) {
		Number r;
		if (n instanceof Integer) {
			r = -n.intValue();
		} else if (n instanceof Long) {
			r = -n.longValue();
		} else if (n instanceof Double) {
			r = -n.doubleValue();
		} else if (n instanceof Float) {
			r = -n.floatValue();
		} else if (n instanceof Short) {
			r = (short) -n.shortValue();
		} else if (n instanceof Byte) {
			r = (byte) -n.byteValue();
		} else if (n instanceof BigInteger) {
			r = ((BigInteger) n).negate();
		} else if (n instanceof BigDecimal) {
			r = ((BigDecimal) n).negate();
		} else {
			throw CheckTools.error("Unsupported number class: {}", n.getClass());
		}
		return (T) r;
	}

	/**
	 * Returns the value limited to the range [min..max].
	 */
	public static double ranged(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

}
