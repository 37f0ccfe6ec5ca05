/*
 * Its static block runs once when the class is initialized, before any constructor; each
 * constructor first runs MyClass's no-argument constructor implicitly.
 */
package org.zalsario.brownies.test.java;

public class MyChildClass extends MyClass {

    static {
        System.out.println();
    }

    MyChildClass() {
        System.out.println();
        System.out.println();
    }

    MyChildClass(boolean b) {
        System.out.println();
        System.out.println();
    }

    void f() {
        System.out.println();
    }
}
