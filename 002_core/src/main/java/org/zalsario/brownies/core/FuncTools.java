package org.zalsario.brownies.core;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Small functional tools: null defaults, mapping of keys to values, adapters and casts.
 */
public class FuncTools {

	/**
	 * What {@link FuncTools#map} does if no key matches.
	 */
	public enum MapMode {
		/** Return the default value given as last argument (null if there is none) */
		DEFAULT,
		/** Throw an error */
		ERROR,
		/** Return null */
		NULL
	}

	/**
	 * Returns value if it is not null, else defValue.
	 */
	public static <T> T nvl(T value, T defValue) {
		return (value != null) ? value : defValue;
	}

	/**
	 * Returns the function applied to the value, or null if the value is null.
	 */
	public static <T, R> R get(T value, Function<? super T, R> fnc) {
		return (value != null) ? fnc.apply(value) : null;
	}

	/**
	 * Maps a key to a value. The arguments after the mode are key/value pairs; with mode DEFAULT a
	 * single trailing argument is the default value.
	 */
	@SuppressWarnings("unchecked")
	public static <R> R map(Object key, MapMode mode, Object key0, Object value0, Object... more) {
		if (ObjectTools.equals(key, key0)) {
			return (R) value0;
		}
		int num = more.length / 2 * 2;
		for (int i = 0; i < num; i += 2) {
			if (ObjectTools.equals(key, more[i])) {
				return (R) more[i + 1];
			}
		}
		Object defValue = (num < more.length) ? more[num] : null;
		return (R) notFound(key, mode, defValue);
	}

	/**
	 * Maps a key to the value at the index of the matching key.
	 */
	public static <K, R> R map(K key, MapMode mode, K[] keys, R[] values) {
		for (int i = 0; i < keys.length; i++) {
			if (ObjectTools.equals(key, keys[i])) {
				return values[i];
			}
		}
		return notFound(key, mode, null);
	}

	static <R> R notFound(Object key, MapMode mode, R defValue) {
		if (mode == MapMode.ERROR) {
			throw CheckTools.error("No mapping found for key {}", key);
		}
		return (mode == MapMode.DEFAULT) ? defValue : null;
	}

	/**
	 * Returns a function which calls the consumer and returns null.
	 */
	public static <T> Function<T, Void> toFunction(Consumer<T> consumer) {
		return t -> {
			consumer.accept(t);
			return null;
		};
	}

	/**
	 * Returns a function which calls the consumer and returns null.
	 */
	public static <W, T> BiFunction<W, T, Void> toBiFunction(BiConsumer<W, T> consumer) {
		return (w, t) -> {
			consumer.accept(w, t);
			return null;
		};
	}

	/**
	 * Returns the object cast to the class, or null if it is not an instance of it.
	 */
	public static <T> T castIf(Object obj, Class<T> clazz) {
		return clazz.isInstance(obj) ? clazz.cast(obj) : null;
	}

	/**
	 * Returns the smaller value; the first one if both are equal.
	 */
	public static <T extends Comparable<? super T>> T min(T v1, T v2) {
		return (v2.compareTo(v1) < 0) ? v2 : v1;
	}

	/**
	 * Returns the greater value; the first one if both are equal.
	 */
	public static <T extends Comparable<? super T>> T max(T v1, T v2) {
		return (v2.compareTo(v1) > 0) ? v2 : v1;
	}

}
