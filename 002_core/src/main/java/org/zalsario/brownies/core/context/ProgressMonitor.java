package org.zalsario.brownies.core.context;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.zalsario.brownies.core.logback.LogbackTools;

/**
 * Counts the steps done of an operation and logs the progress at debug level. Thread-safe.
 */
public class ProgressMonitor {

	static final Logger LOG = LogbackTools.getLogger();

	volatile String unit = "steps";
	volatile int stepsTotal;
	AtomicInteger stepsDone = new AtomicInteger();

	/**
	 * Sets the unit of the steps shown in the log, e.g. "files".
	 */
	public ProgressMonitor setUnit(String unit) {
		this.unit = unit;
		return this;
	}

	/**
	 * Sets the total number of steps.
	 */
	public ProgressMonitor setStepsTotal(int stepsTotal) {
		this.stepsTotal = stepsTotal;
		return this;
	}

	/**
	 * Counts one step as done.
	 */
	public void increment() {
		int done = stepsDone.incrementAndGet();
		LOG.debug("{} of {} {} done", done, stepsTotal, unit);
	}

}
