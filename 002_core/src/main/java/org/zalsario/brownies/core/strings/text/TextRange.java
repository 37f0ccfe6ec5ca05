package org.zalsario.brownies.core.strings.text;

/**
 * Range in a text from a start position (inclusive) to an end position (exclusive).
 */
public class TextRange {

	final TextPos start;
	final TextPos end;

	public TextRange(TextPos start, TextPos end) {
		this.start = start;
		this.end = end;
	}

	public TextRange(int startRow, int startCol, int endRow, int endCol) {
		this(new TextPos(startRow, startCol), new TextPos(endRow, endCol));
	}

	public TextPos getStart() {
		return start;
	}

	public TextPos getEnd() {
		return end;
	}

	@Override
	public String toString() {
		return start + "-" + end;
	}
}
