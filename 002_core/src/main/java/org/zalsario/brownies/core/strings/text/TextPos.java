package org.zalsario.brownies.core.strings.text;

/**
 * Position in a text given by row and column (both 0-based). Positions are ordered by row, then
 * column.
 */
public class TextPos implements Comparable<TextPos> {

	final int row;
	final int col;

	public TextPos(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	@Override
	public int compareTo(TextPos that) {
		return (row != that.row) ? Integer.compare(row, that.row) : Integer.compare(col, that.col);
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof TextPos) && compareTo((TextPos) obj) == 0;
	}

	@Override
	public int hashCode() {
		return row * 31 + col;
	}

	@Override
	public String toString() {
		return row + ":" + col;
	}
}
