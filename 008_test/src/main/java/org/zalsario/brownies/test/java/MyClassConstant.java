/*
 * Sets fields with constant initializers beside fields filled by method calls, reads both kinds,
 * and prints an analysis of its own class.
 */
package org.zalsario.brownies.test.java;

import ch.qos.logback.classic.Level;

import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.javassist.analyzer.ClassDef;
import org.zalsario.brownies.javassist.analyzer.JavaAnalyzer;
import org.zalsario.brownies.tools.dev.tools.JavapRunner;

public class MyClassConstant {


    static final boolean ACTIVE = false;
    final boolean active = false;


    /**
     * NUM1, STR1, num1 and str1 are constant variables, so reads of them are constant expressions;
     * NUM2, STR2, num2 and str2 get their values from method calls and are read from the field.
     */
    static final int NUM1 = 123;
    static final String STR1 = "abc";

    static final int NUM2 = Integer.valueOf(123);
    static final String STR2 = String.valueOf("abc");

    final int num1 = 123;
    final String str1 = "abc";

    final int num2 = Integer.valueOf(123);
    final String str2 = String.valueOf("abc");


    /**
     * Prints the JavaAnalyzer result for this class, then passes the class to JavapRunner.
     */
    public static void main(String[] args) {
        LogbackTools.setConsoleLevel(Level.DEBUG);

        JavaAnalyzer ja = new JavaAnalyzer();
        ClassDef cd = ja.analyzeClass(MyClassConstant.class);
        System.out.println(cd);

        JavapRunner.showJavapHtml(MyClassConstant.class);
    }

    void run() {
        int num = 123;
        num = NUM2;
        num = num1;
        num = this.num2;

        String str = "abc";
        str = STR2;
        str = str1;
        str = this.str2;
    }

    /**
     * active and ACTIVE are both constant false, so neither print can ever run.
     */
    void notCompiled1() {
        if (active) {
            System.out.println();
        }
    }

    void notCompiled2() {
        if (ACTIVE) {
            System.out.println();
        }
    }
}
