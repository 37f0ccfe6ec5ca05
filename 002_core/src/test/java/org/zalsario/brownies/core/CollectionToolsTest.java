package org.zalsario.brownies.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.expectThrows;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CollectionTools.SetCompare;

public class CollectionToolsTest {

	@Test
	public void compareSets() {
		assertEquals(CollectionTools.compareSets(Set.of(1), Set.of(1, 2)), SetCompare.SUBSET);
		assertEquals(CollectionTools.compareSets(Set.of(1, 2), Set.of(2)), SetCompare.SUPERSET);
		assertEquals(CollectionTools.compareSets(Set.of(1, 2), Set.of(2, 1)), SetCompare.EQUAL);
		assertEquals(CollectionTools.compareSets(Set.of(1, 2), Set.of(2, 3)), SetCompare.OVERLAP);
		assertEquals(CollectionTools.compareSets(Set.of(1), Set.of(3)), SetCompare.DISJOINT);
		assertEquals(CollectionTools.intersect(Set.of(1, 2), Set.of(2, 3)), Set.of(2));
	}

	@Test
	public void paths() {
		IList<String> path = GapList.create("A", "B", "C", "D", "E");
		assertEquals(CollectionTools.getSubPath(path, GapList.create("B", "D")), List.of("B", "C", "D"));
		assertEquals(CollectionTools.getSubPath(path, GapList.create("A", "C", "E")), path);
		// All elements must occur in order
		assertNull(CollectionTools.getSubPath(path, GapList.create("D", "B")));
		assertNull(CollectionTools.getSubPath(path, GapList.create("B", "X", "D")));
		assertEquals(CollectionTools.indexSubList(path, List.of("C", "D")), 2);
		assertEquals(CollectionTools.indexSubList(path, List.of("C", "E")), -1);
		assertEquals(CollectionTools.indexSubList(path, List.of("E", "F")), -1);
	}

	@Test
	public void elements() {
		assertEquals(CollectionTools.getDistinct(List.of(3, 1, 3, 2, 1)), List.of(3, 1, 2));
		assertEquals(CollectionTools.getDuplicate(List.of(1, 2, 3, 2, 1)), Integer.valueOf(2));
		assertNull(CollectionTools.getDuplicate(List.of(1, 2)));
		List<Integer> list = new ArrayList<>(List.of(5, 6));
		assertEquals(CollectionTools.removeFirst(list), Integer.valueOf(5));
		assertEquals(list, List.of(6));
		assertNull(CollectionTools.removeFirst(Collections.emptyList()));
		String s1 = new String("x");
		String s2 = new String("x");
		assertEquals(CollectionTools.indexOfIdentity(List.of(s1, s2), s2), 1);
		assertEquals(CollectionTools.concat(List.of(1), List.of(2, 3)), List.of(1, 2, 3));
		assertEquals(CollectionTools.getKeysByValue(Map.of("a", 1, "b", 2, "c", 1), 1), Set.of("a", "c"));
		assertEquals(CollectionTools.getCommonType(Arrays.asList(1, null, 2.5)), Number.class);
		assertEquals(CollectionTools.getCommonType(List.of()), Object.class);
		assertEquals(CollectionTools.createHashMap("a", 1, "b", 2), Map.of("a", 1, "b", 2));
		expectThrows(IllegalArgumentException.class, () -> CollectionTools.createHashMap("a"));
	}

	@Test
	public void indexOfBest() {
		ZonedDateTime t = ZonedDateTime.now();
		// The best element is the one ordered first: here the most recent time, null last
		List<ZonedDateTime> times = Arrays.asList(null, t.minusDays(1), t, null);
		Comparator<ZonedDateTime> comp = Comparator.nullsLast(Comparator.reverseOrder());
		assertEquals(CollectionTools.indexOfBest(times, comp), 2);
		assertEquals(CollectionTools.indexOfBest(Arrays.asList(null, null), comp), 0);
	}

}
