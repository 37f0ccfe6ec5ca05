/*
 * Parses and formats the value classes accepted by TypeTools.isValueClass. The constructor rejects
 * other classes, and parse sends each string through doParse, which picks a branch by class and
 * turns number and time syntax errors into ParseException. Format defers to TypeTools.format. Two
 * instances are equal when they hold the same class.
 */
package org.zalsario.brownies.core.validator.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;

import org.zalsario.brownies.core.TypeTools;
import org.zalsario.brownies.core.function.IConverter;
import org.zalsario.brownies.core.reflect.ReflectTypes;
import org.zalsario.brownies.core.validator.ParseException;

/**
 * Converter (parser and formatter) for all value classes (see {@link TypeTools#isValueClass(Class)}).
 */
public class DefaultConverter<T> implements IConverter<T> {

	private Class<T> clazz;

	public DefaultConverter(Class<T> clazz) {
		if (!TypeTools.isValueClass(clazz)) {
			throw new IllegalArgumentException("Class " + clazz + " is not a value class");
		}
		this.clazz = clazz;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T parse(String str) {
		if (str == null) {
			throw new ParseException("Cannot parse null to " + clazz.getName());
		}
		// doParse compares only against wrapper classes, so the class is first passed through
		// toNonPrimitiveClass.
		return (T) doParse(ReflectTypes.toNonPrimitiveClass(clazz), str);
	}

	static Object doParse(Class<?> c, String str) {
		if (c == String.class) {
			return str;
		} else if (c == Boolean.class) {
			return TypeTools.parseBoolean(str);
		} else if (c == Integer.class) {
			return TypeTools.parseInt(str);
		} else if (c == Double.class) {
			return TypeTools.parseDouble(str);
		} else if (c == Float.class) {
			return TypeTools.parseFloat(str);
		} else if (c == Character.class) {
			// Exactly one char is required: "ab" or "" throws ParseException.
			if (str.length() != 1) {
				throw new ParseException("Invalid character: " + str);
			}
			return str.charAt(0);
		}
		// The catch covers only the branches below; the TypeTools parsers above are outside it.
		try {
			if (c == Long.class) {
				// Long.valueOf("1.5") throws NumberFormatException, reported as "Invalid Long:
				// 1.5".
				return Long.valueOf(str);
			} else if (c == Short.class) {
				return Short.valueOf(str);
			} else if (c == Byte.class) {
				return Byte.valueOf(str);
			} else if (c == BigDecimal.class) {
				return new BigDecimal(str);
			} else if (c == BigInteger.class) {
				return new BigInteger(str);
			} else if (c == ZonedDateTime.class) {
				return ZonedDateTime.parse(str);
			} else if (c == OffsetDateTime.class) {
				return OffsetDateTime.parse(str);
			} else if (c == Instant.class) {
				return Instant.parse(str);
			} else if (c == LocalDateTime.class) {
				return LocalDateTime.parse(str);
			} else if (c == LocalDate.class) {
				return LocalDate.parse(str);
			} else if (c == LocalTime.class) {
				return LocalTime.parse(str);
			}
		} catch (NumberFormatException | DateTimeParseException e) {
			throw new ParseException("Invalid " + c.getSimpleName() + ": " + str);
		}
		// Reached only for a value class with no branch above.
		throw new AssertionError();
	}

	@Override
	public String format(T value) {
		return TypeTools.format(value);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality uses the class as given, so converters for int.class and Integer.class are not
		// equal.
		return (obj instanceof DefaultConverter) && ((DefaultConverter<?>) obj).clazz == clazz;
	}

	@Override
	public int hashCode() {
		return clazz.hashCode();
	}
}
