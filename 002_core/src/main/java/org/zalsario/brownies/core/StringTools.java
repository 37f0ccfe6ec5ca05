package org.zalsario.brownies.core;

import java.util.Collection;

/**
 * Null-safe tools for strings. The remove methods without "If" return null if the part to remove
 * is missing; those with "If" return the string unchanged.
 */
public class StringTools {

	/**
	 * Returns true if the string is null or empty.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	/**
	 * Returns true if both strings are null or equal ignoring case.
	 */
	public static boolean equalsIgnoreCase(String str1, String str2) {
		return (str1 == null) ? str2 == null : str1.equalsIgnoreCase(str2);
	}

	/**
	 * Returns true if the string is not null and contains the part.
	 */
	public static boolean contains(String str, String part) {
		return str != null && str.contains(part);
	}

	/**
	 * Returns the strings concatenated.
	 */
	public static String join(Collection<String> strs) {
		return String.join("", strs);
	}

	/**
	 * Returns the string repeated the number of times.
	 */
	public static String repeat(String str, int num) {
		return str.repeat(num);
	}

	/**
	 * Returns the string repeated the number of times, separated by sep.
	 */
	public static String repeat(String str, int num, String sep) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < num; i++) {
			if (i > 0) {
				buf.append(sep);
			}
			buf.append(str);
		}
		return buf.toString();
	}

	/**
	 * Returns the first len characters; a negative len drops that many characters at the end.
	 */
	public static String left(String str, int len) {
		return (len >= 0) ? str.substring(0, Math.min(len, str.length())) : str.substring(0, Math.max(0, str.length() + len));
	}

	/**
	 * Returns the last character or 0 if the string is empty.
	 */
	public static char lastChar(String str) {
		return str.isEmpty() ? 0 : str.charAt(str.length() - 1);
	}

	/**
	 * Returns the string cut to at most maxLen characters, ending with the suffix if it was cut.
	 */
	public static String truncate(String str, int maxLen, String suffix) {
		if (str == null || str.length() <= maxLen) {
			return str;
		}
		return str.substring(0, Math.max(0, maxLen - suffix.length())) + suffix;
	}

	/**
	 * Returns head followed by the string, or null if the string is null.
	 */
	public static String addHead(String str, String head) {
		return (str != null) ? head + str : null;
	}

	/**
	 * Returns the string without the head, or null if it does not start with the head.
	 */
	public static String removeHead(String str, String head) {
		return (str != null && str.startsWith(head)) ? str.substring(head.length()) : null;
	}

	/**
	 * Returns the string without the head if it starts with it, else the string.
	 */
	public static String removeHeadIf(String str, String head) {
		String s = removeHead(str, head);
		return (s != null) ? s : str;
	}

	/**
	 * Returns the string without the tail, or null if it does not end with the tail.
	 */
	public static String removeTail(String str, String tail) {
		return (str != null && str.endsWith(tail)) ? str.substring(0, str.length() - tail.length()) : null;
	}

	/**
	 * Returns the string without the tail if it ends with it, else the string.
	 */
	public static String removeTailIf(String str, String tail) {
		String s = removeTail(str, tail);
		return (s != null) ? s : str;
	}

	/**
	 * Returns the string without head and tail, or null if it does not have both.
	 */
	public static String removeHeadTail(String str, String head, String tail) {
		if (str == null || str.length() < head.length() + tail.length()) {
			return null;
		}
		String s = removeHead(str, head);
		return (s != null) ? removeTail(s, tail) : null;
	}

}
