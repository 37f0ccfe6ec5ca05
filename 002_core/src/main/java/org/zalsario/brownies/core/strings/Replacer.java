/*
 * Scans a string for successive matches of an IStringMatcher and rebuilds it, passing unmatched
 * stretches through stringApplier and each match through matchApplier. The type parameter lets the
 * fluent setters return the concrete subclass. replace, count and matches all run the same process
 * loop, which also counts matches and optionally collects them. The joiner and results are
 * instance fields, so each call overwrites the previous ones.
 */
package org.zalsario.brownies.core.strings;

import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.function.Operators;
import org.zalsario.brownies.core.strings.matcher.IStringMatcher;

public abstract class Replacer<T extends Replacer<T>> implements UnaryOperator<String> {
	
	// General
	IStringMatcher matcher;
	UnaryOperator<String> stringApplier;
	/**
	 * No default is set, so replace needs a match applier before it meets any match.
	 */
	Function<IMatch, String> matchApplier;
	
	static class StringJoiner implements IStringJoiner {
		/**
		 * Reused across calls; init clears it at the start of each process run.
		 */
		StringBuilder buf = new StringBuilder();

		@Override
		public void init() {
			buf.setLength(0);
		}
		
		@Override
		public void add(String str) {
			buf.append(str);
		}
		
		@Override
		public String get() {
			return buf.toString();
		}
		
		@Override
		public String toString() {
			return get();
		}
	}

	// Temporary
	StringJoiner joiner = new StringJoiner();
	
	// Settings
	int numReplaces = -1; 		// maximum number of replaces to perform (-1 means no limit) 
	/**
	 * When true, the loop runs one extra search past numReplaces so that finding too many matches
	 * can be detected.
	 */
	boolean checkNumReplaces = false; // true to check if really numReplaces replacement have been made, false for at most numReplaces
	boolean nullIfNoReplace = false; // return null value if no replacer has been made
	boolean collectMatches = false;
	
	
	public Replacer() {
		// Identity by default, so unmatched text is copied unchanged.
		stringApplier = Operators.identity();
	}
	
	//----------------------------------------------------------------------
	// Getters/Setter
	//----------------------------------------------------------------------
	
	public IStringMatcher getMatcher() {
		return matcher;
	}
	
	public T setMatcher(IStringMatcher matcher) {
		this.matcher = matcher;
		return castGetThis();
	}

	@SuppressWarnings("unchecked")
	private T castGetThis() {
		return (T)this;
	}
	
	public Function<IMatch, String> getMatchApplier() {
		return matchApplier;
	}

	public T setMatchApplier(Function<IMatch, String> matchApplier) {
		this.matchApplier = matchApplier;
		return castGetThis();
	}

	public UnaryOperator<String> getStringApplier() {
		return stringApplier;
	}
	
	public T setStringApplier(UnaryOperator<String> stringApplier) {
		this.stringApplier = stringApplier;
		return castGetThis();
	}

	public int getNumReplaces() {
		return numReplaces;
	}
	
	public T setNumReplaces(int numReplaces) {
		this.numReplaces = numReplaces;
		return castGetThis();
	}
	
	public boolean isCheckNumReplaces() {
		return checkNumReplaces;
	}
	
	public T setCheckNumReplaces(boolean checkNumReplaces) {
		this.checkNumReplaces = checkNumReplaces;
		return castGetThis();
	}

	public boolean isNullIfNoReplace() {
		return nullIfNoReplace;
	}
	
	public T setNullIfNoReplace(boolean nullIfNoReplace) {
		this.nullIfNoReplace = nullIfNoReplace;
		return castGetThis();
	}
	
	public boolean isCollectMatches() {
		return collectMatches;
	}
	
	public T setCollectMatches(boolean collectMatches) {
		this.collectMatches = collectMatches;
		return castGetThis();
	}
	
	//----------------------------------------------------------------------
	// Calculation
	//----------------------------------------------------------------------

	@Override
	public String apply(String input) {
		return replace(input);
	}
	
	/**
	 * Reset and updated by every process run; count reads it after a run that builds no output.
	 */
	int numReplacesDone;
	public int getNumReplacesDone() {
		return numReplacesDone;
	}

	IList<IMatch> matches;
	public IList<IMatch> getMatches() {
		return matches;
	}
	
	/**
	 * Collects into a fresh list and resets the field to null, so a later replace without
	 * collectMatches does not add to it.
	 */
	public IList<IMatch> getMatches(String input) {
		this.matches = GapList.create();
		process(input, false);
		IList<IMatch> ms = matches;
		matches = null;
		return ms;
	}

	public String replace(String input) {
		// With collectMatches a new list is created per call and stays readable through
		// getMatches() afterwards.
		if (collectMatches) {
			this.matches = GapList.create();
		}
		return process(input, true);
	}
	
	public int count(String input) {
		process(input, false);
		return numReplacesDone;
	}
	
	public IList<IMatch> matches(String input) {
		this.matches = GapList.create();
		process(input, false);
		IList<IMatch> ms = matches;
		matches = null;
		return ms;
	}

	//----------------------------------------------------------------------
	// Implementation Methods
	//----------------------------------------------------------------------
	
	IMatch doMatch(String input, int pos) {
		return matcher.find(input, pos);
	}
	
	void addString(IStringJoiner joiner, String str) {
		joiner.add(stringApplier.apply(str));
	}
	
	void addMatch(IStringJoiner joiner, IMatch match) {
		joiner.add(matchApplier.apply(match));
	}
	
	String process(String input, boolean replace) {
		joiner.init();
		numReplacesDone = 0;
		// pos is the end of the last match, where uncopied text starts; find is where the next
		// search starts, and it runs one ahead of pos after an empty match.
		int pos = 0;
		int find = 0;
		
		do {
			IMatch match = doMatch(input, find);
			if (match == null) {
				break;
			}
			if (matches != null) {
				matches.add(match);
			}
			if (replace) {
				// Text between the previous match and this one goes through stringApplier before
				// the match's own replacement.
				String add = input.substring(pos, match.getStart());
				addString(joiner, add);
				addMatch(joiner, match);
			}
			pos = match.getEnd();
			// An empty match is not searched again at the same position, so the loop advances
			find = (match.getLength() == 0) ? pos + 1 : pos;
			// For an empty match at 3, copying resumes at 3 but searching resumes at 4.
			numReplacesDone++;
		} while (find <= input.length() && ((numReplaces == -1) || (checkNumReplaces ? (numReplacesDone <= numReplaces) : (numReplacesDone < numReplaces))));
		
		// With numReplaces 2, finding a third match makes numReplacesDone 3, and finding only one
		// leaves 1; both fail here, while exactly 2 passes.
		if (checkNumReplaces) {
			CheckTools.check(numReplaces == -1 || numReplacesDone == numReplaces, "Invalid number of substitutions, expected: " + numReplaces);
		}
		// count and matches stop here, after the check, and return null.
		if (!replace) {
			return null;
		}

		// With no match, input is returned as it is, without stringApplier, unless nullIfNoReplace
		// asks for null.
		if (numReplacesDone == 0) {
			// No substitution performed
			if (isNullIfNoReplace()) {
				return null;
			} else {
				return input;
			}
		}
		// The tail after the last match is appended last; when numReplaces stops the scan early it
		// holds the rest of the input unreplaced.
		String add = input.substring(pos);
		addString(joiner, add);
		return joiner.get();
	}

}
