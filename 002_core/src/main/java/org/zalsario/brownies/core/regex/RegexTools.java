package org.zalsario.brownies.core.regex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for regular expressions. All of them search with find(), so a pattern that must
 * cover the whole string needs anchors.
 */
public class RegexTools {

	/**
	 * Returns true if the pattern is found in the string.
	 */
	public static boolean find(Pattern pattern, String str) {
		return pattern.matcher(str).find();
	}

	/**
	 * Returns the index after the first match at or after start, or -1 if there is none.
	 */
	public static int endIndexOf(Pattern pattern, String str, int start) {
		Matcher m = pattern.matcher(str);
		return m.find(start) ? m.end() : -1;
	}

	/**
	 * Returns group 1 of the first match, or null if there is no match.
	 */
	public static String get(Pattern pattern, String str) {
		Matcher m = pattern.matcher(str);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Returns the given group of the first match, or null if there is no match.
	 */
	public static String get(String regex, String str, int group) {
		Matcher m = Pattern.compile(regex).matcher(str);
		return m.find() ? m.group(group) : null;
	}

	/**
	 * Returns all groups of the first match (index 0 holds the whole match, groups that did not
	 * take part are null), or null if there is no match.
	 */
	public static List<String> getAll(Pattern pattern, String str) {
		Matcher m = pattern.matcher(str);
		if (!m.find()) {
			return null;
		}
		List<String> groups = new ArrayList<>(m.groupCount() + 1);
		for (int i = 0; i <= m.groupCount(); i++) {
			groups.add(m.group(i));
		}
		return groups;
	}

	/**
	 * Splits the string around the matches of the pattern (trailing empty strings are kept).
	 */
	public static List<String> split(String str, Pattern pattern) {
		return new ArrayList<>(Arrays.asList(pattern.split(str, -1)));
	}

	/**
	 * Returns the part of the string before the first match of the pattern (the whole string if
	 * there is none).
	 */
	public static String getFirstSplit(String str, Pattern pattern) {
		Matcher m = pattern.matcher(str);
		return m.find() ? str.substring(0, m.start()) : str;
	}
}
