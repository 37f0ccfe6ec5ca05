package org.zalsario.brownies.core.diff;

import java.util.Arrays;
import java.util.List;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.diff.ListDiff.ElemRef;

/**
 * Line by line difference between two texts.
 * <p>
 * Marked lines start with a marker: ' ' equal, '-' only in the first text, '+' only in the second.
 * With {@link MarkerMode#CHARS}, a changed line is merged into one line: "**", then a marker and a
 * character for each character of both lines. Such a line stands on both sides of an EQUAL pair.
 */
public class StringDiff {

	public enum MarkerMode {
		/** Lines as they are */
		NONE,
		/** Lines with a leading marker */
		LINES,
		/** Lines with a leading marker, changed lines merged with markers for each character */
		CHARS;

		public boolean isMarked() {
			return this != NONE;
		}
	}

	/**
	 * Result of a string difference.
	 */
	public static class StringDiffResult {
		final MarkerMode markerMode;
		final IList<DiffPair<ElemRef<String>>> diff;

		StringDiffResult(MarkerMode markerMode, IList<DiffPair<ElemRef<String>>> diff) {
			this.markerMode = markerMode;
			this.diff = diff;
		}

		public MarkerMode getMarkerMode() {
			return markerMode;
		}

		/**
		 * @return one pair for each line, the indexes are the line indexes in the texts
		 */
		public IList<DiffPair<ElemRef<String>>> getDiff() {
			return diff;
		}
	}

	static final char CHANGED = '*';

	/**
	 * Compare two texts line by line.
	 */
	public static StringDiffResult diff(String text0, String text1, MarkerMode markerMode) {
		IList<DiffPair<ElemRef<String>>> pairs = new ListDiff<>(splitLines(text0), splitLines(text1)).diffAsPairElemRef();
		if (markerMode.isMarked()) {
			IList<DiffPair<ElemRef<String>>> marked = new GapList<>(pairs.size());
			for (DiffPair<ElemRef<String>> pair : pairs) {
				marked.add(markPair(pair, markerMode));
			}
			pairs = marked;
		}
		return new StringDiffResult(markerMode, pairs);
	}

	static List<String> splitLines(String text) {
		if (text.isEmpty()) {
			return GapList.create();
		}
		String[] lines = text.split("\r?\n", -1);
		int len = text.endsWith("\n") ? lines.length - 1 : lines.length;
		return GapList.create(Arrays.asList(lines).subList(0, len));
	}

	static DiffPair<ElemRef<String>> markPair(DiffPair<ElemRef<String>> pair, MarkerMode markerMode) {
		ElemRef<String> e0 = pair.getItem0();
		ElemRef<String> e1 = pair.getItem1();
		switch (pair.getDiffState()) {
			case EQUAL:
				return new DiffPair<>(mark(e0, ' '), mark(e1, ' '));
			case DELETED:
				return new DiffPair<>(mark(e0, '-'), null);
			case ADDED:
				return new DiffPair<>(null, mark(e1, '+'));
			default:
				if (markerMode == MarkerMode.CHARS) {
					String line = getCharDiff(e0.getElem(), e1.getElem());
					return new DiffPair<>(new ElemRef<>(line, e0.getIndex()), new ElemRef<>(line, e1.getIndex()));
				}
				return new DiffPair<>(mark(e0, '-'), mark(e1, '+'));
		}
	}

	static ElemRef<String> mark(ElemRef<String> elem, char marker) {
		return new ElemRef<>(marker + elem.getElem(), elem.getIndex());
	}

	static String getCharDiff(String line0, String line1) {
		IList<DiffPair<Character>> pairs = new ListDiff<>(toChars(line0), toChars(line1)).diffAsPairElem();
		StringBuilder buf = new StringBuilder();
		buf.append(CHANGED).append(CHANGED);
		for (DiffPair<Character> pair : pairs) {
			if (pair.getDiffState() == DiffState.EQUAL) {
				buf.append(' ').append(pair.getItem0());
			} else {
				if (pair.getItem0() != null) {
					buf.append('-').append(pair.getItem0());
				}
				if (pair.getItem1() != null) {
					buf.append('+').append(pair.getItem1());
				}
			}
		}
		return buf.toString();
	}

	static List<Character> toChars(String str) {
		List<Character> chars = new GapList<>(str.length());
		for (int i = 0; i < str.length(); i++) {
			chars.add(str.charAt(i));
		}
		return chars;
	}

	/**
	 * For a merged line, keep only the characters of one side: the equal ones and those marked
	 * '+' (add is true) or '-' (add is false). Other lines are returned unchanged.
	 */
	public static String getConstUnifiedString(String str, boolean add) {
		if (!isMerged(str)) {
			return str;
		}
		char other = add ? '-' : '+';
		StringBuilder buf = new StringBuilder(str.substring(0, 2));
		for (int i = 2; i + 1 < str.length(); i += 2) {
			if (str.charAt(i) != other) {
				buf.append(str, i, i + 2);
			}
		}
		return buf.toString();
	}

	/**
	 * Returns the text of a marked line. For a merged line, this is the text of the second line
	 * (add is true) or of the first one (add is false).
	 */
	public static String getStringFromUnifiedString(String str, boolean add) {
		if (!isMerged(str)) {
			return str.substring(1);
		}
		char other = add ? '-' : '+';
		StringBuilder buf = new StringBuilder();
		for (int i = 2; i + 1 < str.length(); i += 2) {
			if (str.charAt(i) != other) {
				buf.append(str.charAt(i + 1));
			}
		}
		return buf.toString();
	}

	static boolean isMerged(String str) {
		return str.length() >= 2 && str.charAt(0) == CHANGED;
	}
}
