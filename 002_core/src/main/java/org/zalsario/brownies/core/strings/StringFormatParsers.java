package org.zalsario.brownies.core.strings;

import java.util.List;

/**
 * Parsers which split a format string into text and argument placeholders for {@link StringFormat}.
 */
public class StringFormatParsers {

	/**
	 * Splits a format: texts receives the literal parts (one more than args), args the argument
	 * keys.
	 */
	public static abstract class FormatParser {
		abstract void parse(String format, List<String> texts, List<Object> args);
	}

	/**
	 * Placeholders "{}" (next index), "{0}" (an Integer index) and "{name}" (a String key).
	 */
	static class BraceFormatParser extends FormatParser {
		@Override
		void parse(String format, List<String> texts, List<Object> args) {
			int next = 0;
			int pos = 0;
			int textStart = 0;
			while (true) {
				int start = format.indexOf('{', pos);
				int end = (start == -1) ? -1 : format.indexOf('}', start);
				if (end == -1) {
					break;
				}
				String key = format.substring(start + 1, end);
				if (key.indexOf('{') != -1) {
					pos = start + 1;
					continue;
				}
				int index = key.isEmpty() ? -1 : StringFormatter.parseIndex(key);
				texts.add(format.substring(textStart, start));
				args.add(key.isEmpty() ? Integer.valueOf(next++) : (index != -1) ? Integer.valueOf(index) : key);
				pos = textStart = end + 1;
			}
			texts.add(format.substring(textStart));
		}
	}

	/**
	 * Each occurrence of a single character (e.g. '?') is a placeholder; the keys are the indexes
	 * 0, 1, 2...
	 */
	public static class SingleCharFormatParser extends FormatParser {
		final char placeholder;

		public SingleCharFormatParser(char placeholder) {
			this.placeholder = placeholder;
		}

		@Override
		void parse(String format, List<String> texts, List<Object> args) {
			int textStart = 0;
			for (int i = 0; i < format.length(); i++) {
				if (format.charAt(i) == placeholder) {
					texts.add(format.substring(textStart, i));
					args.add(args.size());
					textStart = i + 1;
				}
			}
			texts.add(format.substring(textStart));
		}
	}
}
