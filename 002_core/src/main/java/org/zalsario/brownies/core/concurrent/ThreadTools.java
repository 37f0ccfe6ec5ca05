package org.zalsario.brownies.core.concurrent;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import org.zalsario.brownies.core.exceptions.InterruptException;

/**
 * Tools for threads: sleeping, busy waiting and looking at the stack.
 */
public class ThreadTools {

	static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	/**
	 * Sleeps the milliseconds. An interruption is thrown as {@link InterruptException}, with the
	 * thread's interrupt flag set again.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptException(e.getMessage());
		}
	}

	/**
	 * Waits the milliseconds of wall-clock time busily, keeping a CPU busy.
	 */
	public static void spinWait(long millis) {
		long end = System.nanoTime() + millis * 1_000_000;
		while (System.nanoTime() < end) {
			Thread.onSpinWait();
		}
	}

	/**
	 * Spins until the current thread has used the milliseconds of CPU time.
	 */
	public static void spinCpuTime(long millis) {
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		long end = bean.getCurrentThreadCpuTime() + millis * 1_000_000;
		while (bean.getCurrentThreadCpuTime() < end) {
			Thread.onSpinWait();
		}
	}

	/**
	 * Returns the stack of the current thread, starting with the caller of this method.
	 */
	public static StackTraceElement[] getStackTraceElements() {
		return WALKER.walk(s -> s.skip(1).map(StackWalker.StackFrame::toStackTraceElement).toArray(StackTraceElement[]::new));
	}

	/**
	 * Returns the class which called the method that calls this method.
	 */
	public static Class<?> getParentClass() {
		return WALKER.walk(s -> s.skip(2).findFirst()).map(StackWalker.StackFrame::getDeclaringClass).orElse(null);
	}

}
