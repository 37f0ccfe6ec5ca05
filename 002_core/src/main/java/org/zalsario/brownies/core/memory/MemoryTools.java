package org.zalsario.brownies.core.memory;

import java.lang.ref.WeakReference;

/**
 * Tools for memory.
 */
public class MemoryTools {

	/** Referenced to stop the allocations from being optimized away */
	static volatile Object sink;

	/**
	 * Allocates memory until a garbage collection has run, seen by a weakly referenced object
	 * being cleared.
	 */
	public static void allocUntilGc() {
		WeakReference<Object> ref = new WeakReference<>(new Object());
		while (ref.get() != null) {
			sink = new byte[64 * 1024];
		}
		sink = null;
	}

}
