/*
 * Appends strings to one buffer with the separator before each but the first, e.g. "a" and "b"
 * with ", " give "a, b"; an added empty string still counts.
 */
package org.zalsario.brownies.core.strings;

/**
 * Joins strings with a separator placed between them.
 */
public class StringAdder {

	final String separator;
	final StringBuilder buf = new StringBuilder();
	boolean empty = true;

	public StringAdder(String separator) {
		this.separator = separator;
	}

	public StringAdder add(String str) {
		if (!empty) {
			buf.append(separator);
		}
		buf.append(str);
		empty = false;
		return this;
	}

	@Override
	public String toString() {
		return buf.toString();
	}
}
