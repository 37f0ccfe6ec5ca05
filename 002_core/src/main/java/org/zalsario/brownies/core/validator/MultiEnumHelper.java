package org.zalsario.brownies.core.validator;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.core.strings.escape.StringListEscaper;

/**
 * Shared helpers for multi enums: arrays of enum constants stored as one escaped string.
 */
public class MultiEnumHelper {
	
	/** Escaper used to construct multi-enum strings */
	static final StringListEscaper ESCAPER = StringListEscaper.JavaSimpleListEscaper();
	
	/**
	 * Check if class is a multi enum class (an array of enum).
	 * 
	 * @param multiEnumClass	class to check
	 * 
	 * @return true if argument is a multi enum class
	 */
	public static boolean isMultiEnumClass(Class<?> multiEnumClass) {
		if (!multiEnumClass.isArray()) {
			return false;
		}
		// Arrays of non-enum types such as String[] are rejected.
		if (!multiEnumClass.getComponentType().isEnum()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Check if class is a multi enum class (an array of enum).
	 * 
	 * @param multiEnumClass	class to check
	 */
	public static void checkMultiEnumClass(Class<?> multiEnumClass) {
		if (!isMultiEnumClass(multiEnumClass)) {
			throw new IllegalArgumentException("Class " + multiEnumClass + " is not an array of an enum class");
		}
	}
	
	/**
	 * Split string which represents a multi enum into different strings.
	 * This handles escape of separator.
	 *  
	 * @param str	multi enum string
	 * @return String array containing enum strings
	 */
	public static String[] split(String str) {
		return(ESCAPER.decode(str).toArray(String.class));
	}

	/**
	 * Join strings of an multi enum string into one single string.
	 * This handles escape of separator.
	 *  
	 * @param values	enum strings
	 * @return String representing a multi enum 
	 */
	public static String join(String[] values) {
		// Both multi formatters use this, so reading their output needs split with the same
		// ESCAPER.
		return(ESCAPER.encode(GapList.create(values)));
	}
	
	/**
	 * Check if a multi enum value is set in an enum array.
	 * 
	 * @param values	multi enum array
	 * @param value		value to check
	 * 
	 * @return true if the value is set
	 */
	public static boolean isSet(Enum<?>[] values, Enum<?> value) {
		for (Enum<?> v : values) {
			// Identity comparison is exact, since each enum constant exists only once.
			if (v == value) return true;
		}
		return false;
	}

	/**
	 * Check values of an enum array:
	 * <ul>
	 * <li>Check array is not null
	 * <li>Check array is a valid enum array (component type is an enum type)
	 * <li>Check enum values are not null
	 * <li>Check enum constants are unique
	 * </ul>
	 * 
	 * @param values	enum array
	 */
	public static void checkEnums(Enum<?>[] values) {
		if (values == null) {
			throw new IllegalArgumentException("enum array is null");
		}
		
		// For Enum[] itself the component is Enum, whose getEnumConstants is null, so such arrays
		// are rejected.
		Class<?> enumClass = values.getClass().getComponentType();
		Object[] enumConstants = enumClass.getEnumConstants();
		if (enumConstants == null) {
			throw new IllegalArgumentException("invalid enum array");
		}
		
		// One flag per constant, indexed by ordinal. Example: {A, C, A} sets flags 0 and 2, then
		// fails on the second A.
		boolean[] used = new boolean[enumConstants.length]; 
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null) {
				throw new IllegalArgumentException("null value in enum array");
			}
			int index = values[i].ordinal();
			if (used[index]) {
				throw new IllegalArgumentException("duplicate value in enum array");
			}
			used[index] = true;
		}
	}
	
}
