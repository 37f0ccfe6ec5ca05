package org.zalsario.brownies.core.validator;

/**
 * Used to re-format a single text in one or more lines.
 */
public interface IStringFormatter {
	/**
	 * The result may hold several lines for a single input text.
	 */
	String format(String str);
}
