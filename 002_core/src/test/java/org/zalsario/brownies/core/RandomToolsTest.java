/*
 * Tests the ranges of RandomTools. Values lie in [start, end), and the Gaussian variant stays
 * inside its bounds but clusters toward the middle. An empty or reversed range is rejected, and
 * nextBytes fills a buffer with random bytes.
 */
package org.zalsario.brownies.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.HashSet;
import java.util.Set;

import org.testng.annotations.Test;

public class RandomToolsTest {

	@Test
	public void valuesStayInRange() {
		Set<Integer> ints = new HashSet<>();
		for (int i = 0; i < 1000; i++) {
			// With 1000 draws from five possible values, each value occurs with near certainty, so
			// the set check after the loop is stable.
			int n = RandomTools.nextInt(-2, 3);
			assertTrue(n >= -2 && n < 3, "int " + n);
			ints.add(n);
			// Both bounds lie above the int range, so the long arithmetic is exercised.
			long l = RandomTools.nextLong(10_000_000_000L, 10_000_000_002L);
			assertTrue(l >= 10_000_000_000L && l < 10_000_000_002L, "long " + l);
			double d = RandomTools.nextDouble(1.5, 2.0);
			assertTrue(d >= 1.5 && d < 2.0, "double " + d);
			double g = RandomTools.nextGaussian(-1, 1, 0);
			assertTrue(g >= -1 && g < 1, "gaussian " + g);
		}
		// The end is exclusive, all other values occur
		assertEquals(ints, Set.of(-2, -1, 0, 1, 2));
	}

	@Test
	public void gaussianClustersAroundMiddle() {
		int inner = 0;
		int num = 40_000;
		for (int i = 0; i < num; i++) {
			// The middle quarter of [0, 10) is [3.75, 6.25), 2.5 wide.
			double g = RandomTools.nextGaussian(0, 10, 0);
			if (g >= 3.75 && g < 6.25) {
				inner++;
			}
		}
		// Uniform values would put a quarter into the middle quarter of the range, these about 29%
		assertTrue(inner > num * 0.27, "inner " + inner);
	}

	@Test
	public void invalidRangesAndBytes() {
		// A range whose end equals its start, or lies below it, is rejected.
		expectThrows(IllegalArgumentException.class, () -> RandomTools.nextInt(3, 3));
		expectThrows(IllegalArgumentException.class, () -> RandomTools.nextDouble(2.0, 1.0));
		byte[] bytes = new byte[64];
		// 64 random bytes are all zero with negligible chance, so at least one nonzero byte is
		// expected.
		RandomTools.nextBytes(bytes);
		int nonZero = 0;
		for (byte b : bytes) {
			nonZero += (b != 0) ? 1 : 0;
		}
		assertTrue(nonZero > 0);
	}

}
