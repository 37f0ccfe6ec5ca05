package org.zalsario.brownies.core.objects;

/**
 * Result of applying a function to an element, holding the element.
 *
 * @param <T> element type
 * @param <R> value type
 */
public class FunctionResult<T, R> implements IResult<R> {

	T elem;
	Result<R> result;

	FunctionResult(T elem, Result<R> result) {
		this.elem = elem;
		this.result = result;
	}

	/**
	 * Returns the result of the element.
	 */
	public static <T, R> FunctionResult<T, R> result(T elem, Result<R> result) {
		return new FunctionResult<>(elem, result);
	}

	/**
	 * Returns the element the function was applied to.
	 */
	public T getElem() {
		return elem;
	}

	@Override
	public boolean isError() {
		return result.isError();
	}

	@Override
	public Throwable getError() {
		return result.getError();
	}

	@Override
	public R getValue() {
		return result.getValue();
	}

	@Override
	public String toString() {
		return elem + ": " + result;
	}

}
