// Small replacement of the maker's collections library, written from this project's callers.
package org.zalsario.brownies.collections.primitive;

import java.util.Arrays;

/**
 * List of primitive byte values; equal if the values are equal.
 */
public class ByteGapList implements IByteList {

	private final byte[] values;

	private ByteGapList(byte[] values) {
		this.values = values;
	}

	/** Creates a list holding a copy of the values. */
	public static ByteGapList create(byte... values) {
		return new ByteGapList(values.clone());
	}

	@Override
	public int size() {
		return values.length;
	}

	public byte get(int index) {
		return values[index];
	}

	@Override
	public byte[] toArray() {
		return values.clone();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ByteGapList && Arrays.equals(values, ((ByteGapList) obj).values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
