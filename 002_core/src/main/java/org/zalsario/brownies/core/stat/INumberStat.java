package org.zalsario.brownies.core.stat;

/**
 * Statistics with sum and average of the added numbers.
 *
 * @param <T> number type
 */
public interface INumberStat<T> {

	/** @return sum of values (of the class of the added values), null if no value has been added */
	T sum();

	/** @return average of values (BigDecimal for BigDecimal values, Double otherwise), null if no value has been added */
	Number avg();
}
