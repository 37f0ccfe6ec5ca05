/*
 * Generic class with an unbounded, a Serializable-bounded and a self-referencing type parameter,
 * plus methods taking wildcard-typed lists.
 */
package org.zalsario.brownies.test.java;

import java.io.Serializable;
import java.util.List;

public class MyClassGenerics2<A, B extends Serializable, C extends MyClassGenerics2<?, ?, ?>> {


    void m0(List<?> list) {
    }

    void m1(List<? extends A> list) {
    }

    void m2(List<? super A> list) {
    }

    static <F extends Comparable<?>> void m3(List<? super F> list) {
    }

    /**
     * The method's own A shadows the class's A.
     */
    static <A, F extends Comparable<List<? super A>>> void m4(List<? super F> list) {
    }


}
