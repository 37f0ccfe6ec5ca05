/*
 * Runtime annotation marked @Inherited, so a subclass reports its superclass's class-level
 * instance; @Inherited does not carry it to methods despite the METHOD target.
 */
package org.zalsario.brownies.test.java;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface MyAnnotationInherited {
    public int intVal() default 123;

    public String strVal() default "abc";
}
