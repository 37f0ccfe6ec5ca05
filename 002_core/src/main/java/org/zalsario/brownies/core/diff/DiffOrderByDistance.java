package org.zalsario.brownies.core.diff;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;

/**
 * Orders sets or maps such that objects having a smaller difference distance are adjacent in the ordered list.
 * <p>
 * Starting with the largest object (or the configured first one), the object with the smallest
 * distance to the previously added one is appended next.
 * The distance is the change rate computed using {@link SetDiff} or {@link MapDiff}.
 */
public class DiffOrderByDistance {

	/**
	 * Input for orderSetsByDiff; the map fields below are independent, so one instance can order
	 * both.
	 */
	IList<Set<?>> sets;
	Set<?> firstSet;

	/**
	 * Set sets which should be ordered.
	 *
	 * @param sets sets to order
	 * @return this object
	 */
	@SuppressWarnings("unchecked")
	public DiffOrderByDistance setSets(Set<?>... sets) {
		this.sets = (IList<Set<?>>) (IList<?>) GapList.create(sets);
		return this;
	}
	
	/**
	 * Set sets which should be ordered.
	 *
	 * @param sets list of sets to order
	 * @return this object
	 */
	public DiffOrderByDistance setSets(IList<Set<?>> sets) {
		this.sets = GapList.create(sets);
		return this;
	}

	/**
	 * Set first set to order from.
	 *
	 * @param set first set to order from
	 * @param <E> set element type
	 * @return this object
	 */
	public<E> DiffOrderByDistance setFirstSet(Set<E> set) {
		this.firstSet = set;
		return this;
	}

	/**
	 * Compute sets order of minimum distance.
	 *
	 * @return ordered sets
	 */
	public IList<Set<?>> orderSetsByDiff() {
		// The work list is drained by the removals below, so it must stay a list separate from
		// this.sets.
		IList<Set<?>> work = GapList.create(this.sets);
		// Sort input list by size, largest first
		Comparator<Set<?>> cmp = Comparator.comparing(s -> s.size());
		work.sort(cmp.reversed());

		if (this.firstSet != null) {
			int index = work.indexOf(this.firstSet);
			CheckTools.check(index != -1, "firstSet not found");
			// indexOf matches by equals, so an equal set that is not the same instance also counts
			// as the start. drag moves it to the front so it starts the chain instead of the
			// largest set.
			work.drag(index, 0, 1);
		}

		IList<Set<?>> result = GapList.create();

		// At least one set must have been given, because the first element is taken
		// unconditionally.
		Set<?> set = work.removeFirst();
		result.add(set);
		// Greedy nearest-neighbour chain: each candidate is compared only with the most recently
		// added set, not with the whole result. For n sets this makes about n*n/2 diff
		// computations.
		while (!work.isEmpty()) {
			// Find set to add to result
			double bestDiff = Double.MAX_VALUE;
			int bestIndex = -1;
			for (int i=0; i<work.size(); i++) {
				Set<?> s = work.get(i);
				double diff = getDiffDistance((Set<Object>) s, (Set<Object>) set);
				// Strict less-than keeps the earliest candidate on ties, which after the sort is
				// the larger one.
				if (diff < bestDiff) {
					bestIndex = i;
					bestDiff = diff;
					// Change rates are never negative, so a distance of 0 cannot be beaten and the
					// scan can stop.
					if (diff == 0) {
						// break out of loop
						break;
					}
				}
			}

			// Add set to result
			set = work.remove(bestIndex);
			result.add(set);
		}

		return result;
	}

	//-------------------------------------------------------------------------

	IList<Map<?, ?>> maps;
	Map<?, ?> firstMap;

	/**
	 * Set maps which should be ordered.
	 *
	 * @param maps maps to order
	 * @return this object
	 */
	@SuppressWarnings("unchecked")
	public DiffOrderByDistance setMaps(Map<?, ?>... maps) {
		this.maps = (IList<Map<?, ?>>) (IList<?>) GapList.create(maps);
		return this;
	}

	/**
	 * Set maps which should be ordered.
	 *
	 * @param maps list of maps to order
	 * @return this object
	 */
	public DiffOrderByDistance setMaps(IList<Map<?, ?>> maps) {
		this.maps = GapList.create(maps);
		return this;
	}

	/**
	 * Set first map to order from.
	 *
	 * @param map first map to order from
	 * @return this object
	 */
	public DiffOrderByDistance setFirstMap(Map<?, ?> map) {
		this.firstMap = map;
		return this;
	}

	/**
	 * Compute maps order of minimum distance.
	 *
	 * @return ordered maps
	 */
	public IList<Map<?, ?>> orderMapsByDiff() {
		// Same greedy chain as orderSetsByDiff, applied to maps with MapDiff distances.
		IList<Map<?, ?>> work = GapList.create(this.maps);
		// Sort input list by size, largest first
		Comparator<Map<?, ?>> cmp = Comparator.comparing(s -> s.size());
		work.sort(cmp.reversed());

		if (this.firstMap != null) {
			int index = work.indexOf(this.firstMap);
			// A firstMap that is not among the maps fails here rather than being silently ignored.
			CheckTools.check(index != -1, "firstMap not found");
			work.drag(index, 0, 1);
		}

		IList<Map<?, ?>> result = GapList.create();

		Map<?, ?> map = work.removeFirst();
		result.add(map);
		while (!work.isEmpty()) {
			// Find map to add to result
			double bestDiff = Double.MAX_VALUE;
			int bestIndex = -1;
			for (int i=0; i<work.size(); i++) {
				Map<?, ?> s = work.get(i);
				double diff = getDiffDistance((Map<Object, Object>) s, (Map<Object, Object>) map);
				if (diff < bestDiff) {
					bestIndex = i;
					bestDiff = diff;
					if (diff == 0) {
						// break out of loop
						break;
					}
				}
			}

			// Add map to result
			map = work.remove(bestIndex);
			result.add(map);
		}

		return result;
	}

	//-------------------------------------------------------------------------

	/**
	 * Return distance between two sets.
	 *
	 * @param set0 first set to compare
	 * @param set1 second set to compare
	 * @param <E> element type of set
	 * @return distance between the two sets
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public<E> double getDiffDistance(Set<E> set0, Set<E> set1) {
		SetDiff<E> diff = new SetDiff<>(set0, set1);
		Map<E, DiffPair<E>> dr = diff.getDiffPair();
		// The raw cast is needed because a Collection<DiffPair<E>> is not a
		// Collection<DiffPair<?>> in Java generics.
		DiffStats ds = DiffStats.getDiffStats((Collection<DiffPair<?>>) (Collection) dr.values());
		return getChangeRate(ds);
	}

	/**
	 * Return distance between two maps.
	 *
	 * @param set0 first map to compare
	 * @param set1 second map to compare
	 * @param <K> key element type of maps
	 * @param <V> value element type of maps
	 * @return distance between the two maps
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public<K, V> double getDiffDistance(Map<K, V> set0, Map<K, V> set1) {
		MapDiff<K, V> diff = new MapDiff<>(set0, set1);
		Map<K, DiffPair<V>> dr = diff.getDiffPair();
		DiffStats ds = DiffStats.getDiffStats((Collection<DiffPair<?>>) (Collection) dr.values());
		return getChangeRate(ds);
	}

	//-------------------------------------------------------------------------

	/**
	 * @param ds differences between two sets
	 * @return change rate to use as distance
	 */
	public double getChangeRate(DiffStats ds) {
		return ds.getChangeRate();
	}
}
