package org.zalsario.brownies.core.strings.text;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;

/**
 * Tools for texts made of lines. A line ends with one of the line breaks "\r\n", "\n", "\r",
 * "\u0085", "\u2028" or "\u2029"; a line break at the very end does not start another line.
 */
public class TextTools {

	/** How getTextPos treats an index outside the text. */
	public enum PosMode {
		/** The index must lie within the text (the end included). */
		EXACT,
		/** An index outside the text is moved to the nearest position (start or end). */
		NEAREST
	}

	/**
	 * Iterates over the lines of a text.
	 */
	public static class LineIterator implements Iterator<String> {
		final CharSequence text;
		int pos;

		public LineIterator(CharSequence text) {
			this.text = text;
		}

		@Override
		public boolean hasNext() {
			return pos < text.length();
		}

		/** Returns the next line with its line break. */
		@Override
		public String next() {
			return nextSubSequence(true).toString();
		}

		/** Returns the next line as subSequence of the text, with or without its line break. */
		public CharSequence nextSubSequence(boolean withEol) {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			int start = pos;
			int end = start;
			int eol = 0;
			while (end < text.length() && (eol = eolLength(text, end)) == 0) {
				end++;
			}
			pos = end + eol;
			return text.subSequence(start, withEol ? pos : end);
		}
	}

	/**
	 * Returns the length of the line break starting at index (0 if there is none).
	 */
	static int eolLength(CharSequence text, int index) {
		switch (text.charAt(index)) {
		case '\r':
			return (index + 1 < text.length() && text.charAt(index + 1) == '\n') ? 2 : 1;
		case '\n':
		case '\u0085':
		case '\u2028':
		case '\u2029':
			return 1;
		default:
			return 0;
		}
	}

	/**
	 * Splits the text into lines without line breaks.
	 */
	public static IList<String> splitLines(String text) {
		return splitLines(text, false);
	}

	/**
	 * Splits the text into lines, keeping the line breaks if keepEol is true.
	 */
	public static IList<String> splitLines(String text, boolean keepEol) {
		IList<String> lines = GapList.create();
		LineIterator iter = new LineIterator(text);
		while (iter.hasNext()) {
			lines.add(iter.nextSubSequence(keepEol).toString());
		}
		return lines;
	}

	/**
	 * Joins the lines with "\n".
	 */
	public static String joinLines(Collection<String> lines) {
		return String.join("\n", lines);
	}

	/**
	 * Returns true if the text has more than the given number of lines.
	 */
	public static boolean hasMoreLines(String text, int numLines) {
		LineIterator iter = new LineIterator(text);
		for (int i = 0; i <= numLines; i++) {
			if (!iter.hasNext()) {
				return false;
			}
			iter.nextSubSequence(false);
		}
		return true;
	}

	/**
	 * Returns the index after the first line break at or after start, or the length of the text
	 * if there is none.
	 */
	public static int nextEolEnd(String text, int start) {
		for (int i = start; i < text.length(); i++) {
			int len = eolLength(text, i);
			if (len > 0) {
				return i + len;
			}
		}
		return text.length();
	}

	/**
	 * Returns the line break at the end of the line ("" if there is none).
	 */
	public static String getEol(String line) {
		int len = line.length();
		if (len == 0) {
			return "";
		}
		int start = (len >= 2 && line.endsWith("\r\n")) ? len - 2 : len - 1;
		return (eolLength(line, start) > 0) ? line.substring(start) : "";
	}

	/**
	 * Returns the first line break in the text ("" if there is none).
	 */
	public static String getFirstEol(String text) {
		for (int i = 0; i < text.length(); i++) {
			int len = eolLength(text, i);
			if (len > 0) {
				return text.substring(i, i + len);
			}
		}
		return "";
	}

	/**
	 * Removes the line break at the end of the line, if any.
	 */
	public static String removeEol(String line) {
		return line.substring(0, line.length() - getEol(line).length());
	}

	/**
	 * Returns the row and column of the character at index.
	 */
	public static TextPos getTextPos(String text, int index, PosMode mode) {
		if (index < 0 || index > text.length()) {
			if (mode == PosMode.EXACT) {
				throw new IndexOutOfBoundsException("Invalid index " + index + " for length " + text.length());
			}
			index = Math.max(0, Math.min(index, text.length()));
		}
		int row = 0;
		int rowStart = 0;
		for (int i = 0; i < index;) {
			int len = eolLength(text, i);
			if (len == 0) {
				i++;
			} else if (i + len > index) {
				// Inside "\r\n": counts as the end of its line
				break;
			} else {
				i += len;
				row++;
				rowStart = i;
			}
		}
		return new TextPos(row, index - rowStart);
	}
}
