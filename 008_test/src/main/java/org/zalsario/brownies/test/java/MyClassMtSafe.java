/*
 * Collects fields of many kinds for checking thread safety: plain int, boolean and long fields
 * accessed without locks, volatile fields, atomic wrappers, ConcurrentHashMaps and lists wrapped
 * by Collections.synchronizedList. Some of these are assigned only inside methods, so they stay
 * null until those methods run.
 */
package org.zalsario.brownies.test.java;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * To test check of thread safety (synchronization).
 */
@SuppressWarnings("unused")
public class MyClassMtSafe {
	int x;
	int y;
	
	boolean field;
	long longField;
	volatile boolean volatileField;
	volatile boolean volatileLongField;
	AtomicBoolean atomicBoolean1;
	
	int getX() {
		return x;
	}

	void setX(int val) {
		x = val;
	}

	/**
	 * Returns this so that calls can be chained.
	 */
	MyClassMtSafe setY(int val) {
		y = val;
		return this;
	}

	/**
	 * atomicBoolean1 and atomicInteger1 are never assigned here and stay null, unlike these
	 * initialized fields.
	 */
	AtomicBoolean   atomicBoolean2 = new AtomicBoolean();
	AtomicInteger	atomicInteger1;
	AtomicInteger	atomicInteger2 = new AtomicInteger();
	/**
	 * The declared type is Number, so its atomic operations are reachable only after a cast to
	 * AtomicInteger.
	 */
	Number	 		atomicInteger3 = new AtomicInteger();

	ConcurrentHashMap<Integer, String> concurrentHashMap1 = new ConcurrentHashMap<>();
	/**
	 * Declared through the Map interface, so ConcurrentHashMap-only methods need a cast.
	 */
	Map<Integer, String> concurrentHashMap2 = new ConcurrentHashMap<>();
	
	List<Integer> synchronizedList1 = Collections.synchronizedList(new ArrayList<>());
	List<Integer> synchronizedList2a;
	List<Integer> synchronizedList2b;
	List<Integer> synchronizedList2c;
	
	/**
	 * Assigns the wrapper directly; the methods below reach the same kind of list through a local
	 * variable and through a helper.
	 */
	void initSynchronizedList2a() {
		synchronizedList2a = Collections.synchronizedList(new ArrayList<>());
	}
	
	void initSynchronizedList2b() {
		ArrayList<Integer> list = new ArrayList<>();
		synchronizedList2b = Collections.synchronizedList(list);
	}
	
	void initSynchronizedList2c() {
		synchronizedList2c = createSynchronizedList();
	}
	
	/**
	 * Each call wraps a fresh ArrayList, so two calls never share a backing list.
	 */
	List<Integer> createSynchronizedList() {
		ArrayList<Integer> list = new ArrayList<>();
		return Collections.synchronizedList(list);
	}
}
