package org.zalsario.brownies.core.objects;

import org.zalsario.brownies.core.ExceptionTools;

/**
 * Results of several attempts of applying a function to an element.
 *
 * @param <T> element type
 * @param <R> value type
 */
public class MultiFunctionResult<T, R> extends MultiResult<R> {

	T elem;

	public MultiFunctionResult(T elem) {
		this.elem = elem;
	}

	/**
	 * Throws the error of the last attempt if it failed, as a RuntimeException (wrapped if
	 * needed).
	 */
	public void throwOnError() {
		Result<R> result = toResult();
		if (result.isError()) {
			throw ExceptionTools.wrap(result.getError());
		}
	}

	/**
	 * Returns the result of the last attempt; without any attempt a failed one.
	 */
	public Result<R> toResult() {
		Result<R> last = getLast();
		return (last != null) ? last : Result.error(new IllegalStateException("No result for " + elem));
	}

	/**
	 * Returns the result of the last attempt with the element.
	 */
	public FunctionResult<T, R> toFunctionResult() {
		return FunctionResult.result(elem, toResult());
	}

	/**
	 * Returns the results of all attempts without the element.
	 */
	public MultiResult<R> toMultiResult() {
		MultiResult<R> mr = new MultiResult<>();
		mr.results.addAll(results);
		return mr;
	}

	@Override
	public String toString() {
		return elem + ": " + super.toString();
	}

}
