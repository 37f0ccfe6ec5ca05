package org.zalsario.brownies.core.strings;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.mapper.IStringMapper;
import org.zalsario.brownies.core.strings.StringFormatParsers.FormatParser;

/**
 * A parsed format string: literal texts with argument placeholders between them. By default the
 * placeholders are "{}", "{0}" and "{name}" (see {@link StringFormatParsers}).
 */
public class StringFormat {

	final IList<String> texts = GapList.create();
	final IList<Object> args = GapList.create();

	public StringFormat(String format) {
		this(format, new StringFormatParsers.BraceFormatParser());
	}

	public StringFormat(String format, FormatParser parser) {
		parser.parse(format, texts, args);
	}

	/**
	 * Returns the keys of the placeholders in order: Integer for indexes, String for names.
	 */
	public IList<Object> getArgs() {
		return args;
	}

	/**
	 * Builds the string, taking the value of each placeholder from mapper.getString(key).
	 */
	public String format(IStringMapper mapper) {
		StringBuilder buf = new StringBuilder(texts.get(0));
		for (int i = 0; i < args.size(); i++) {
			buf.append(mapper.getString(args.get(i))).append(texts.get(i + 1));
		}
		return buf.toString();
	}
}
