package org.zalsario.brownies.core.validator;

/**
 * Used to parse a single string, for example to remove unwanted characters.
 */
public interface IStringParser {
	/**
	 * Returns the parsed string itself rather than a typed value.
	 */
	String parseString(String str);
}
