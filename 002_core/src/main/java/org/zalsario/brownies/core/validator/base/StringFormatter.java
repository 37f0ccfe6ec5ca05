package org.zalsario.brownies.core.validator.base;

import org.zalsario.brownies.core.function.IFormatter;

/**
 * Formatter for strings: the string itself is its representation.
 */
public class StringFormatter implements IFormatter<String> {

	public static StringFormatter instance = new StringFormatter();

	@Override
	public String format(String str) {
		return str;
	}
}
