package org.zalsario.brownies.core;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Measures elapsed wall-clock time or CPU time of the current thread.
 */
public class Timer {

	/**
	 * What the timer measures.
	 */
	public enum TimerMode {
		/** Wall-clock time ({@link System#nanoTime()}) */
		SYSTEM_NANO_TIME,
		/** CPU time of the thread which reads the timer */
		THREAD_CPU_TIME
	}

	TimerMode mode;
	long start;

	/**
	 * Creates and starts a timer measuring wall-clock time.
	 */
	public Timer() {
		this(TimerMode.SYSTEM_NANO_TIME);
	}

	/**
	 * Creates and starts a timer with the mode.
	 */
	public Timer(TimerMode mode) {
		this.mode = mode;
		restart();
	}

	long getNanos() {
		if (mode == TimerMode.THREAD_CPU_TIME) {
			ThreadMXBean bean = ManagementFactory.getThreadMXBean();
			return bean.getCurrentThreadCpuTime();
		}
		return System.nanoTime();
	}

	/**
	 * Starts measuring anew.
	 */
	public void restart() {
		start = getNanos();
	}

	/**
	 * Returns the milliseconds elapsed since start.
	 */
	public long elapsedMillis() {
		return (getNanos() - start) / 1_000_000;
	}

	/**
	 * Returns the elapsed time as text, e.g. "12 ms".
	 */
	public String elapsedString() {
		return elapsedMillis() + " ms";
	}

	/**
	 * Prints the message and the elapsed time to standard output.
	 */
	public void printElapsed(String msg) {
		System.out.println(msg + ": " + elapsedString());
	}

}
