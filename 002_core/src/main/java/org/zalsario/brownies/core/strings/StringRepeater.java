package org.zalsario.brownies.core.strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns a string repeated n times, caching the results (e.g. for indentation).
 */
public class StringRepeater {

	final String str;
	final List<String> cache = new ArrayList<>();

	public StringRepeater(String str) {
		this.str = str;
	}

	public String repeat(int count) {
		while (cache.size() <= count) {
			cache.add(str.repeat(cache.size()));
		}
		return cache.get(count);
	}
}
