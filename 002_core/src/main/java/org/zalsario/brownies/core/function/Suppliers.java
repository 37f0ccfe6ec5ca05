package org.zalsario.brownies.core.function;

import java.util.function.Supplier;

/**
 * Factory methods/classes for suppliers.
 * 
 */
public class Suppliers {

	// -------------------------------------------------------------------------
	// Classes
	// -------------------------------------------------------------------------

	public static class ValueSupplier<T> implements Supplier<T> {
		T value;

		/**
		 * The value is stored as given, and the same reference is returned on every get.
		 */
		public ValueSupplier(T value) {
			this.value = value;
		}

		@Override
		public T get() {
			return this.value;
		}
	} // class

	// -------------------------------------------------------------------------
	// Static methods
	// -------------------------------------------------------------------------

	/**
	 * Return supplier which always returns the given value.
	 * 
	 * @param value
	 *            value to return
	 * @return supplier
	 */
	public static <T> Supplier<T> value(T value) {
		return new ValueSupplier<>(value);
	}
}
