package org.zalsario.brownies.javassist.sources;

import org.zalsario.brownies.core.strings.text.TextTools;

/**
 * Helpers for Java source text.
 */
public class JavaSourceTools {

	/**
	 * Returns the text of a comment without its markers: "//", "/*", "/**", the closing marker and the leading
	 * "*" of each line are removed, e.g. "/**\n * a\n * b\n *&#47;" gives "a\nb\n".
	 */
	public static String getCommentText(String comment) {
		String text = comment.strip();
		if (text.startsWith("//")) {
			return text.substring(2).strip();
		}
		text = text.substring(text.startsWith("/**") && text.length() > 4 ? 3 : 2, text.length() - 2);
		StringBuilder buf = new StringBuilder();
		TextTools.LineIterator iter = new TextTools.LineIterator(text);
		boolean first = true;
		while (iter.hasNext()) {
			String line = iter.next();
			String eol = TextTools.getEol(line);
			String str = line.substring(0, line.length() - eol.length()).strip();
			if (str.startsWith("*")) {
				str = str.substring(1);
				if (str.startsWith(" ")) {
					str = str.substring(1);
				}
			}
			// Markers on lines of their own leave no empty lines
			if (str.isEmpty() && (first || !iter.hasNext())) {
				first = false;
				continue;
			}
			first = false;
			buf.append(str).append(eol.isEmpty() ? "\n" : eol);
		}
		return buf.toString();
	}
}
