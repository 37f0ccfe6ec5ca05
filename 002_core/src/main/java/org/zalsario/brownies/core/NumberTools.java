package org.zalsario.brownies.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

/**
 * Tools for number classes and conversions.
 */
public class NumberTools {

	static final Map<Class<?>, Number> ZEROS = Map.ofEntries(
			Map.entry(Byte.class, (byte) 0), Map.entry(byte.class, (byte) 0),
			Map.entry(Short.class, (short) 0), Map.entry(short.class, (short) 0),
			Map.entry(Integer.class, 0), Map.entry(int.class, 0),
			Map.entry(Long.class, 0L), Map.entry(long.class, 0L),
			Map.entry(Float.class, 0f), Map.entry(float.class, 0f),
			Map.entry(Double.class, 0d), Map.entry(double.class, 0d),
			Map.entry(BigInteger.class, BigInteger.ZERO), Map.entry(BigDecimal.class, BigDecimal.ZERO));

	/**
	 * Returns true for the number classes (wrapper or primitive, BigInteger, BigDecimal).
	 */
	public static boolean isNumberClass(Class<?> clazz) {
		return ZEROS.containsKey(clazz);
	}

	/**
	 * Returns a value of the number class (zero).
	 */
	public static Number createAnyNumber(Class<Number> clazz) {
		return CheckTools.checkNonNull(ZEROS.get(clazz), "Not a number class: {}", clazz);
	}

	/**
	 * Converts to BigDecimal; null gives null.
	 */
	public static BigDecimal toBigDecimal(BigInteger value) {
		return (value != null) ? new BigDecimal(value) : null;
	}

	/**
	 * Converts to BigInteger, dropping any fraction; null gives null.
	 */
	public static BigInteger toBigInteger(BigDecimal value) {
		return (value != null) ? value.toBigInteger() : null;
	}

}
