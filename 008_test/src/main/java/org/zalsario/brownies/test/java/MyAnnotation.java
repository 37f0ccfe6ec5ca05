/*
 * Runtime-visible annotation whose elements each have a default and cover every allowed element
 * type: int, String, enum, Class and annotation, both single and as arrays. Its targets include
 * TYPE_USE, so it can also mark type arguments such as List<@MyAnnotation String>.
 */
package org.zalsario.brownies.test.java;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER,
        ElementType.CONSTRUCTOR, ElementType.LOCAL_VARIABLE, ElementType.ANNOTATION_TYPE, ElementType.PACKAGE,
        ElementType.TYPE_PARAMETER, ElementType.TYPE_USE })
public @interface MyAnnotation {
    // A constant field, not an element, so no usage site can set it.
    int VALUE = 1;

    public int intVal() default 0;

    public int[] intVals() default { 1, 2 };

    public String strVal() default "";

    public String[] strVals() default {};

    public MyEnum enumVal() default MyEnum.ONE;

    public MyEnum[] enumVals() default { MyEnum.ONE };

    public Class<?> classVal() default String.class;

    public Class<?>[] classVals() default { Object.class, String.class };

    public MyNestedAnnotation annotVal() default @MyNestedAnnotation();

    public MyNestedAnnotation[] annotVals() default { @MyNestedAnnotation(0), @MyNestedAnnotation(1) };
}
