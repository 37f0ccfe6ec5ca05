/*
 * Nested examples of Java inheritance rules: clashing interface methods, throws clauses on
 * overrides, how default methods are resolved, virtual versus static dispatch seen through
 * reflection, and field hiding. Examples 4, 5 and 6 each have a static test that checks or logs
 * the outcomes.
 */
package org.zalsario.brownies.test.java;

import ch.qos.logback.classic.Logger;

import java.lang.reflect.Method;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.reflect.ReflectReflection;
import org.zalsario.brownies.core.reflect.ReflectTools;

public class MyClassExamples {


    static final Logger LOG = LogbackTools.getConsoleLogger();


    static class Example1 {

        /**
         * I1 and I2 share a signature, so one class can implement both; I3's get returns int, so
         * no class can implement I3 with either of them.
         */
        interface I1 {
            String get();
        }

        interface I2 {
            String get();
        }

        interface I3 {
            int get();
        }
    }

    static class Example2 {

        static class C1 {
            void m1() throws Exception {
            }

            void get2() {

            }
        }

        static class C2 extends C1 {
            /**
             * An override may drop the inherited throws clause, so a caller holding a C2 need not
             * handle Exception.
             */
            @Override
            void m1() {
            }
        }
    }

    static class Example3 {

        interface I1b {
            void get() throws Exception;
        }

        interface I1a {
            void get();
        }

        static abstract class C1a implements I1a {
        }

        /**
         * get must satisfy both I1a and I1b; declaring no exception fits both, while throwing
         * Exception would break I1a. C2b takes the same two types in the opposite order.
         */
        static class C1b extends C1a implements I1b {
            @Override
            public void get() {
            }
        }

        static abstract class C2a implements I1b {
        }

        static class C2b extends C2a implements I1a {
            @Override
            public void get() {
            }
        }
    }

    static class Example4 {

        interface I1 {
            default String get() {
                return "I1";
            }
        }

        interface I2 {
            default String get() {
                return "I2";
            }
        }

        static class C1 {
            public String get() {
                return "C1";
            }
        }


        /**
         * A class method beats an interface default, so C2 returns C1.
         */
        static class C2 extends C1 implements I1 {
        }

        /**
         * Two defaults with the same signature would clash, but the inherited C1.get settles it,
         * so C3 also returns C1.
         */
        static class C3 extends C1 implements I1, I2 {


        }


        static void test() {
            CheckTools.check(new C2().get().equals("C1"));
            CheckTools.check(new C3().get().equals("C1"));

        }
    }

    static class Example5 {

        static class C1 {
            String get() {
                return "C1";
            }

            private String get2() {
                return "C1b";
            }

            static String staticMethod1() {
                return "C1.staticMethod1";
            }

            static String staticMethod2() {
                return "C1.staticMethod2";
            }
        }

        static class C2 extends C1 {
            @Override
            String get() {
                return "C2";
            }

            public String get2() {
                return "C2b";
            }

            static String staticMethod1() {
                return "C2.staticMethod1";
            }
        }

        static void test() {
            C1 c1 = new C1();
            C2 c2 = new C2();

            LOG.info("{}", c1.get());
            LOG.info("{}", c2.get());

            Method m1 = REFLECT.getDeclaredMethod(C1.class, "get");
            Method m2 = REFLECT.getDeclaredMethod(C2.class, "get");

            LOG.info("{}", (Object) ReflectTools.invokeMethod(m1, c1));
            LOG.info("{}", (Object) ReflectTools.invokeMethod(m2, c2));

            // C1's get called on a C2 dispatches virtually and yields C2.
            LOG.info("{}", (Object) ReflectTools.invokeMethod(m1, c2));
            try {
                // c1 is not a C2, so C2's get cannot run on it; the catch logs the message so the
                // test carries on.
                LOG.info("{}", (Object) ReflectTools.invokeMethod(m2, c1));
            } catch (Exception e) {
                LOG.info("{}", e.getMessage());
            }

            Method n1 = REFLECT.getDeclaredMethod(C1.class, "get2");

            LOG.info("{}", (Object) ReflectTools.invokeMethod(n1, c1));
            // C2.get2 does not override the private C1.get2, so n1 runs C1's body for c2 too,
            // giving C1b.
            LOG.info("{}", (Object) ReflectTools.invokeMethod(n1, c2));

            LOG.info("{}", C1.staticMethod1());
            LOG.info("{}", C2.staticMethod1());

            // Static calls made through a variable bind by its declared type, giving
            // C1.staticMethod1 and then C2.staticMethod1.
            LOG.info("{}", c1.staticMethod1());
            LOG.info("{}", c2.staticMethod1());

            C1 c = c2;
            LOG.info("{}", C1.staticMethod1());

            LOG.info("{}", C1.staticMethod2());
            // C2 declares no staticMethod2, so this call resolves to C1's and yields
            // C1.staticMethod2.
            LOG.info("{}", C2.staticMethod2());
            LOG.info("{}", C1.staticMethod2());
            LOG.info("{}", C2.staticMethod2());
        }
    }

    static class Example6 {


        interface I1 {
            int FIELD = 1;
            void m();
        }

        interface I2 extends I1 {
            int FIELD = 2;
            @Override
            void m();
        }

        static class C1 implements I1 {
            public int field = 1;

            @Override
            public void m () {
            }
        }

        /**
         * C2's private field hides C1's public one, just as I2.FIELD hides I1.FIELD.
         */
        static class C2 extends C1 implements I2 {
            private int field = 2;
        }


        static class C3 extends C2
        {
            public int get() {
                // The cast makes the access resolve to C1's public field, value 1, instead of C2's
                // private one.
                int f = ((C1)this).field;
                return f;
            }
        }

        static void test() {
            CheckTools.check(new C3().get() == 1);

            CheckTools.check(true);
            CheckTools.check(true);
            new C1();

            CheckTools.check(1==I1.FIELD);

            new C2();

            CheckTools.check(2==I2.FIELD);
            CheckTools.check(1==I1.FIELD);
        }
    }


    /**
     * Reflection helper that Example5 uses to look up get and get2.
     */
    static final ReflectReflection REFLECT = new ReflectReflection();


    public static void main(String[] args) {
        run();
    }


    static void run()
    {
    }
}
