package org.zalsario.brownies.core.regex;

import java.util.regex.MatchResult;

import org.zalsario.brownies.core.strings.Match;
import org.zalsario.brownies.core.strings.Range;

/**
 * A match of a regular expression, giving access to its groups through getMatchResult().
 */
public class RegexMatch extends Match {

	final MatchResult matchResult;

	public RegexMatch(CharSequence input, MatchResult matchResult) {
		super(input, Range.withEnd(matchResult.start(), matchResult.end()));
		this.matchResult = matchResult;
	}

	public MatchResult getMatchResult() {
		return matchResult;
	}
}
