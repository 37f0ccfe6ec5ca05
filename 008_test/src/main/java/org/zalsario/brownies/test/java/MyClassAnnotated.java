/*
 * Places MyAnnotation, MyNestedAnnotation and a repeatable annotation on the class, fields,
 * methods, parameters and type arguments, to be read back through reflection.
 */
package org.zalsario.brownies.test.java;

import java.math.BigInteger;
import java.util.List;

@MyAnnotation(
    strVal = "abc", strVals = { "abc", "def" },
    enumVal = MyEnum.TWO, classVal = BigInteger.class,
    annotVal = @MyNestedAnnotation,
    annotVals = {
        @MyNestedAnnotation(0),
        @MyNestedAnnotation(strValNA = "abc", strValsNA = { "abc", "def" },
                enumValNA = MyEnum.TWO, classValNA = BigInteger.class)})
@MyRepeatableAnnotationContainer({
    // Both repeatable instances sit in the container explicitly, which matches writing the two
    // annotations side by side.
    @MyRepeatableAnnotation(intVal = 1),
    @MyRepeatableAnnotation(intVal = 2) })
public class MyClassAnnotated {
    @MyNestedAnnotation
    int field0;
    @MyNestedAnnotation(1)
    int field1;
    @MyAnnotation(intVal = 2)
    int field2;
    // Elements left out keep their defaults, so field3 still has intVals {1, 2} and enumVals
    // {ONE}.
    @MyAnnotation(intVal = 3, strVal = "field3", enumVal = MyEnum.TWO, classVal = BigInteger.class)
    int field3;
    // The annotation is on the String type argument, not on the field.
    List<@MyAnnotation String> strs;

    @MyNestedAnnotation
    void method0() {
    }

    @MyNestedAnnotation
    void method1(
            @MyAnnotation(intVal = 2) int param0,
            @MyAnnotation(intVal = 3, strVal = "field3") int param1) {
    }

    static abstract class MyList implements List<@MyAnnotation String> {
    }
}
