package org.zalsario.brownies.core.strings;

import java.util.function.IntPredicate;

/**
 * Reads a string character by character. Besides the IStringStream methods it keeps a run: the
 * characters read since the last flush or readUntil, accessed by stringAt, charAt and length.
 * Reading at the end returns EOF and still advances, so unreadChar undoes it.
 */
public class StringStreamer implements IStringStream {

	final String str;
	int pos;
	int runStart;

	public StringStreamer(String str) {
		this.str = str;
	}

	@Override
	public int peekChar() {
		return (pos < str.length()) ? str.charAt(pos) : EOF;
	}

	@Override
	public int readChar() {
		int c = peekChar();
		pos++;
		return c;
	}

	@Override
	public void unreadChar() {
		unread(1);
	}

	@Override
	public void unread(int charCount) {
		if (charCount > pos) {
			error("Cannot unread {} characters", charCount);
		}
		pos -= charCount;
	}

	@Override
	public void error(String msg, Object... args) {
		throw new IllegalArgumentException(StringFormatter.format(msg, args) + " at position " + pos + " of: " + str);
	}

	@Override
	public String peekString(int len) {
		int start = Math.min(pos, str.length());
		return str.substring(start, start + Math.min(len, str.length() - start));
	}

	@Override
	public String readString(int len) {
		String s = peekString(len);
		pos += s.length();
		return s;
	}

	/**
	 * Reads the expected string or throws an exception if the next characters differ.
	 */
	public void readString(String expected) {
		if (!readStringIf(expected)) {
			error("Expected: {}", expected);
		}
	}

	/**
	 * Reads at most len characters and returns the number read.
	 */
	public int read(int len) {
		return readString(len).length();
	}

	/**
	 * Reads the rest of the string.
	 */
	@Override
	public String readText() {
		return readString(Integer.MAX_VALUE);
	}

	@Override
	public int readConsume(StringStreamConsumer consumer) {
		return consumer.consume(this);
	}

	/**
	 * Starts a new (empty) run at the current position.
	 */
	public void flush() {
		runStart = Math.min(pos, str.length());
	}

	/**
	 * Starts a new run and reads up to and including the first character accepted by the
	 * predicate (or up to the end).
	 * 
	 * @return number of characters read
	 */
	public int readUntil(IntPredicate predicate) {
		flush();
		while (pos < str.length()) {
			if (predicate.test(str.charAt(pos++))) {
				break;
			}
		}
		return length();
	}

	/**
	 * Returns the length of the current run.
	 */
	public int length() {
		return Math.min(pos, str.length()) - runStart;
	}

	/**
	 * Returns the characters from index from (inclusive) to to (exclusive) of the current run.
	 */
	public String stringAt(int from, int to) {
		if (from < 0 || to > length() || from > to) {
			error("Invalid range {}-{} of run with length {}", from, to, length());
		}
		return str.substring(runStart + from, runStart + to);
	}

	/**
	 * Returns the character at index of the current run; a negative index counts from its end, so
	 * charAt(-1) is the character read last.
	 */
	public int charAt(int index) {
		int i = (index < 0) ? length() + index : index;
		if (i < 0 || i >= length()) {
			error("Invalid index {} of run with length {}", index, length());
		}
		return str.charAt(runStart + i);
	}
}
