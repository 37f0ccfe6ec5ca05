/*
 * Methods that get a Point from the field p or from a parameter with the same name, then read x
 * directly, through getX or through getX3.
 */
package org.zalsario.brownies.test.java;

public class MyClassDataFlow {


    Point p;

    static class Point {
        int x;
        int y;

        int getX() {
            return x;
        }
    }

    void m0() {
        Point p0 = p;
    }

    void m0b(Point p) {
        Point p0 = p;
    }

    /**
     * Throws NullPointerException while the field p is unset; m2 and m3 are the same.
     */
    void m1() {
        int x1 = p.x;
    }

    void m1(Point p) {
        int x1 = p.x;
    }

    void m2() {
        p.getX();
    }

    void m2p(Point p) {
        p.getX();
    }


    void m3() {
        getX3(p);
    }

    void m3p(Point p) {
        getX3(p);
    }

    int getX3(Point p) {
        return p.x;
    }
}
