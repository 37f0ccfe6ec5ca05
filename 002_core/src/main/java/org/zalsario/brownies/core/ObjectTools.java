package org.zalsario.brownies.core;

import java.util.Arrays;
import java.util.Objects;

/**
 * Null-safe tools for objects. Arrays are compared, hashed and printed by content.
 */
public class ObjectTools {

	/**
	 * Returns true if both objects are null or equal. Arrays are compared deeply.
	 */
	public static boolean equals(Object obj1, Object obj2) {
		return Objects.deepEquals(obj1, obj2);
	}

	/**
	 * Returns a hash code computed from the content of all values.
	 */
	public static int hashCode(Object... values) {
		return Arrays.deepHashCode(values);
	}

	/**
	 * Implements equals by comparing pairs of values. The values follow as pairs: a value of self
	 * and the corresponding value of that. Objects of different classes are never equal.
	 */
	public static boolean equalsObjects(Object self, Object that, Object... pairs) {
		if (self == that) {
			return true;
		}
		if (self == null || that == null || self.getClass() != that.getClass()) {
			return false;
		}
		for (int i = 0; i < pairs.length; i += 2) {
			if (!equals(pairs[i], pairs[i + 1])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the class of the object or null if the object is null.
	 */
	public static Class<?> getClass(Object obj) {
		return (obj != null) ? obj.getClass() : null;
	}

	/**
	 * Returns true if the object is null or an instance of the class.
	 */
	public static boolean isInstanceOrNull(Object obj, Class<?> clazz) {
		return obj == null || clazz.isInstance(obj);
	}

	/**
	 * Returns true if the object equals one of the values.
	 */
	@SafeVarargs
	public static <T> boolean isOneOf(T obj, T... values) {
		for (T value : values) {
			if (equals(obj, value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the string form of the object: "null" for null, the content for arrays.
	 */
	public static String toString(Object obj) {
		if (obj != null && obj.getClass().isArray()) {
			String str = Arrays.deepToString(new Object[] { obj });
			return str.substring(1, str.length() - 1);
		}
		return String.valueOf(obj);
	}

}
