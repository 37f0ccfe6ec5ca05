package org.zalsario.brownies.core.cache;

import java.util.function.Supplier;

/**
 * Value computed by a supplier on first access and then kept. Thread-safe: the supplier runs at
 * most once.
 *
 * @param <T> value type
 */
public class Cache<T> {

	Supplier<T> supplier;
	volatile boolean computed;
	T value;

	Cache(Supplier<T> supplier) {
		this.supplier = supplier;
	}

	/**
	 * Returns a cache of the value the supplier computes.
	 */
	public static <T> Cache<T> of(Supplier<T> supplier) {
		return new Cache<>(supplier);
	}

	/**
	 * Returns the value, computing it on first access.
	 */
	public synchronized T get() {
		if (!computed) {
			synchronized (this) {
				if (!computed) {
					value = supplier.get();
					computed = true;
				}
			}
		}
		return value;
	}

	/**
	 * Forgets the value, so the next access computes it anew.
	 */
	public synchronized void reset() {
		computed = false;
		value = null;
	}

}
