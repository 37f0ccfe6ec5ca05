package org.zalsario.brownies.core.strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;

/**
 * Splits a string at the matches of a separator regex. The separator mode tells what becomes of
 * the separators.
 */
public class StringSplitter {

	public enum SeparatorMode {
		/** Separators are dropped: "a.b" gives [a, b]. */
		REMOVE,
		/** Each separator is added to the part on its left: "a.b" gives [a., b]. */
		ADD_LEFT,
		/** Each separator is added to the part on its right: "a.b" gives [a, .b]. */
		ADD_RIGHT
	}

	final Pattern separator;
	final SeparatorMode separatorMode;

	public StringSplitter(String separatorRegex, SeparatorMode separatorMode) {
		this.separator = Pattern.compile(separatorRegex);
		this.separatorMode = separatorMode;
	}

	public SeparatorMode getSeparatorMode() {
		return separatorMode;
	}

	public IList<String> split(String str) {
		IList<String> parts = GapList.create();
		Matcher m = separator.matcher(str);
		int start = 0;
		while (m.find()) {
			if (m.end() == 0) {
				continue;
			}
			switch (separatorMode) {
			case ADD_LEFT:
				parts.add(str.substring(start, m.end()));
				start = m.end();
				break;
			case ADD_RIGHT:
				parts.add(str.substring(start, m.start()));
				start = m.start();
				break;
			default:
				parts.add(str.substring(start, m.start()));
				start = m.end();
			}
		}
		parts.add(str.substring(start));
		return parts;
	}
}
