package org.zalsario.brownies.core.concurrent;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.Timer;
import org.zalsario.brownies.core.exceptions.InterruptException;
import org.zalsario.brownies.core.memory.MemoryTools;

public class ThreadToolsTest {

	static class Callee {
		static Class<?> whoCalls() {
			return ThreadTools.getParentClass();
		}
	}

	@Test
	public void stack() {
		assertEquals(Callee.whoCalls(), ThreadToolsTest.class);
		assertEquals(ThreadTools.getStackTraceElements()[0].getMethodName(), "stack");
	}

	@Test
	public void timersAndWaiting() {
		Timer elapsed = new Timer();
		Timer cpu = new Timer(Timer.TimerMode.THREAD_CPU_TIME);
		ThreadTools.sleep(50);
		assertTrue(elapsed.elapsedMillis() >= 50);
		// Sleeping uses no CPU, spinning does
		assertTrue(cpu.elapsedMillis() < 40, "cpu " + cpu.elapsedMillis());
		cpu.restart();
		ThreadTools.spinCpuTime(30);
		assertTrue(cpu.elapsedMillis() >= 30);
		elapsed.restart();
		ThreadTools.spinWait(20);
		assertTrue(elapsed.elapsedMillis() >= 20);
		assertTrue(elapsed.elapsedString().endsWith(" ms"));

		Thread.currentThread().interrupt();
		expectThrows(InterruptException.class, () -> ThreadTools.sleep(10));
		assertTrue(Thread.interrupted());
		MemoryTools.allocUntilGc();
	}

}
