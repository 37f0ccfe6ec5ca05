package org.zalsario.brownies.core.function;

import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.zalsario.brownies.core.regex.RegexReplacer;

/**
 * Factory methods for string operators (String -> String).
 * 
 */
public class StringOperators {

	// -------------------------------------------------------------------------
	// Classes
	// -------------------------------------------------------------------------

	public static class ReplaceTransformer implements UnaryOperator<String> {
		String search;
		String replace;

		public ReplaceTransformer(String search, String replace) {
			this.search = search;
			this.replace = replace;
		}

		@Override
		public String apply(String str) {
			// StringUtils.replace returns null for a null input and leaves the string unchanged
			// when search is empty or null.
			return StringUtils.replace(str, this.search, this.replace);
		}
	} // class

	public static class RegexSubstitutesTransformer implements UnaryOperator<String> {
		Pattern pattern;
		String msg;
		boolean global;
		RegexReplacer subst;

		public RegexSubstitutesTransformer(Pattern pattern, String msg, boolean global) {
			this.pattern = pattern;
			this.msg = msg;
			this.global = global;

			// The replacer is configured once here and reused for every apply call.
			this.subst = new RegexReplacer().setPattern(pattern).setFormat(msg);
			// Without global, only the first match is replaced; for example, pattern "a" on "aaa"
			// affects just the first "a".
			if (!global) {
				this.subst.setNumReplaces(1);
			}
		}

		@Override
		public String apply(String str) {
			return this.subst.replace(str);
		}
	} // class

	// -------------------------------------------------------------------------
	// Static methods
	// -------------------------------------------------------------------------

	/**
	 * Return operator which replaces all occurrences of a string with another
	 * one.
	 * 
	 * @param search
	 *            string to be replaced
	 * @param replace
	 *            replacement for string
	 * @return operator
	 */
	public static UnaryOperator<String> replace(String search, String replace) {
		return new ReplaceTransformer(search, replace);
	}

	/**
	 * Return operator which substitute parts of a string with formatted output
	 * of the matched part. This way it is possible to restructure the content
	 * of a string.
	 * 
	 * @param regex
	 *            regular expression as string
	 * @param format
	 *            format string for substitutions
	 * @param global
	 *            true if all matches shall be substituted
	 * @return operator
	 */
	public static UnaryOperator<String> regexSubstitutes(String regex, String format, boolean global) {
		// An invalid regex fails here with PatternSyntaxException, not when the operator is
		// applied.
		return new RegexSubstitutesTransformer(Pattern.compile(regex), format, global);
	}
}
