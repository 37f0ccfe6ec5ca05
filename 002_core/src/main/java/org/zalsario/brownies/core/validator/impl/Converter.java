/*
 * Joins a parser and a formatter into one converter, handing parse and format calls straight to
 * them.
 */
package org.zalsario.brownies.core.validator.impl;

import org.zalsario.brownies.core.function.IConverter;
import org.zalsario.brownies.core.function.IFormatter;
import org.zalsario.brownies.core.function.IParser;

/**
 * Converter combining a parser and a formatter.
 */
public class Converter<T> implements IConverter<T> {

	private IParser<T> parser;
	private IFormatter<T> formatter;

	/**
	 * Neither argument is checked; a null one throws NullPointerException only when its method is
	 * first called.
	 */
	public Converter(IParser<T> parser, IFormatter<T> formatter) {
		this.parser = parser;
		this.formatter = formatter;
	}

	@Override
	public T parse(String str) {
		return parser.parse(str);
	}

	@Override
	public String format(T value) {
		return formatter.format(value);
	}
}
