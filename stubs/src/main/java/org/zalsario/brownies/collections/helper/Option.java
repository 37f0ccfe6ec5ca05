// Small replacement of the maker's collections library, written from this project's callers.
package org.zalsario.brownies.collections.helper;

/**
 * Optional value which, unlike java.util.Optional, may also hold null.
 *
 * @param <T> value type
 */
public class Option<T> {

	@SuppressWarnings("rawtypes")
	private static final Option EMPTY = new Option<>(false, null);

	private final boolean hasValue;
	private final T value;

	private Option(boolean hasValue, T value) {
		this.hasValue = hasValue;
		this.value = value;
	}

	public static <T> Option<T> of(T value) {
		return new Option<>(true, value);
	}

	@SuppressWarnings("unchecked")
	public static <T> Option<T> empty() {
		return EMPTY;
	}

	/** @return true if there is a value, which may be null */
	public boolean hasValue() {
		return hasValue;
	}

	/** @return the value, which may be null; null if there is none */
	public T get() {
		return value;
	}
}
