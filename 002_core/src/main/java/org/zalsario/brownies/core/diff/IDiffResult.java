package org.zalsario.brownies.core.diff;

/**
 * Result of a difference operation: a change rate within [0..1] and a weight.
 */
public interface IDiffResult {

	/**
	 * @return change rate, 0 means equal, 1 totally different
	 */
	double getChangeRate();

	/**
	 * @return non-negative weight used when results are averaged
	 */
	double getWeight();
}
