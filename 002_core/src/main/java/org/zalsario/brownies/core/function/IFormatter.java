package org.zalsario.brownies.core.function;

/**
 * Formats a value as a string.
 *
 * @param <T> value type
 */
@FunctionalInterface
public interface IFormatter<T> {

	/**
	 * Returns the string of the value.
	 */
	String format(T value);

}
