/*
 * Tests diff statistics. DiffStats counts equal, changed, added and deleted pairs and derives
 * change rates, also through a mergeable DiffPairAggregate. DiffResult holds a change rate with a
 * weight and combines results by weighted mean. DiffOrderByDistance computes distances between
 * sets or maps and orders them, optionally starting from a chosen first one.
 */
package org.zalsario.brownies.core.diff;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.testng.annotations.Test;

/** Job C16: diff statistics, change rates, ordering sets and maps by distance. */
public class DiffStatsTest {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Test
	public void statsResultsAndOrder() {
		// The raw cast lets the typed pair list be passed as the wildcard collection that
		// getDiffStats takes.
		Collection<DiffPair<?>> pairs = (Collection) ListDiff.create(List.of("a", "b", "c", "d"), List.of("a", "x", "c", "e", "f")).diffAsPairElem();
		DiffStats ds = DiffStats.getDiffStats(pairs);
		// Pairs b-x and d-e are changed and f is added. The rate 0.6 matches these 3 changes over
		// 5 new elements.
		assertEquals(ds.toString(), "DiffStats [changeRate= 0.6, numOld=4, numNew=5, numEqual=2, numChanged=2, numAdded=1, numDeleted=0]");

		DiffResult dr = DiffResult.aggregate(List.of(new DiffResult(0.2), new DiffResult(0.8, 3)));
		// 0.65 is the weighted mean (0.2·1 + 0.8·3) / 4, with the one-argument result taking
		// weight 1.
		assertEquals(dr.getChangeRate(), 0.65, 1e-9);
		assertEquals(dr.getWeight(), 0.25);

		Set<Integer> s1 = Set.of(1, 2, 3, 4);
		Set<Integer> s2 = Set.of(1, 2);
		Set<Integer> s3 = Set.of(1, 2, 3);
		assertEquals(new DiffOrderByDistance().setSets(s2, s1, s3).orderSetsByDiff(), List.of(s1, s3, s2));
	}

	@Test
	public void changeRatesAndAggregates() {
		DiffStats ds = new DiffStats(0, 0, 1, 1);
		assertEquals(ds.getChangeRate(), 2.0);
		assertEquals(ds.getWeight(), 2.0);
		// No old elements makes the rate relative to the old side infinite rather than an error.
		assertEquals(new DiffStats(0, 0, 2, 0).getChangeRateOld(), Double.POSITIVE_INFINITY);
		// An empty DiffStats has rate 0.
		assertEquals(new DiffStats().getChangeRate(), 0.0);

		DiffStats.DiffPairAggregate<String> aggr = new DiffStats.DiffPairAggregate<>();
		aggr.add(new DiffPair<>("a", "a"));
		DiffStats.DiffPairAggregate<String> aggr2 = aggr.create();
		aggr2.add(new DiffPair<>("a", "b"));
		aggr2.add(new DiffPair<>(null, "b"));
		// merge adds the other aggregate's counts: one equal, one changed and one added pair in
		// all.
		aggr.merge(aggr2);
		assertEquals(aggr.get().getTotalChanges(), 2);
		assertEquals(aggr.get().getTotalChangesOld(), 2);
		// 2 changes over 3 new elements (a, b, b) gives 2/3.
		assertEquals(aggr.get().getChangeRateNew(), 2.0 / 3);

		// From a state alone, CHANGED counts as 0.5, DELETED as 1.0 and equal as 0.0.
		assertEquals(new DiffResult(DiffState.CHANGED).getChangeRate(), 0.5);
		assertEquals(new DiffResult(DiffState.DELETED, 2).getChangeRate(), 1.0);
		assertEquals(new DiffResult(true).getChangeRate(), 0.0);
		assertEquals(DiffResult.calculateChangeRate(0.5, 1.0), 0.75);
		// Weighted mean: (0.5·3 + 1.0·1) / 4 = 0.625.
		assertEquals(DiffResult.calculateChangeRate(new double[] { 0.5, 1.0 }, new double[] { 3, 1 }), 0.625);
		assertEquals(DiffResult.aggregate(List.of()).getWeight(), 0.0);

		// Rates must lie in 0..1 and weights may not be negative. calculateChangeRate needs at
		// least one rate and as many weights as rates.
		expectThrows(IllegalArgumentException.class, () -> new DiffResult(1.5));
		expectThrows(IllegalArgumentException.class, () -> new DiffResult(true, -1));
		expectThrows(IllegalArgumentException.class, () -> DiffResult.calculateChangeRate());
		expectThrows(IllegalArgumentException.class, () -> DiffResult.calculateChangeRate(new double[] { 0.5 }, new double[] { 1, 1 }));
		expectThrows(IllegalArgumentException.class, () -> DiffResult.calculateChangeRate(new double[] { 2 }, new double[] { 1 }));
	}

	@Test
	public void orderFromFirstAndMaps() {
		Set<Integer> s1 = Set.of(1, 2, 3, 4);
		Set<Integer> s2 = Set.of(1, 2);
		Set<Integer> s3 = Set.of(1, 2, 3);
		assertEquals(new DiffOrderByDistance().setSets(s1, s2, s3).setFirstSet(s2).orderSetsByDiff(), List.of(s2, s3, s1));
		// The first set must be one of the sets being ordered, or ordering throws.
		expectThrows(IllegalArgumentException.class, () -> new DiffOrderByDistance().setSets(s1, s2).setFirstSet(s3).orderSetsByDiff());

		Map<String, Integer> m1 = Map.of("a", 1, "b", 2, "c", 3);
		Map<String, Integer> m2 = Map.of("a", 9);
		Map<String, Integer> m3 = Map.of("a", 1, "b", 2, "c", 4);
		DiffOrderByDistance dod = new DiffOrderByDistance();
		// m1 and m3 differ in one of three keys, giving 1/3. m1 and m2 differ in all three, since
		// a has another value and b and c are missing, giving 1.0.
		assertEquals(dod.getDiffDistance(m1, m3), 1.0 / 3);
		assertEquals(dod.getDiffDistance(m1, m2), 1.0);
		assertEquals(dod.setMaps(m2, m1, m3).orderMapsByDiff(), List.of(m1, m3, m2));
		assertEquals(dod.setFirstMap(m2).orderMapsByDiff(), List.of(m2, m1, m3));
		// For sets, "a" and "b" are each present on one side only, giving 2.0.
		assertEquals(dod.getDiffDistance(Set.of("a"), Set.of("b")), 2.0);
	}
}
