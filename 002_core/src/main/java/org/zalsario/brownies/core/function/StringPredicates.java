package org.zalsario.brownies.core.function;

import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.StringTools;
import org.zalsario.brownies.core.strings.StringFormatter;

/**
 * Factory methods for string predicates (String -> boolean).
 * 
 */
public class StringPredicates {

	// -------------------------------------------------------------------------
	// Classes
	// -------------------------------------------------------------------------

	/**
	 * Predicate which returns true for a set of strings.
	 */
	public static class StringOneOfPredicate implements Predicate<String> {
		boolean ignoreCase;
		List<String> strs;

		@SafeVarargs
		public StringOneOfPredicate(boolean ignoreCase, String... elems) {
			this.ignoreCase = ignoreCase;
			this.strs = GapList.create(elems);
		}

		public StringOneOfPredicate(boolean ignoreCase, List<String> elems) {
			this.ignoreCase = ignoreCase;
			this.strs = GapList.create(elems);
		}

		@Override
		public boolean test(String str) {
			// Entries are compared in list order, and the scan stops at the first equal one. With
			// no entries, every string is rejected.
			for (String s : this.strs) {
				if (isEqual(s, str)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * The ignoreCase flag, fixed at construction, decides between case-insensitive and exact
		 * comparison.
		 */
		public boolean isEqual(String str1, String str2) {
			return this.ignoreCase ? StringTools.equalsIgnoreCase(str1, str2) : ObjectTools.equals(str1, str2);
		}

		@Override
		public String toString() {
			return StringFormatter.format("StringOneOfPredicate ignoreCase={} {}", this.ignoreCase, this.strs);
		}
	} // Class

	/**
	 * Predicate which returns true for strings matching (or containing) a
	 * regular expression.
	 */
	public static class RegexMatchesPredicate implements Predicate<String> {
		Pattern pattern;
		boolean matches;

		/**
		 * Create new predicate.
		 * 
		 * @param pattern
		 *            pattern to be matched or found (within the string)
		 * @param matches
		 *            true to match string, false to find pattern within string
		 */
		public RegexMatchesPredicate(Pattern pattern, boolean matches) {
			this.pattern = pattern;
			this.matches = matches;
		}

		@Override
		public boolean test(String elem) {
			// matches() requires the whole string to fit the pattern, while find() accepts any
			// matching substring. For pattern "b", "abc" passes only with find.
			if (this.matches) {
				return this.pattern.matcher(elem).matches();
			} else {
				return this.pattern.matcher(elem).find();
			}
		}

		@Override
		public String toString() {
			return StringFormatter.format("RegexMatchesPredicate matches={} {}", this.matches, this.pattern);
		}
	} // class

	/**
	 * Predicates which implements String operations .
	 */
	public static class StringOperationPredicate implements Predicate<String> {
		public static enum Operation {contains, startsWith, endsWith};

		Operation op;
		String str;

		public StringOperationPredicate(Operation op, String str) {
			this.op = op;
			this.str = str;
		}

		/**
		 * Calls the String method with the stored argument, so an empty argument makes every test
		 * true. A null argument throws NullPointerException from String.
		 */
		@Override
		public boolean test(String elem) {
			switch (this.op) {
				case contains:
					return elem.contains(this.str);
				case startsWith:
					return elem.startsWith(this.str);
				case endsWith:
					return elem.endsWith(this.str);
				// Reached only if a new Operation constant has no case above.
				default:
					throw new AssertionError();
			}
		}

		@Override
		public String toString() {
			return this.op + "(" + this.str + ")";
		}
	} // class

	// -------------------------------------------------------------------------
	// Static methods
	// -------------------------------------------------------------------------

	/**
	 * Return predicate implementing <code>String.contains</code>.
	 * 
	 * @param str
	 *            string to test
	 * @return predicate
	 */
	public static Predicate<String> contains(String str) {
		return new StringOperationPredicate(StringOperationPredicate.Operation.contains, str);
	}

	/**
	 * Return predicate implementing <code>String.startsWith</code>.
	 * 
	 * @param str
	 *            string to test
	 * @return predicate
	 */
	public static Predicate<String> startsWith(String str) {
		return new StringOperationPredicate(StringOperationPredicate.Operation.startsWith, str);
	}

	/**
	 * Return predicate implementing <code>String.endsWith</code>.
	 * 
	 * @param str
	 *            string to test
	 * @return predicate
	 */
	public static Predicate<String> endsWith(String str) {
		return new StringOperationPredicate(StringOperationPredicate.Operation.endsWith, str);
	}

	/**
	 * Return predicate which tests string equality with a list of strings.
	 * 
	 * @param strs
	 *            strings to test
	 * @return predicate
	 */
	public static Predicate<String> isOneOf(String... strs) {
		return new StringOneOfPredicate(false, strs);
	}

	/**
	 * Return case insensitive predicate which tests string equality with a list
	 * of strings.
	 * 
	 * @param strs
	 *            strings to test
	 * @return predicate
	 */
	public static Predicate<String> isOneOfIgnoreCase(String... strs) {
		return new StringOneOfPredicate(true, strs);
	}

	/**
	 * Return predicate which tests whether a string matches a regular
	 * expression.
	 * 
	 * @param regex
	 *            regular expression
	 * @return predicate
	 */
	public static Predicate<String> regexMatches(String regex) {
		// The regex is compiled once, at factory time, so a syntax error surfaces here.
		return new RegexMatchesPredicate(Pattern.compile(regex), true);
	}

	/**
	 * Return predicate which tests whether a string matches a regular
	 * expression.
	 * 
	 * @param pattern
	 *            regular expression
	 * @return predicate
	 */
	public static Predicate<String> regexMatches(Pattern pattern) {
		return new RegexMatchesPredicate(pattern, true);
	}

	/**
	 * Return predicate which tests whether a string matches or contains a
	 * regular expression.
	 * 
	 * @param regex
	 *            regular expression
	 * @return predicate
	 */
	public static Predicate<String> regexFind(String regex) {
		// find also succeeds when the whole string matches, so regexFind accepts everything that
		// regexMatches accepts.
		return new RegexMatchesPredicate(Pattern.compile(regex), false);
	}

	/**
	 * Return predicate which tests whether a string matches or contains a
	 * regular expression.
	 * 
	 * @param pattern
	 *            regular expression
	 * @return predicate
	 */
	public static Predicate<String> regexFind(Pattern pattern) {
		return new RegexMatchesPredicate(pattern, false);
	}

	/**
	 * @see Predicates#allow
	 * @return predicate
	 */
	public static Predicate<String> allow() {
		return Predicates.allow();
	}

	/**
	 * @see Predicates#deny
	 * @return predicate
	 */
	public static Predicate<String> deny() {
		return Predicates.deny();
	}

	/**
	 * @see Predicates.NotPredicate
	 * @param predicate
	 *            predicate
	 * @return predicate
	 */
	public static Predicates.NotPredicate<String> not(Predicate<String> predicate) {
		return new Predicates.NotPredicate<>(predicate);
	}

	/**
	 * @see Predicates.AndPredicate
	 * @param predicates
	 *            predicates
	 * @return predicate
	 */
	@SafeVarargs
	public static Predicate<String> and(Predicate<String> ... predicates) {
		return new Predicates.AndPredicate<>(predicates);
	}

	/**
	 * @see Predicates.OrPredicate
	 * @param predicates
	 *            predicates
	 * @return predicate
	 */
	@SafeVarargs
	public static Predicate<String> or(Predicate<String> ... predicates) {
		return new Predicates.OrPredicate<>(predicates);
	}
}
