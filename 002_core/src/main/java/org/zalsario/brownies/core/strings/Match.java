/*
 * Holds a match as an input sequence plus a Range. The constructor rejects ranges that are
 * reversed or lie outside the input, and getString copies the matched part out of the input on
 * each call.
 */
package org.zalsario.brownies.core.strings;

import org.zalsario.brownies.core.CheckTools;

public class Match implements IMatch {

	CharSequence input;
	Range range;
	
	public static Match of(CharSequence input, int start, int end) {
		// An end of -1 means the match runs to the end of the input, so of("abc", 1, -1) covers
		// indexes 1 to 3 and yields "bc".
		if (end == -1) {
			end = input.length();
		}
		return new Match(input, Range.withEnd(start, end));
	}
	
	public Match(CharSequence input, Range range) {
		// Requires 0 <= start <= end <= input.length(), which keeps the subSequence call in
		// getString within bounds while the input keeps its length.
		CheckTools.check(range.getStart() >= 0 && range.getEnd() <= input.length() && range.getStart() <= range.getEnd());
		this.input = input;
		this.range = range;
	}
	
	//----------------------------------------------------------------------
	// Getters/Setters
	//----------------------------------------------------------------------

	public Range getRange() {
		return range;
	}
	
	@Override
	public CharSequence getInput() {
		return input;
	}
	
	@Override
	public int getStart() {
		return range.getStart();
	}

	@Override
	public int getEnd() {
		return range.getEnd();
	}
	
	@Override
	public int getLength() {
		return range.getLength();
	}
	
	@Override
	public String getString() {
		return input.subSequence(getStart(), getEnd()).toString();
	}
	
	@Override
	public String toString() {
		return StringFormatter.format("Match [{}/{}]: {}", getStart(), getEnd(), getString());
	}
	
}
