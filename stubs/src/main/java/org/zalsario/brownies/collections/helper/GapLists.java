// Small replacement of the maker's collections library, written from this project's callers.
package org.zalsario.brownies.collections.helper;

import java.util.stream.Collector;

import org.zalsario.brownies.collections.GapList;

/**
 * Stream helpers for {@link GapList}.
 */
public class GapLists {

	/** Returns a collector gathering the stream elements in a new GapList. */
	public static <T> Collector<T, ?, GapList<T>> toGapList() {
		return Collector.of(GapList::new, GapList::add, (a, b) -> {
			a.addAll(b);
			return a;
		});
	}
}
