package org.zalsario.brownies.core.strings.text;

/**
 * Tools for the case of characters in strings.
 */
public class TextCaseTools {

	/**
	 * Returns the string with its first character in upper case, e.g. "foo" gives "Foo".
	 */
	public static String toFirstUpper(String str) {
		if (str == null || str.isEmpty()) {
			return str;
		}
		return Character.toUpperCase(str.charAt(0)) + str.substring(1);
	}

	/**
	 * Returns true if the first character is a lower case letter.
	 */
	public static boolean isFirstLowerCase(String str) {
		return str != null && !str.isEmpty() && Character.isLowerCase(str.charAt(0));
	}
}
