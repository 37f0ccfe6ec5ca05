package org.zalsario.brownies.core;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.zalsario.brownies.core.types.Type;

/**
 * Static tools for converting values between types.
 */
public class ConvertTools {

	/** How to convert */
	public enum ConvertMode {
		/** Convert any value that can be converted, narrowing numbers if needed */
		CONVERT_ALL,
	}

	/**
	 * Convert value to a value of the specified type.
	 *
	 * @param <T>	target type
	 * @param val	value to convert
	 * @param to	target type
	 * @param mode	convert mode
	 * @return		converted value
	 */
	public static <T> T convert(Object val, Type<T> to, ConvertMode mode) {
		return convert(val, Type.fromValue(val), to, mode);
	}

	/**
	 * Convert value of a type to a value of another type.
	 * Numbers are converted to the target number class, strings are parsed by the target type,
	 * other values are formatted by the source type and then parsed by the target type.
	 *
	 * @param <T>	target type
	 * @param val	value to convert
	 * @param from	type of value
	 * @param to	target type
	 * @param mode	convert mode
	 * @return		converted value (null for null)
	 */
	@SuppressWarnings("unchecked")
	public static <T> T convert(Object val, Type<?> from, Type<T> to, ConvertMode mode) {
		if (val == null) {
			return null;
		}
		Class<?> c = to.getObjectType();
		if (c.isInstance(val)) {
			return (T) val;
		}
		if (val instanceof Number && Number.class.isAssignableFrom(c)) {
			return (T) convertNumber((Number) val, c);
		}
		String str = (val instanceof String) ? (String) val : ((Type<Object>) from).format(val);
		if (c == String.class) {
			return (T) str;
		}
		return to.parse(str);
	}

	static Number convertNumber(Number n, Class<?> c) {
		if (c == Integer.class) {
			return n.intValue();
		} else if (c == Long.class) {
			return n.longValue();
		} else if (c == Double.class) {
			return n.doubleValue();
		} else if (c == Float.class) {
			return n.floatValue();
		} else if (c == Short.class) {
			return n.shortValue();
		} else if (c == Byte.class) {
			return n.byteValue();
		}
		BigDecimal bd = (n instanceof BigDecimal) ? (BigDecimal) n
			: (n instanceof BigInteger) ? new BigDecimal((BigInteger) n)
			: (n instanceof Double || n instanceof Float) ? BigDecimal.valueOf(n.doubleValue()) : BigDecimal.valueOf(n.longValue());
		if (c == BigDecimal.class) {
			return bd;
		} else if (c == BigInteger.class) {
			return bd.toBigInteger();
		}
		throw new IllegalArgumentException("Cannot convert " + n + " to " + c.getName());
	}
}
