package org.zalsario.brownies.core.objects;

/**
 * Result holding a value or an error.
 *
 * @param <T> value type
 */
public class Result<T> implements IResult<T> {

	T value;
	Throwable error;

	Result(T value, Throwable error) {
		this.value = value;
		this.error = error;
	}

	/**
	 * Returns a successful result with the value.
	 */
	public static <T> Result<T> value(T value) {
		return new Result<>(value, null);
	}

	/**
	 * Returns a failed result with the error.
	 */
	public static <T> Result<T> error(Throwable error) {
		return new Result<>(null, error);
	}

	@Override
	public boolean isError() {
		return error != null;
	}

	@Override
	public Throwable getError() {
		return error;
	}

	@Override
	public T getValue() {
		return value;
	}

	@Override
	public String toString() {
		return isError() ? "Error: " + error : "Value: " + value;
	}

}
