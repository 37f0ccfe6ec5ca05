package org.zalsario.brownies.core;

import org.slf4j.helpers.MessageFormatter;

/**
 * Checks of arguments and state. A failed check throws an {@link IllegalArgumentException} whose
 * message is formatted with "{}" placeholders.
 */
public class CheckTools {

	/**
	 * Predicate over several values, told by a mode how many of them must hold.
	 */
	public static class MultiPredicate {
		/** How many values must satisfy the predicate */
		public enum Mode {
			/** At most one value */
			ONE_OR_NONE
		}
	}

	/**
	 * Checks how many of several values are non-null.
	 */
	public static class CheckNull {

		/**
		 * Returns a check that counts the non-null values against the given mode.
		 */
		public static CheckNull checkForNotNull(MultiPredicate.Mode mode) {
			checkNonNull(mode, "mode");
			return new CheckNull();
		}

		/**
		 * Throws if the number of non-null values does not fit the mode.
		 */
		public void check(Object... values) {
			int count = 0;
			for (Object value : values) {
				if (value != null) {
					count++;
				}
			}
			CheckTools.check(count <= 1, "At most one value must be non-null, found {}", count);
		}
	}

	/**
	 * Throws if the condition is false.
	 */
	public static void check(boolean cond) {
		if (!cond) {
			throw error();
		}
	}

	/**
	 * Throws with the formatted message if the condition is false.
	 */
	public static void check(boolean cond, String msg, Object... args) {
		if (!cond) {
			throw error(msg, args);
		}
	}

	/**
	 * Returns the value or throws if it is null.
	 */
	public static <T> T checkNonNull(T value) {
		if (value == null) {
			throw error("Value must not be null");
		}
		return value;
	}

	/**
	 * Returns the value or throws with the formatted message if it is null.
	 */
	public static <T> T checkNonNull(T value, String msg, Object... args) {
		if (value == null) {
			throw error(msg, args);
		}
		return value;
	}

	/**
	 * Throws with the message if no value is non-null.
	 */
	public static void checkOneNonNullMsg(String msg, Object... values) {
		for (Object value : values) {
			if (value != null) {
				return;
			}
		}
		throw error(msg);
	}

	/**
	 * Returns the value or throws with the message if it equals the forbidden value.
	 */
	public static int checkNe(int value, int forbidden, String msg) {
		if (value == forbidden) {
			throw error(msg);
		}
		return value;
	}

	/**
	 * Returns the object or throws if it is an instance of none of the classes. A null class
	 * allows a null object.
	 */
	public static <T> T checkTypeOf(T obj, Class<?>... classes) {
		for (Class<?> clazz : classes) {
			if (clazz == null ? obj == null : clazz.isInstance(obj)) {
				return obj;
			}
		}
		throw error("Invalid type: {}", ObjectTools.getClass(obj));
	}

	/**
	 * Throws with the message if the type condition is false.
	 */
	public static void checkTypeOf(boolean cond, String msg) {
		if (!cond) {
			throw error(msg);
		}
	}

	/**
	 * Throws an error with no message. Declared to return it, so callers can write
	 * {@code throw CheckTools.error()}.
	 */
	public static RuntimeException error() {
		throw new IllegalArgumentException();
	}

	/**
	 * Throws an error with the formatted message. Declared to return it, so callers can write
	 * {@code throw CheckTools.error(...)}.
	 */
	public static RuntimeException error(String msg, Object... args) {
		throw new IllegalArgumentException(MessageFormatter.basicArrayFormat(msg, args));
	}

}
