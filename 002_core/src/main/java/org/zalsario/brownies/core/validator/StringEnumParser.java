package org.zalsario.brownies.core.validator;

import org.zalsario.brownies.core.function.IParser;

/**
 * Parser for string enums: only the given texts are accepted.
 */
public class StringEnumParser implements IParser<String>, IEnum<String> {

	/** Enum texts */
	private String[] enumTexts;

	public StringEnumParser(String[] enumTexts) {
		this.enumTexts = enumTexts.clone();
	}

	@Override
	public String[] getEnumTexts() {
		return enumTexts;
	}

	@Override
	public String parse(String str) {
		for (String text : enumTexts) {
			if (text.equals(str)) {
				return text;
			}
		}
		throw new ParseException("String is not a valid enum text: " + str);
	}
}
