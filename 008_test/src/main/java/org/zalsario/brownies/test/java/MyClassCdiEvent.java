/*
 * CDI bean that fires a String event through the injected Event and receives it with observers
 * typed Object, String and Number.
 */
package org.zalsario.brownies.test.java;

import javax.enterprise.event.Event;
import javax.enterprise.event.Observes;
import javax.enterprise.event.ObservesAsync;
import javax.inject.Inject;

public class MyClassCdiEvent {


    @Inject
    Event<String> event;


    /**
     * Delivered synchronously to observesObject and observesString only, since a String is not a
     * Number.
     */
    void fire() {
        event.fire("event");
    }


    @SuppressWarnings("unused")
    void observesObject(@Observes Object event) {
    }

    @SuppressWarnings("unused")
    void observesString(@Observes String event) {
    }

    @SuppressWarnings("unused")
    void observesNumber(@Observes Number event) {
    }


    void fireAsync() {
        event.fireAsync("asyncEvent");
    }


    @SuppressWarnings("unused")
    void observesObjectAsync(@ObservesAsync Object event) {
    }

    @SuppressWarnings("unused")
    void observesStringAsync(@ObservesAsync String event) {
    }

    @SuppressWarnings("unused")
    void observesNumberAsync(@ObservesAsync Number event) {
    }

}
