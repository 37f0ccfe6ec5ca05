package org.zalsario.brownies.core.objects;

/**
 * Result of an operation: a value on success or the error on failure.
 *
 * @param <T> value type
 */
public interface IResult<T> {

	/**
	 * Returns true if the operation failed.
	 */
	boolean isError();

	/**
	 * Returns true if the operation succeeded.
	 */
	default boolean isSuccess() {
		return !isError();
	}

	/**
	 * Returns the error, or null on success.
	 */
	Throwable getError();

	/**
	 * Returns the value, or null on failure.
	 */
	T getValue();

}
