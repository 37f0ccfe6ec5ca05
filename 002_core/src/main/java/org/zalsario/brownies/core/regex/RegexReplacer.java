package org.zalsario.brownies.core.regex;

import java.util.function.Function;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.zalsario.brownies.core.strings.IMatch;
import org.zalsario.brownies.core.strings.Replacer;
import org.zalsario.brownies.core.strings.matcher.RegexStringMatcher;

/**
 * Replacer for the matches of a regular expression. The replacement is either a format, where
 * "$n" stands for group n and a backslash escapes the next character, or a match applier.
 */
public class RegexReplacer extends Replacer<RegexReplacer> {

	/**
	 * Match applier which receives the match as {@link RegexMatch}.
	 */
	public interface RegexMatchApplier extends Function<IMatch, String> {

		String apply(RegexMatch match);

		@Override
		default String apply(IMatch match) {
			return apply((RegexMatch) match);
		}
	}

	public RegexReplacer setPattern(String regex) {
		return setPattern(Pattern.compile(regex));
	}

	public RegexReplacer setPattern(Pattern pattern) {
		return setMatcher(new RegexStringMatcher().setPattern(pattern));
	}

	/**
	 * Replaces each match by the format, e.g. "[$1]" puts group 1 in brackets.
	 */
	public RegexReplacer setFormat(String format) {
		return setMatchApplier((RegexMatchApplier) m -> format(format, m.getMatchResult()));
	}

	static String format(String format, MatchResult mr) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			if (c == '\\' && i + 1 < format.length()) {
				buf.append(format.charAt(++i));
			} else if (c == '$' && i + 1 < format.length() && Character.isDigit(format.charAt(i + 1))) {
				int group = format.charAt(++i) - '0';
				// Further digits are taken as long as the group exists (as Matcher.appendReplacement does)
				while (i + 1 < format.length() && Character.isDigit(format.charAt(i + 1))
						&& group * 10 + format.charAt(i + 1) - '0' <= mr.groupCount()) {
					group = group * 10 + format.charAt(++i) - '0';
				}
				if (group > mr.groupCount()) {
					throw new IndexOutOfBoundsException("No group " + group + " in format: " + format);
				}
				String str = mr.group(group);
				if (str != null) {
					buf.append(str);
				}
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}
}
