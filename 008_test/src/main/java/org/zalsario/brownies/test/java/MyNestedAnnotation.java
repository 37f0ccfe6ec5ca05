package org.zalsario.brownies.test.java;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used on fields and methods and as element of MyAnnotation; every element has a
 * default.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface MyNestedAnnotation {

	int value() default -1;

	String strValNA() default "";

	String[] strValsNA() default {};

	MyEnum enumValNA() default MyEnum.ONE;

	Class<?> classValNA() default Object.class;
}
