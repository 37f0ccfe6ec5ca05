package org.zalsario.brownies.core.strings;

/**
 * Immutable half-open range [start, end).
 */
public class Range implements IRange {

	final int start;
	final int end;

	Range(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * Creates the range from start (inclusive) to end (exclusive).
	 */
	public static Range withEnd(int start, int end) {
		return new Range(start, end);
	}

	@Override
	public int getStart() {
		return start;
	}

	@Override
	public int getEnd() {
		return end;
	}

	@Override
	public String toString() {
		return "[" + start + "/" + end + "]";
	}
}
