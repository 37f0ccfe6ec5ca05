package org.zalsario.brownies.core.collections;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntBiFunction;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;

/**
 * Matches the elements of two lists: elements are grouped by a key, within a group each pair is scored by a
 * match function and the best scoring pairs are matched (each element at most once).
 *
 * @param <A> type of elements in first list
 * @param <B> type of elements in second list
 */
public class CollectionMatcher<A, B> {

	IList<A> as;
	IList<B> bs;
	Function<? super A, ?> groupA = a -> null;
	Function<? super B, ?> groupB = b -> null;
	ToIntBiFunction<? super A, ? super B> matchFunction = (a, b) -> Objects.equals(a, b) ? 1 : 0;
	boolean includeUnmatched;

	CollectionMatcher(IList<A> as, IList<B> bs) {
		this.as = as;
		this.bs = bs;
	}

	public static <A, B> CollectionMatcher<A, B> of(IList<A> as, IList<B> bs) {
		return new CollectionMatcher<>(as, bs);
	}

	/**
	 * Set functions computing the group key of the elements: only elements with equal keys are matched.
	 *
	 * @param groupA	group function for first list
	 * @param groupB	group function for second list
	 * @return			this
	 */
	public CollectionMatcher<A, B> setGroupFunctions(Function<? super A, ?> groupA, Function<? super B, ?> groupB) {
		this.groupA = groupA;
		this.groupB = groupB;
		return this;
	}

	/**
	 * Set function scoring a pair: 0 means no match, a higher score is a better match.
	 *
	 * @param matchFunction	match function
	 * @return				this
	 */
	public CollectionMatcher<A, B> setMatchFunction(ToIntBiFunction<? super A, ? super B> matchFunction) {
		this.matchFunction = matchFunction;
		return this;
	}

	/**
	 * If set, the result also holds the unmatched elements of the second list, mapped to null.
	 *
	 * @param includeUnmatched	true to include unmatched elements
	 * @return					this
	 */
	public CollectionMatcher<A, B> setIncludeUnmatched(boolean includeUnmatched) {
		this.includeUnmatched = includeUnmatched;
		return this;
	}

	/**
	 * Match the elements.
	 *
	 * @return map from elements of the second list to their matched elements of the first list (in order of the second list)
	 */
	public Map<B, A> select() {
		IList<Object[]> pairs = GapList.create();
		for (int j = 0; j < bs.size(); j++) {
			B b = bs.get(j);
			Object key = groupB.apply(b);
			for (int i = 0; i < as.size(); i++) {
				A a = as.get(i);
				if (Objects.equals(groupA.apply(a), key)) {
					int score = matchFunction.applyAsInt(a, b);
					if (score > 0) {
						pairs.add(new Object[] { i, j, score });
					}
				}
			}
		}
		// Best scores first, the stable sort keeps list order for equal scores
		pairs.sort(Comparator.comparingInt(p -> -(Integer) p[2]));
		Set<Integer> usedA = new HashSet<>();
		Map<Integer, Integer> matches = new LinkedHashMap<>();
		for (Object[] p : pairs) {
			if (!matches.containsKey(p[1]) && !usedA.contains(p[0])) {
				matches.put((Integer) p[1], (Integer) p[0]);
				usedA.add((Integer) p[0]);
			}
		}
		Map<B, A> result = new LinkedHashMap<>();
		for (int j = 0; j < bs.size(); j++) {
			Integer i = matches.get(j);
			if (i != null) {
				result.put(bs.get(j), as.get(i));
			} else if (includeUnmatched) {
				result.put(bs.get(j), null);
			}
		}
		return result;
	}
}
