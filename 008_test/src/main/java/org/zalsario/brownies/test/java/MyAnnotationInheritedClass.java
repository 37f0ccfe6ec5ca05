/*
 * ChildClass reports BaseClass's annotation (strVal BaseClass, intVal 123), but its overriding
 * method reports none.
 */
package org.zalsario.brownies.test.java;

public class MyAnnotationInheritedClass {
    @MyAnnotationInherited(strVal = "BaseClass")
    public static class BaseClass {
        @MyAnnotationInherited(strVal = "BaseClass.method")
        public void method() {
        }
    }

    public static class ChildClass extends BaseClass {
        @Override
        public void method() {
        }
    }

    /**
     * Its own instance replaces the inherited one whole: intVal 789 with strVal back to the
     * default abc.
     */
    @MyAnnotationInherited(intVal = 789)
    public static class ChildChildClass extends ChildClass {
        @Override
        @MyAnnotationInherited(intVal = 789)
        public void method() {
        }
    }
}
