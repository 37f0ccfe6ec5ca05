package org.zalsario.brownies.javassist.analyzer;

import java.util.regex.Pattern;

/**
 * A property of a source file which is checked on the source text before parsing: if the text
 * may have the property, the source must be parsed to decide.
 */
public abstract class SourceProperty {

	/** Returns the name of the property, the simple name of its class. */
	public String getName() {
		return getClass().getSimpleName();
	}

	/**
	 * Returns true if the source must be parsed to check the property, false if the source
	 * certainly does not have it.
	 */
	public abstract boolean needsParsedSource(String source);

	/**
	 * Returns the source without comments, each replaced by a blank, so text in comments is not
	 * found. String and character literals are kept.
	 */
	public String getNormalizedSource(String source) {
		StringBuilder buf = new StringBuilder(source.length());
		int len = source.length();
		int i = 0;
		while (i < len) {
			char c = source.charAt(i);
			char n = (i + 1 < len) ? source.charAt(i + 1) : 0;
			if (c == '/' && n == '/') {
				int end = source.indexOf('\n', i);
				i = (end == -1) ? len : end;
				buf.append(' ');
			} else if (c == '/' && n == '*') {
				int end = source.indexOf("*/", i + 2);
				i = (end == -1) ? len : end + 2;
				buf.append(' ');
			} else if (c == '"' || c == '\'') {
				// Copy literal up to the closing quote, skipping escaped characters
				int j = i + 1;
				while (j < len && source.charAt(j) != c && source.charAt(j) != '\n') {
					j += (source.charAt(j) == '\\') ? 2 : 1;
				}
				j = Math.min(j + 1, len);
				buf.append(source, i, j);
				i = j;
			} else {
				buf.append(c);
				i++;
			}
		}
		return buf.toString();
	}

	/**
	 * Returns a pattern which finds the annotation, written with its simple or its qualified
	 * name, e.g. "@Override" or "@java.lang.Override" for "java.lang.Override".
	 */
	public Pattern getAnnotationPattern(String annotationName) {
		int pos = annotationName.lastIndexOf('.');
		String simpleName = annotationName.substring(pos + 1);
		String prefix = (pos == -1) ? "" : "(?:" + Pattern.quote(annotationName.substring(0, pos + 1)) + ")?";
		return Pattern.compile("@\\s*" + prefix + Pattern.quote(simpleName) + "\\b");
	}
}
