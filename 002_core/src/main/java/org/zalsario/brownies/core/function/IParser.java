package org.zalsario.brownies.core.function;

/**
 * Parses a value from a string.
 *
 * @param <T> value type
 */
@FunctionalInterface
public interface IParser<T> {

	/**
	 * Returns the value of the string or throws an exception if it cannot be parsed.
	 */
	T parse(String str);

}
