package org.zalsario.brownies.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.zalsario.brownies.core.validator.ParseException;

/**
 * Static tools for parsing and formatting values of the value classes
 * (primitives and their wrappers, String, BigDecimal, BigInteger and the java.time classes).
 */
public class TypeTools {

	/** Value classes besides the primitives */
	static final Set<Class<?>> VALUE_CLASSES = Set.of(Boolean.class, Character.class, Byte.class, Short.class,
		Integer.class, Long.class, Float.class, Double.class, String.class, BigDecimal.class, BigInteger.class,
		ZonedDateTime.class, OffsetDateTime.class, Instant.class, LocalDateTime.class, LocalDate.class, LocalTime.class);

	static final Pattern INTEGER = Pattern.compile("[-+]?[0-9]+");
	static final Pattern DECIMAL = Pattern.compile("[-+]?([0-9]+\\.[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?|[-+]?[0-9]+[eE][-+]?[0-9]+");

	/**
	 * Returns true if the class is a value class, i.e. a class whose values can be parsed from and formatted to strings.
	 *
	 * @param clazz	class to check
	 * @return		true if class is a value class
	 */
	public static boolean isValueClass(Class<?> clazz) {
		if (clazz.isPrimitive()) {
			return clazz != void.class;
		}
		return VALUE_CLASSES.contains(clazz);
	}

	//-- Format

	/**
	 * Format value as string. BigDecimal values are formatted without exponent.
	 *
	 * @param value	value to format
	 * @return		formatted value, null for null
	 */
	public static String format(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}

	/**
	 * Format double value with a fixed number of digits after the decimal point.
	 *
	 * @param value		value to format
	 * @param scale		number of digits after the decimal point
	 * @param grouping	true to separate groups of thousands with a comma
	 * @return			formatted value, e.g. "1234.50" or "1,234.50"
	 */
	public static String format(double value, int scale, boolean grouping) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return Double.toString(value);
		}
		DecimalFormat df = new DecimalFormat(grouping ? "#,##0" : "0", DecimalFormatSymbols.getInstance(Locale.ROOT));
		df.setMinimumFractionDigits(scale);
		df.setMaximumFractionDigits(scale);
		df.setRoundingMode(RoundingMode.HALF_UP);
		return df.format(value);
	}

	public static String formatBoolean(boolean value) {
		return Boolean.toString(value);
	}

	public static String formatInt(int value) {
		return Integer.toString(value);
	}

	public static String formatFloat(float value) {
		return Float.toString(value);
	}

	public static String formatDouble(double value) {
		return Double.toString(value);
	}

	//-- Parse

	/**
	 * Parse string as boolean: only "true" and "false" are accepted.
	 *
	 * @param str	string to parse
	 * @return		parsed value
	 * @throws ParseException if the string is not a boolean
	 */
	public static boolean parseBoolean(String str) {
		if ("true".equals(str)) {
			return true;
		} else if ("false".equals(str)) {
			return false;
		}
		throw new ParseException("Invalid boolean: " + str);
	}

	/**
	 * Parse string as int.
	 *
	 * @param str	string to parse
	 * @return		parsed value
	 * @throws ParseException if the string is not an int
	 */
	public static int parseInt(String str) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			throw new ParseException("Invalid int: " + str);
		}
	}

	/**
	 * Parse string as int.
	 *
	 * @param str	string to parse
	 * @return		parsed value or null if the string is not an int
	 */
	public static Integer parseIntIf(String str) {
		if (str == null || !INTEGER.matcher(str).matches()) {
			return null;
		}
		try {
			return Integer.valueOf(str);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static double parseDouble(String str) {
		try {
			return Double.parseDouble(str);
		} catch (NumberFormatException | NullPointerException e) {
			throw new ParseException("Invalid double: " + str);
		}
	}

	public static float parseFloat(String str) {
		try {
			return Float.parseFloat(str);
		} catch (NumberFormatException | NullPointerException e) {
			throw new ParseException("Invalid float: " + str);
		}
	}

	/**
	 * Parse string to a Boolean ("true", "false"), a number (Integer, Long, BigInteger for integers, Double for decimals).
	 *
	 * @param str	string to parse
	 * @return		parsed value, or the same string instance if it cannot be parsed
	 */
	public static Object parse(String str) {
		if ("true".equals(str)) {
			return Boolean.TRUE;
		} else if ("false".equals(str)) {
			return Boolean.FALSE;
		} else if (INTEGER.matcher(str).matches()) {
			BigInteger bi = new BigInteger(str);
			if (bi.bitLength() < 32) {
				return bi.intValue();
			} else if (bi.bitLength() < 64) {
				return bi.longValue();
			}
			return bi;
		} else if (DECIMAL.matcher(str).matches()) {
			return Double.valueOf(str);
		}
		return str;
	}
}
