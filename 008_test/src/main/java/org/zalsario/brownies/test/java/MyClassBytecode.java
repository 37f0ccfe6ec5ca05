/*
 * Small methods and a parent-child pair whose bodies differ in narrow ways: an empty body versus
 * an explicit return, an override that calls super versus one that returns its own value,
 * constructor chains, hidden static methods, accessors, field reads and forwarding to a delegate.
 */
package org.zalsario.brownies.test.java;

public class MyClassBytecode {


    static final boolean FALSE = false;
    static final boolean TRUE = true;

    int field;

    void m0() {
    }

    void m1() {
        // Evaluated only when assertions are enabled for this class.
        assert field == 0;
    }

    void m2() {
        // FALSE is a compile-time constant, so unlike the one in m1 this assertion can never run.
        if (FALSE) {
            assert field == 1;
        }
    }


    public static class Parent {
        int f1;

        Parent() {
        }

        void m1a() {
        }

        void m1b() {
            return;
        }

        String m2a() {
            return null;
        }

        String m2b() {
            return null;
        }

        String m2c() {
            return null;
        }

        String m2d() {
            return null;
        }

        int m3a() {
            return 0;
        }

        int m3b() {
            return 0;
        }

        byte m4a() {
            return 0;
        }

        byte m4b() {
            return 0;
        }

        static void staticMethod1() {
        }

        static String staticMethod2() {
            return null;
        }
    }

    public static class Child extends Parent {
        int f2;
        String str;
        Delegate delegate;

        Child() {
        }

        Child(boolean b) {
            this();
        }

        /**
         * Chain: Child(int) calls Child(boolean), which calls Child(), which runs Parent()
         * implicitly.
         */
        Child(int i) {
            this(false);
        }

        @Override
        void m1a() {
        }

        @Override
        void m1b() {
            super.m1b();
        }

        void m1c() {
            super.m1b();
        }

        /**
         * m2a to m2d each override a parent method that returns null; in order they return the
         * parent's result, null, an empty string and abc.
         */
        @Override
        String m2a() {
            return super.m2a();
        }

        @Override
        String m2b() {
            return null;
        }

        @Override
        String m2c() {
            return "";
        }

        @Override
        String m2d() {
            return "abc";
        }

        @Override
        int m3a() {
            return super.m3a();
        }

        @Override
        int m3b() {
            return 0;
        }

        @Override
        byte m4a() {
            return super.m4a();
        }

        @Override
        byte m4b() {
            return 0;
        }

        /**
         * Static methods are hidden, not overridden, so this one calls Parent's version by name.
         */
        static void staticMethod1() {
            Parent.staticMethod1();
        }

        static String staticMethod2() {
            return Parent.staticMethod2();
        }

        void m() {
            int n1 = f1;
        }

        String getStr() {
            return str;
        }

        void setStr(String str) {
            this.str = str;
        }

        static class Delegate {
            void delegate1() {
            }

            String delegate2() {
                return null;
            }
        }

        /**
         * Throws NullPointerException while delegate is unset, and nothing in this class assigns
         * it.
         */
        void delegate1() {
            delegate.delegate1();
        }

        String delegate2() {
            return delegate.delegate2();
        }
    }
}
