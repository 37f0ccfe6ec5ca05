/*
 * EJB singleton holding a volatile field, an atomic field and a concurrent-map field, with methods
 * that each create a concurrent or synchronized object and then discard it.
 */
package org.zalsario.brownies.test.java;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.Singleton;

@Singleton
public class MyClassEjbSingleton {


    volatile int volatieField;
    AtomicInteger atomicField = new AtomicInteger();

    /**
     * Unlike HashMap, ConcurrentHashMap rejects null keys and values.
     */
    ConcurrentHashMap<Integer, String> concurrentField = new ConcurrentHashMap<Integer, String>();


    void createConcurrentAtomic() {
        new AtomicInteger();
    }


    void createConcurrentCollection() {
        new ConcurrentHashMap<>();
    }

    void createSynchronizedCollection() {
        Collections.synchronizedList(new ArrayList<>());
    }

}
