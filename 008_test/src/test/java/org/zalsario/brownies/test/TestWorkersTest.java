package org.zalsario.brownies.test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.concurrent.atomic.AtomicInteger;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.concurrent.ThreadTools;
import org.zalsario.brownies.test.TestWorker.RunMode;

public class TestWorkersTest {

	/** T4: workers run a bounded number of passes, each worker once a pass, and report their times. */
	@Test
	public void testRunWorkers() {
		TestWorker w1 = new TestWorker(RunMode.SleepElapsed, 20);
		AtomicInteger count = new AtomicInteger();
		assertEquals(w1.toString(), "running");
		new TestWorkers(w1, count::incrementAndGet).setNumIters(3).run();
		assertEquals(count.get(), 3);
		assertTrue(w1.elapsedTime >= 20, w1.toString());
		assertTrue(w1.toString().matches("elapsedTime: \\d+, cpuTime: \\d+"), w1.toString());
	}

	/** The max runtime covers all passes together and is checked between runnables. */
	@Test
	public void testMaxRuntime() {
		AtomicInteger count = new AtomicInteger();
		new TestWorkers(() -> {
			count.incrementAndGet();
			ThreadTools.sleep(100);
		}).setNumIters(-1).setMaxRuntime(150).run();
		assertEquals(count.get(), 2);
	}

	@Test
	public void testStopCondition() {
		AtomicInteger count = new AtomicInteger();
		new TestWorkers(count::incrementAndGet, count::incrementAndGet).setNumIters(-1).setMaxRuntime(-1)
				.setStopCondition(() -> count.get() >= 5).setForceGc(true).run();
		assertEquals(count.get(), 5);
	}

	@Test
	public void testNoStopCriterion() {
		TestWorkers tw = new TestWorkers(() -> {}).setNumIters(-1).setMaxRuntime(-1);
		expectThrows(IllegalArgumentException.class, tw::run);
	}

	/** A worker at half CPU usage spins its CPU time and sleeps as long again; at factor 0 it ends. */
	@Test(timeOut = 10000)
	public void testSpinCpuTime() {
		TestWorker w = new TestWorker(RunMode.SpinCpuTime, 40).setCpuUsageFactor(0.5);
		w.run();
		assertTrue(w.cpuTime >= 40 && w.elapsedTime >= 80, w.toString());
		TestWorker w0 = new TestWorker(RunMode.SpinCpuTime, 20).setCpuUsageFactor(0);
		w0.run();
		assertTrue(w0.cpuTime >= 20, w0.toString());
		expectThrows(IllegalArgumentException.class, () -> w.setCpuUsageFactor(1.5));
	}

	/** The allocator keeps the newest chunks and leaks part of each released one. */
	@Test
	public void testAllocator() {
		TestAllocator a = new TestAllocator(1000, 4, 1, 1);
		a.cycle();
		assertEquals(a.getReleased(), 0);
		a.cycle();
		a.cycle();
		assertEquals(a.getAllocated(), 3000);
		assertEquals(a.getReleased(), 2 * 750);
		assertEquals(a.getUsed(), 1000 + 2 * 250);
		new TestWorker(RunMode.SleepElapsed, 1).setTestAllocator(a).run();
		assertEquals(a.getAllocated(), 4000);
		assertEquals(a.getUsed(), 1000 + 3 * 250);
	}
}
