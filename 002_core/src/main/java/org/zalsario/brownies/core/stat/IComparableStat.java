package org.zalsario.brownies.core.stat;

/**
 * Statistics with minimum and maximum of the added values.
 *
 * @param <T> value type
 */
public interface IComparableStat<T> extends ICountableStat {

	/** @return smallest value, null if no value has been added */
	T min();

	/** @return largest value, null if no value has been added */
	T max();
}
