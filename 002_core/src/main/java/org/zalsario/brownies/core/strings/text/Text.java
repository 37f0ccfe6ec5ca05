package org.zalsario.brownies.core.strings.text;

import java.util.Arrays;

/**
 * A text addressed by {@link TextPos} (row and column). Each line break ends a row, so a text
 * ending with a line break has an empty last row.
 */
public class Text {

	final String text;
	/** Offset of the first character of each row. */
	final int[] rowStarts;

	Text(String text) {
		this.text = text;
		int[] starts = new int[8];
		int rows = 1;
		for (int i = 0; i < text.length();) {
			int len = TextTools.eolLength(text, i);
			if (len == 0) {
				i++;
				continue;
			}
			i += len;
			if (rows == starts.length) {
				starts = Arrays.copyOf(starts, rows * 2);
			}
			starts[rows++] = i;
		}
		this.rowStarts = Arrays.copyOf(starts, rows);
	}

	public static Text of(String text) {
		return new Text(text);
	}

	/**
	 * Returns the part of the text covered by the range.
	 */
	public Text getText(TextRange range) {
		return new Text(text.substring(getOffset(range.getStart()), getOffset(range.getEnd())));
	}

	/**
	 * Returns the position after the last character.
	 */
	public TextPos getEndPos() {
		int row = rowStarts.length - 1;
		return new TextPos(row, text.length() - rowStarts[row]);
	}

	int getOffset(TextPos pos) {
		if (pos.getRow() < 0 || pos.getRow() >= rowStarts.length) {
			throw new IndexOutOfBoundsException("Invalid row: " + pos);
		}
		int offset = rowStarts[pos.getRow()] + pos.getCol();
		if (pos.getCol() < 0 || offset > text.length()) {
			throw new IndexOutOfBoundsException("Invalid column: " + pos);
		}
		return offset;
	}

	@Override
	public String toString() {
		return text;
	}
}
