package org.zalsario.brownies.core;

import java.util.function.Function;

import org.zalsario.brownies.core.types.Type;

/**
 * Access to the operating system, environment variables and system properties.
 */
public class SystemTools {

	/**
	 * Operating systems.
	 */
	public enum Os {
		Windows,
		Linux
	}

	/**
	 * Typed access to string values looked up by name.
	 */
	public static class Values {
		Function<String, String> getter;

		Values(Function<String, String> getter) {
			this.getter = getter;
		}

		/**
		 * Returns the value parsed by the type, or null if it is not set.
		 */
		public <T> T get(String name, Type<T> type) {
			return get(name, type, null);
		}

		/**
		 * Returns the value parsed by the type, or defValue if it is not set.
		 */
		public <T> T get(String name, Type<T> type, T defValue) {
			String str = getter.apply(name);
			return (str != null) ? type.parse(str) : defValue;
		}
	}

	/**
	 * Returns the environment variables.
	 */
	public static Values getEnvironmentValues() {
		return new Values(System::getenv);
	}

	/**
	 * Returns the system properties.
	 */
	public static Values getPropertyValues() {
		return new Values(System::getProperty);
	}

	/**
	 * Returns the environment variable, or null if it is not set.
	 */
	public static String getEnvironmentString(String name) {
		return System.getenv(name);
	}

}
