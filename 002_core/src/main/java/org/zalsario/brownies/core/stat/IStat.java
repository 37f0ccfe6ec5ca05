package org.zalsario.brownies.core.stat;

/**
 * Statistics collected over added values.
 *
 * @param <T> value type
 */
public interface IStat<T> {

	/**
	 * Add value to the statistics (null values are ignored).
	 *
	 * @param value	value to add
	 */
	void add(T value);
}
