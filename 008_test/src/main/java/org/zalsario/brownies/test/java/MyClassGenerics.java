/*
 * Fields, methods and classes that cover Java's generic type forms: raw types, wildcards with
 * upper and lower bounds, bounded and recursive type parameters, generic static nested and inner
 * classes, and supertypes with concrete, raw or passed-on type arguments. Erasure reduces each to
 * its raw type, while reflection still reports the declared generic types.
 */
package org.zalsario.brownies.test.java;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class MyClassGenerics {



    Object field0;
    /**
     * A raw type, so reflection reports plain List, not a ParameterizedType.
     */
    List field1;
    List<String> field2;
    List<Comparable<Number>> field3;
    List<?> field4;
    List<? extends Serializable> field5;
    List<? super Serializable> field6;
    List<? extends Comparable<? extends Number>> field7;
    Map<Integer, String> field8;

    static class FieldHolder<T, S extends Serializable> {
        T field0;
        S field1;
        List<T> list0;
        List<S> list1;
        List<? extends T> list2;
        /**
         * Lower-bounded: the list accepts T values, but reads come back typed as Object.
         */
        List<? super T> list3;
    }



    void method0(Object o) {
    }

    void method1(List l) {
    }

    void method2(List<String> l) {
    }

    void method3(List<?> l) {
    }

    void method4(List<? extends Serializable> l) {
    }

    <K> void method5(K key, Comparator<? super K> comparator) {
    }

    <T extends Comparable<? super T>> void method6(T[] array) {
    }

    void method7(List<Object> l, Map<Integer, String> m) {
    }


    public static class C {
    }

    public static class G0<T> {
    }

    public static class G1<T extends Collection<?>> {
    }

    /**
     * Recursive bound: T must be comparable to itself or to a supertype, the same bound method6
     * uses.
     */
    public static class G1b<T extends Comparable<? super T>> {
    }

    public static class G2<T> {
        /**
         * Static nested, so GG2 takes no type arguments from G2, as H5 and H6 show with
         * G2.GG2<String>.
         */
        static class GG2<U> {
        }
    }

    public static class G3<T> {
        /**
         * An inner class, so a parameterized GG3 also names G3's arguments, as in
         * G3<Object>.GG3<String> in H7.
         */
        class GG3<U> {
        }
    }

    public static class G4<T, U> {
    }

    public static class G5<T, U> {
        static class GG5<V, W> {
        }
    }

    public static class G6<T, U> {
        class GG6<V, W> {
        }
    }


    public interface J0<T> {
    }

    public interface J1<T> extends Serializable {
    }


    /**
     * Raw supertypes: the superclass or interface gets no type arguments.
     */
    public static class I1 extends G0 {
    }

    public static abstract class I2 implements Comparable {
    }

    public static class I3 extends G0<Object> {
    }

    public static abstract class I4 implements Comparable<I4> {
    }

    public static abstract class I5 extends G0<Object> implements Comparable<I5>, Serializable {
    }


    public static class H1 extends G0<Object> {
    }

    public static class H11 extends G0<Object> {
    }

    public static class H12 extends G0<String> {
    }

    public static class H2<U> extends C {
    }

    /**
     * Passes its own type variable U on as G0's argument.
     */
    public static class H3<U> extends G0<U> {
    }

    public static class H4 extends G4<String, Integer> {
    }

    public static class H5 extends G2.GG2<String> {
    }

    public static class H6 extends G0<G2.GG2<String>> {
    }

    public static class H7 extends G0<G3<Object>.GG3<String>> {
    }

    public static class H8 extends G0<G5.GG5<String, Integer>> {
    }

    public static class H9 extends G0<G6<Object, Boolean>.GG6<String, Integer>> {
    }



    static class AgvAggregate implements ITreeAggregate<Integer, Double, AgvAggregate> {
    }

    /**
     * A is bounded by ITreeAggregate itself; AgvAggregate passes itself as A, with Integer for T
     * and Double for R.
     */
    interface ITreeAggregate<T, R, A extends ITreeAggregate<T, R, ?>> extends IAggregate<T, R> {
    }

    interface IAggregate<T, R> {
    }
}
