package org.zalsario.brownies.core.strings;

/**
 * Tools for CharSequence.
 */
public class CharSequenceTools {

	/**
	 * A view of the characters from start (inclusive) to end (exclusive) of a CharSequence,
	 * without copying them. Indexes of the view are relative to start.
	 */
	public static class CharSequenceView implements CharSequence {
		final CharSequence cs;
		final int start;
		final int end;

		public CharSequenceView(CharSequence cs, int start, int end) {
			if (start < 0 || end > cs.length() || start > end) {
				throw new IndexOutOfBoundsException("start " + start + ", end " + end + ", length " + cs.length());
			}
			this.cs = cs;
			this.start = start;
			this.end = end;
		}

		@Override
		public int length() {
			return end - start;
		}

		@Override
		public char charAt(int index) {
			if (index < 0 || index >= length()) {
				throw new IndexOutOfBoundsException(index);
			}
			return cs.charAt(start + index);
		}

		@Override
		public CharSequence subSequence(int s, int e) {
			if (s < 0 || e > length() || s > e) {
				throw new IndexOutOfBoundsException("start " + s + ", end " + e + ", length " + length());
			}
			return new CharSequenceView(cs, start + s, start + e);
		}

		@Override
		public String toString() {
			return cs.subSequence(start, end).toString();
		}
	}
}
