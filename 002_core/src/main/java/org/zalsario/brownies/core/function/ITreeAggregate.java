package org.zalsario.brownies.core.function;

/**
 * Aggregate whose partial results can be created and merged, e.g. per subtree.
 *
 * @param <T> value type
 * @param <R> result type
 * @param <A> aggregate type
 */
public interface ITreeAggregate<T, R, A extends ITreeAggregate<T, R, A>> {

	/**
	 * Adds a value.
	 */
	void add(T value);

	/**
	 * Returns the result of the values added and merged.
	 */
	R get();

	/**
	 * Adds the values of another aggregate.
	 */
	void merge(A aggr);

	/**
	 * Returns a new empty aggregate of the same kind.
	 */
	A create();

}
