package org.zalsario.brownies.core.strings.escape;

/**
 * Static helpers to escape strings.
 */
public class StringEscapeTools {

	static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Returns the bytes as lower case hex digits, two per byte.
	 */
	public static String toHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
			chars[i * 2 + 1] = HEX[bytes[i] & 0xF];
		}
		return new String(chars);
	}

	/**
	 * Returns the string as Java string literal, e.g. a"b gives "a\"b" (null gives null).
	 */
	public static String toJavaString(String str) {
		if (str == null) {
			return "null";
		}
		StringBuilder buf = new StringBuilder(str.length() + 2).append('"');
		for (int i = 0; i < str.length(); i++) {
			appendJavaChar(buf, str.charAt(i), '"');
		}
		return buf.append('"').toString();
	}

	/**
	 * Returns the character as Java character literal, e.g. ' gives '\'' (null gives null).
	 */
	public static String toJavaChar(Character c) {
		if (c == null) {
			return "null";
		}
		StringBuilder buf = new StringBuilder().append('\'');
		appendJavaChar(buf, c, '\'');
		return buf.append('\'').toString();
	}

	static void appendJavaChar(StringBuilder buf, char c, char quote) {
		switch (c) {
		case '\b': buf.append("\\b"); break;
		case '\t': buf.append("\\t"); break;
		case '\n': buf.append("\\n"); break;
		case '\f': buf.append("\\f"); break;
		case '\r': buf.append("\\r"); break;
		case '\\': buf.append("\\\\"); break;
		default:
			if (c == quote) {
				buf.append('\\').append(c);
			} else if (c < 0x20 || c == 0x7f) {
				buf.append(String.format("\\u%04x", (int) c));
			} else {
				buf.append(c);
			}
		}
	}
}
