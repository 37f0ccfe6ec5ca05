package org.zalsario.brownies.test.java;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class thread safe as all methods are thread safe.
 */
public class MyClassMtSafeSimplyConcurrent {

	ConcurrentHashMap<Integer, String> map = new ConcurrentHashMap<>();

	/**
	 * Returns the live map, so callers share it and may modify it.
	 */
	public Map<Integer, String> get() {
		return map;
	}
}
