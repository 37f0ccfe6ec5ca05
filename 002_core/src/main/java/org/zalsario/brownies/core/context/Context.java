package org.zalsario.brownies.core.context;

import java.util.function.Consumer;

/**
 * Context of running operations, providing their progress monitors.
 */
public class Context {

	static final Context INSTANCE = new Context();

	Context() {
	}

	/**
	 * Returns the context.
	 */
	public static Context get() {
		return INSTANCE;
	}

	/**
	 * Returns a new progress monitor, set up by init.
	 */
	public ProgressMonitor getProgressMonitor(Consumer<ProgressMonitor> init) {
		ProgressMonitor monitor = new ProgressMonitor();
		init.accept(monitor);
		return monitor;
	}

}
