package org.zalsario.brownies.core.function;

/**
 * Aggregates values into a result.
 *
 * @param <T> value type
 * @param <R> result type
 */
public interface IAggregator<T, R> {

	/**
	 * Adds a value.
	 */
	void add(T value);

	/**
	 * Returns the result of the values added.
	 */
	R get();

	/**
	 * Forgets all values added.
	 */
	void reset();

}
