package org.zalsario.brownies.core.print;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Configuration of {@link PrintTools#printToString(Object, PrintConfiguration)}.
 */
public class PrintConfiguration {

	/**
	 * Functions which print the values their predicate accepts. The first matching one is used.
	 */
	public static class PrintFunctions {
		List<Predicate<Object>> predicates = new ArrayList<>();
		List<Function<Object, String>> functions = new ArrayList<>();

		/**
		 * Adds a function printing the values the predicate accepts.
		 */
		public PrintFunctions add(Predicate<Object> predicate, Function<Object, String> function) {
			predicates.add(predicate);
			functions.add(function);
			return this;
		}

		/**
		 * Returns the value printed by the first matching function, or null if none matches.
		 */
		String apply(Object value) {
			for (int i = 0; i < predicates.size(); i++) {
				if (predicates.get(i).test(value)) {
					return functions.get(i).apply(value);
				}
			}
			return null;
		}
	}

	PrintFunctions usePrintFunction = new PrintFunctions();

	/**
	 * Returns the functions which print values instead of the default printing.
	 */
	public PrintFunctions getUsePrintFunction() {
		return usePrintFunction;
	}

}
