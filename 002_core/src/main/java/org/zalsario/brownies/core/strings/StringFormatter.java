package org.zalsario.brownies.core.strings;

import java.util.Arrays;
import java.util.Map;

/**
 * Formats strings with placeholders: "{}" takes the next argument, "{0}" the argument with that
 * index; with a map, "{KEY}" takes the value stored under KEY. A placeholder without a value is
 * kept as it is.
 */
public class StringFormatter {

	/**
	 * Formats with positional arguments, e.g. format("{} and {}", 1, 2) gives "1 and 2" and
	 * format("{1}-{0}", "a", "b") gives "b-a".
	 */
	public static String format(String fmt, Object... args) {
		StringBuilder buf = new StringBuilder();
		print(buf, fmt, args);
		return buf.toString();
	}

	/**
	 * Appends the formatted string to buf (see {@link #format(String, Object...)}).
	 */
	public static void print(StringBuilder buf, String fmt, Object... args) {
		int next = 0;
		int pos = 0;
		while (true) {
			int start = fmt.indexOf('{', pos);
			int end = (start == -1) ? -1 : fmt.indexOf('}', start);
			if (end == -1) {
				break;
			}
			String key = fmt.substring(start + 1, end);
			int index = key.isEmpty() ? next++ : parseIndex(key);
			if (index >= 0 && args != null && index < args.length) {
				buf.append(fmt, pos, start).append(toString(args[index]));
				pos = end + 1;
			} else {
				buf.append(fmt, pos, start + 1);
				pos = start + 1;
			}
		}
		buf.append(fmt, pos, fmt.length());
	}

	/**
	 * Formats with named values, e.g. format("{a}-{b}", {a=1, b=2}) gives "1-2". Placeholders
	 * whose key has no (or a null) value stay unchanged.
	 */
	public static String format(String tpl, Map<String, ?> values) {
		StringBuilder buf = new StringBuilder();
		int pos = 0;
		while (true) {
			int start = tpl.indexOf('{', pos);
			int end = (start == -1) ? -1 : tpl.indexOf('}', start);
			if (end == -1) {
				break;
			}
			Object value = values.get(tpl.substring(start + 1, end));
			if (value != null) {
				buf.append(tpl, pos, start).append(toString(value));
				pos = end + 1;
			} else {
				// Search again after the '{', as a nested placeholder may start inside
				buf.append(tpl, pos, start + 1);
				pos = start + 1;
			}
		}
		buf.append(tpl, pos, tpl.length());
		return buf.toString();
	}

	static int parseIndex(String key) {
		for (int i = 0; i < key.length(); i++) {
			if (!Character.isDigit(key.charAt(i))) {
				return -1;
			}
		}
		return (key.length() > 9) ? -1 : Integer.parseInt(key);
	}

	static String toString(Object obj) {
		if (obj instanceof Object[]) {
			return Arrays.deepToString((Object[]) obj);
		}
		String str = Arrays.deepToString(new Object[] { obj });
		return str.substring(1, str.length() - 1);
	}
}
