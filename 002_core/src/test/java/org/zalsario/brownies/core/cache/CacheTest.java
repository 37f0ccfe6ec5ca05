package org.zalsario.brownies.core.cache;

import static org.testng.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.testng.annotations.Test;

public class CacheTest {

	@Test
	public void computesOnceUntilReset() {
		AtomicInteger calls = new AtomicInteger();
		Cache<Integer> cache = Cache.of(calls::incrementAndGet);
		assertEquals(calls.get(), 0);
		assertEquals(cache.get(), Integer.valueOf(1));
		assertEquals(cache.get(), Integer.valueOf(1));
		cache.reset();
		assertEquals(cache.get(), Integer.valueOf(2));
	}

}
