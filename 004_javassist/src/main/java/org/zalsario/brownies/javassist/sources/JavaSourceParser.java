package org.zalsario.brownies.javassist.sources;

/**
 * Reads parts of Java source text without parsing the whole source.
 */
public class JavaSourceParser {

	/**
	 * Returns the value of an annotation from the text following the annotation name, i.e. the text between the
	 * parentheses, e.g. <code>"unused"</code> for <code>("unused") int i;</code> or <code>value = {"a", "b"}</code>.
	 * Parentheses in string and character literals are skipped.
	 *
	 * @param src	source text starting after the annotation name
	 * @return		annotation value, null if the annotation has no value
	 */
	public static String getAnnotationValue(String src) {
		int len = src.length();
		int start = 0;
		while (start < len && Character.isWhitespace(src.charAt(start))) {
			start++;
		}
		if (start == len || src.charAt(start) != '(') {
			return null;
		}
		int depth = 0;
		for (int i = start; i < len; i++) {
			char c = src.charAt(i);
			if (c == '"' || c == '\'') {
				// Skip literal up to the closing quote
				i++;
				while (i < len && src.charAt(i) != c) {
					i += (src.charAt(i) == '\\') ? 2 : 1;
				}
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
				if (depth == 0) {
					return src.substring(start + 1, i).trim();
				}
			}
		}
		return null;
	}
}
