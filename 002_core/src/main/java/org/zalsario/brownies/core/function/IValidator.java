package org.zalsario.brownies.core.function;

/**
 * Validates a value.
 *
 * @param <T> value type
 */
@FunctionalInterface
public interface IValidator<T> {

	/**
	 * Throws an exception if the value is not valid.
	 */
	void validate(T value);

}
