package org.zalsario.brownies.core;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.function.Function;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;

//@formatter:off
/**
 * Provide tools related to enumerations.
 * This class provides the following functionality:
 * <ul>
 * <li>Comparing the set of values of two enumerations (e.g. identity, sub set, super set)</li>
 * <li>Mapping other values to fields of enumerations (value, name, string, ...)</li>
 * <li>Comparison of enumeration values</li>
 * <li>Selection sub collection of enumeration values</li>
 * <li>Navigating over values of an enumeration (first, last, next, ...)</li>
 * <li>Get enumeration class for an enumset</li>
 * </ul>
 *
 * Generally, arguments with an enumeration are declared using a type variable like this "&lt;E extends Enum&lt;E&gt;&gt;".
 */
//@formatter:on

public class EnumTools {

	// -------------------------------------------------------
	// Check relationship between enumerations

	/**
	 * Return whether one enum is sub set of another one.
	 * Order of values must be identical.
	 *
	 * @param enumType1 enumeration class 1
	 * @param enumType2 enumeration class 2
	 * @return if true then <tt>enumType1</tt> is subset of <tt>enumType2</tt>
	 */
	public static <E extends Enum<E>,F extends Enum<F>> boolean isSubSet(Class<E> enumType1, Class<F> enumType2) {
		// Constants are matched position by position by name only, so {A, B} is a subset of {A, B,
		// C} but {B, A} is not. An enum with no constants is a subset of any enum.
		E[] vals1 = enumType1.getEnumConstants();
		F[] vals2 = enumType2.getEnumConstants();

		// Checking the length first keeps vals2[i] in bounds in the loop.
		if (vals1.length > vals2.length) {
			return false;
		}
		for (int i=0; i<vals1.length; i++) {
			if (!vals1[i].name().equals(vals2[i].name())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Return whether one enum is super set of another one.
	 * Order of values must be identical.
	 *
	 * @param enumType1 enumeration class 1
	 * @param enumType2 enumeration class 2
	 * @return if true then <tt>enumType1</tt> is superset of <tt>enumType2</tt>
	 */
	public static <E extends Enum<E>,F extends Enum<F>> boolean isSuperSet(Class<E> enumType1, Class<F> enumType2) {
		E[] vals1 = enumType1.getEnumConstants();
		F[] vals2 = enumType2.getEnumConstants();

		if (vals1.length < vals2.length) {
			return false;
		}
		// Iterating over the shorter vals2 keeps vals1[i] in bounds, because vals1 is at least as
		// long.
		for (int i=0; i<vals2.length; i++) {
			if (!vals1[i].name().equals(vals2[i].name())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Return whether each value of one enum corresponds one-by-one to the values of another one.
	 * Order of values must be identical.
	 *
	 * @param enumType1 enumeration class 1
	 * @param enumType2 enumeration class 2
	 * @return if true then <tt>enumType1</tt> has the identical values of <tt>enumType2</tt>
	 */
	public static <E extends Enum<E>,F extends Enum<F>> boolean isEqualSet(Class<E> enumType1, Class<F> enumType2) {
		E[] vals1 = enumType1.getEnumConstants();
		F[] vals2 = enumType2.getEnumConstants();

		// Equal lengths plus matching names at every index means both enums declare the same names
		// in the same order.
		if (vals1.length != vals2.length) {
			return false;
		}
		for (int i=0; i<vals1.length; i++) {
			if (!vals1[i].name().equals(vals2[i].name())) {
				return false;
			}
		}
		return true;
	}

	// -------------------------------------------------------
	// Fields from value by conversion function

	/**
	 * Find enumeration value of type <tt>enumType</tt> for given value <tt>name</tt>.
	 *
	 * @param enumType enumeration class
	 * @param name name of enumeration value
	 * @return enumeration
	 * @throws IllegalArgumentException if given value cannot be converted to an enumeration
	 */
	public static <E extends Enum<E>> E fromValue(Class<E> enumType, String name) {
		try {
			return Enum.valueOf(enumType, name);
		}
		catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Find enumeration value of type <tt>enumType</tt> for given value <tt>name</tt>.
	 * <tt>null</tt> is returned if no enumeration is found for <tt>name</tt>.
	 *
	 * @param enumType enumeration class
	 * @param name name of enumeration value
	 * @return enumeration
	 */
	public static <E extends Enum<E>> E fromValueIf(Class<E> enumType, String name) {
		try {
			// Enum.valueOf throws IllegalArgumentException for an unknown name and
			// NullPointerException for a null name. Both end up as null here.
			return Enum.valueOf(enumType, name);
		}
		catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Find enumeration value of type <tt>enumType</tt> calling {@link Object#toString() toString} on each value and comparing with <tt>name</tt>.
	 * <tt>null</tt> is returned if <tt>str</tt> does not match any enumeration value.
	 *
	 * @param clazz enumeration class
	 * @param str   string to compare with {@link Object#toString() toString} for enumeration value
	 * @return enumeration value
	 */
	public static <E extends Enum<E>> E fromStringIf(Class<E> clazz, String str) {
		try {
			// Any exception from fromString becomes null, including one thrown by an overridden
			// toString.
			return fromString(clazz, str);
		}
		catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Find enumeration value of type <tt>enumType</tt> calling {@link Object#toString() toString} on each value and comparing with <tt>name</tt>.
	 *
	 * @param clazz enumeration class
	 * @param str   string to compare with {@link Object#toString() toString} for enumeration value
	 * @return enumeration value
	 * @throws IllegalArgumentException if given value cannot be converted to an enumeration
	 */
	public static <E extends Enum<E>> E fromString(Class<E> clazz, String str) {
		E[] es = clazz.getEnumConstants();
		// Constants are checked in declaration order, so if two constants share a toString result,
		// the first one wins.
		for (E e : es) {
			if (e.toString().equals(str)) {
				return e;
			}
		}
		throw new IllegalArgumentException("No enum constant found for " + clazz.getCanonicalName() + " with " + str);
	}

	/**
	 * Find enumeration value of type <tt>enumType</tt> for given value <tt>prop</tt>.
	 * <tt>null</tt> is returned if no enumeration is found for <tt>prop</tt>.
	 *
	 * @param clazz enumeration class
	 * @param propFnc function returning the property of an enumeration value
	 * @param prop enumeration property to use for comparison
	 * @return enumeration
	 */
	public static <E extends Enum<E>, T> E fromPropertyIf(Class<E> clazz, Function<E, T> propFnc, T prop) {
		try {
			// Any exception becomes null, including one thrown by propFnc itself.
			return fromProperty(clazz, propFnc, prop);
		}
		catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Find enumeration value of type <tt>enumType</tt> for given value <tt>prop</tt>.
	 *
	 * @param clazz enumeration class
	 * @param propFnc function returning the property of an enumeration value
	 * @param prop enumeration property to use for comparison
	 * @return enumeration
	 * @throws IllegalArgumentException if given value cannot be converted to an enumeration
	 */
	public static <E extends Enum<E>, T> E fromProperty(Class<E> clazz, Function<E, T> propFnc, T prop) {
		E[] es = clazz.getEnumConstants();
		// The first constant in declaration order whose property equals prop is returned, so
		// duplicate properties resolve to the earliest constant.
		for (E e : es) {
			if (ObjectTools.equals(propFnc.apply(e), prop)) {
				return e;
			}
		}
		throw new IllegalArgumentException("No enum constant found for " + clazz.getCanonicalName() + " with " + prop);
	}

	/**
	 * Returns enumeration names of all enumeration values.
	 * This is shorthand for <tt>EnumTools.getEnumProperties(Enum::name)</tt>.
	 *
	 */
	public static <E extends Enum<E>> IList<String> getEnumNames(Class<E> clazz) {
		// A new list is built on each call, in declaration order.
		IList<String> names = GapList.create();
		for (E e : clazz.getEnumConstants()) {
			names.add(e.name());
		}
		return names;
	}

	/**
	 * Returns string representations of all enumeration values.
	 *
	 */
	public static <E extends Enum<E>> IList<String> getEnumStrings(Class<E> clazz) {
		IList<String> names = GapList.create();
		for (E e : clazz.getEnumConstants()) {
			names.add(e.toString());
		}
		return names;
	}

	/**
	 * Returns property values for all enumeration values.
	 *
	 */
	public static <E extends Enum<E>, T> IList<T> getEnumProperties(Class<E> clazz, Function<E, T> propFnc) {
		IList<T> props = GapList.create();
		for (E e : clazz.getEnumConstants()) {
			props.add(propFnc.apply(e));
		}
		return props;
	}

	// -------------------------------------------------------
	// Comparing and setting values of enumeration

	/*
	 * Return enumeration values of enumeration.
	 */
	@SuppressWarnings("unchecked")
	static <E extends Enum<E>> E[] getValuesForEnum(E val) {
		// Use the declaring class, as constants with a body have an anonymous subclass
		return val.getDeclaringClass().getEnumConstants();
	}

	/*
	 * Return values of enumeration class.
	 */
	static <E extends Enum<E>> E[] getValuesForEnum(Class<E> clazz) {
		return clazz.getEnumConstants();
	}

	/**
	 * Compare two enumeration values. A negative value is returned if first value occurs
	 * before second value, 0 is returned if both values are equal, otherwise a positive value is returned.
	 * Enumeration values must be of same type.
	 *
	 * @param val1 enumeration value 1
	 * @param val2 enumeration value 2
	 */
	public static <E extends Enum<E>> int compare(E val1, E val2) {
		// Subtracting ordinals cannot overflow because both are non-negative. For example,
		// ordinals 1 and 4 give -3.
		return val1.ordinal() - val2.ordinal();
	}

	/**
	 * Return if first value occurs after second value.
	 *
	 * @param val1 enumeration value 1
	 * @param val2 enumeration value 2
	 */
	public static <E extends Enum<E>> boolean isGreater(E val1, E val2) {
		return val1.ordinal() > val2.ordinal();
	}

	/**
	 * Return if first value occurs after second value or both are equal.
	 *
	 * @param val1 enumeration value 1
	 * @param val2 enumeration value 2
	 */
	public static <E extends Enum<E>> boolean isGreaterOrEqual(E val1, E val2) {
		return val1.ordinal() >= val2.ordinal();
	}

	/**
	 * Return if first value occurs before second value.
	 *
	 * @param val1 enumeration value 1
	 * @param val2 enumeration value 2
	 */
	public static <E extends Enum<E>> boolean isLess(E val1, E val2) {
		return val1.ordinal() < val2.ordinal();
	}

	/**
	 * Return if first value occurs before second value or both are equal.
	 *
	 * @param val1 enumeration value 1
	 * @param val2 enumeration value 2
	 */
	public static <E extends Enum<E>> boolean isLessOrEqual(E val1, E val2) {
		return val1.ordinal() <= val2.ordinal();
	}

	/**
	 * Select all enumeration values starting with first enumeration value and ending with given enumeration value.
	 * The array of enumeration values has the order of the enumeration values.
	 *
	 * @param value enumeration value
	 * @return array of enumeration values
	 */
	public static <E extends Enum<E>> E[] selecHeadWith(E value) {
		// The array keeps the runtime component type of the enum's constant array.
		E[] values = getValuesForEnum(value);
		int from = 0;
		// The end index is exclusive, so with values A, B, C, D and value C (ordinal 2) this
		// copies indices 0 to 2: A, B, C.
		int to = value.ordinal() + 1;

		return Arrays.copyOfRange(values, from, to);
	}

	/**
	 * Select all enumeration values starting with given enumeration value and ending with last enumeration value.
	 * The array of enumeration values has the order of the enumeration values.
	 *
	 * @param value enumeration value
	 * @return array of enumeration values
	 */
	public static <E extends Enum<E>> E[] selectTailWith(E value) {
		E[] values = getValuesForEnum(value);
		// With values A, B, C, D and value C (ordinal 2) this copies indices 2 to 3: C, D.
		int from = value.ordinal();
		int to = values.length;

		return Arrays.copyOfRange(values, from, to);
	}

	/**
	 * Returns first value of an enumeration.
	 *
	 * @param clazz class of enumeration
	 */
	public static <E extends Enum<E>> E first(Class<E> clazz) {
		E[] values = getValuesForEnum(clazz);
		// An enum without constants throws ArrayIndexOutOfBoundsException here.
		return values[0];
	}

	/**
	 * Returns last value of an enumeration.
	 *
	 * @param clazz class of enumeration
	 */
	public static <E extends Enum<E>> E last(Class<E> clazz) {
		E[] values = getValuesForEnum(clazz);
		return values[values.length - 1];
	}

	/**
	 * Return value which follows given value.
	 *
	 * @param value value
	 */
	public static <E extends Enum<E>> E next(E value) {
		if (value == null) {
			return null;
		}

		E[] values = getValuesForEnum(value);
		// The last constant has no successor, so null is returned instead of reading past the
		// array.
		if (value.ordinal() == values.length - 1) {
			return null;
		} else {
			return values[value.ordinal() + 1];
		}
	}

	/**
	 * Return value which precedes given value.
	 *
	 * @param value value
	 */
	public static <E extends Enum<E>> E prev(E value) {
		if (value == null) {
			return null;
		}

		// The first constant has no predecessor, so null is returned before the array is fetched.
		if (value.ordinal() == 0) {
			return null;
		} else {
			E[] values = getValuesForEnum(value);
			return values[value.ordinal() - 1];
		}
	}

	/**
	 * Return minimum of two values.
	 *
	 * @param value1 value 1
	 * @param value2 value 2
	 */
	public static <E extends Enum<E>> E min(E value1, E value2) {
		// When ordinals are equal, value1 is returned.
		return (value1.ordinal() <= value2.ordinal()) ? value1 : value2;
	}

	/**
	 * Return maximum of two values.
	 *
	 * @param value1 value 1
	 * @param value2 value 2
	 */
	public static <E extends Enum<E>> E max(E value1, E value2) {
		// When ordinals are equal, value1 is returned.
		return (value1.ordinal() >= value2.ordinal()) ? value1 : value2;
	}

	/**
	 * Add a value to given enumeration.
	 * null is returned if result is not in range.
	 *
	 * @param value  enumeration value
	 * @param offset offset to apply
	 */
	public static <E extends Enum<E>> E add(E value, int offset) {
		if (value == null) {
			return null;
		}

		E[] values = getValuesForEnum(value);
		// With ordinal 2 and offset -3 the index is -1, which yields null. A sum that overflows
		// wraps negative and also yields null.
		int index = value.ordinal() + offset;
		if (index < 0 || index >= values.length) {
			return null;
		} else {
			return values[index];
		}
	}

	/**
	 * Check if given value is in range of two values.
	 *
	 * @param value    value
	 * @param minValue minimum value
	 * @param maxValue maximum value
	 */
	public static <E extends Enum<E>> boolean isInRange(E value, E minValue, E maxValue) {
		// Both bounds are inclusive. If minValue comes after maxValue, the result is always false.
		return value.ordinal() >= minValue.ordinal() && value.ordinal() <= maxValue.ordinal();
	}

	/**
	 * Determine the enumeration class of the elements of an EnumSet&lt;T&gt;.
	 * If the set is empty, its complement is used to determine the class.
	 *
	 * @param enumSet a set of elements.
	 * @return the enumerator-class
	 */
	public static <T extends Enum<T>> Class<T> getElementType(EnumSet<T> enumSet) {
		if (enumSet.isEmpty()) {
			// The complement of an empty set holds every constant, which still reveals the type.
			// If the enum has no constants, the complement is empty too, and next() throws
			// NoSuchElementException.
			enumSet = EnumSet.complementOf(enumSet);
		}
		// getDeclaringClass gives the enum class even for constants that have their own body.
		return enumSet.iterator().next().getDeclaringClass();
	}

}
