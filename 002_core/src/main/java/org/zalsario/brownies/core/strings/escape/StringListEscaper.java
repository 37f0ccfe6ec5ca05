package org.zalsario.brownies.core.strings.escape;

import java.util.List;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;

/**
 * Joins a list of strings into one string and splits it again. Elements are separated by a
 * separator character; the separator and the escape character inside an element are preceded by
 * the escape character.
 */
public class StringListEscaper {

	final char separator;
	final char escape;

	StringListEscaper(char separator, char escape) {
		this.separator = separator;
		this.escape = escape;
	}

	/**
	 * Returns an escaper which separates by ',' and escapes with '\', e.g. [a, b,c] gives
	 * "a,b\,c".
	 */
	public static StringListEscaper JavaSimpleListEscaper() {
		return new StringListEscaper(',', '\\');
	}

	public String encode(List<String> strs) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < strs.size(); i++) {
			if (i > 0) {
				buf.append(separator);
			}
			String str = strs.get(i);
			for (int j = 0; j < str.length(); j++) {
				char c = str.charAt(j);
				if (c == separator || c == escape) {
					buf.append(escape);
				}
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Splits the string into its elements; an empty string gives an empty list.
	 */
	public IList<String> decode(String str) {
		IList<String> strs = GapList.create();
		if (str.isEmpty()) {
			return strs;
		}
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == escape) {
				if (++i == str.length()) {
					throw new IllegalArgumentException("Escape character at end of: " + str);
				}
				buf.append(str.charAt(i));
			} else if (c == separator) {
				strs.add(buf.toString());
				buf.setLength(0);
			} else {
				buf.append(c);
			}
		}
		strs.add(buf.toString());
		return strs;
	}
}
