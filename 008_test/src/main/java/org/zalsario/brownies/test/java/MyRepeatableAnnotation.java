package org.zalsario.brownies.test.java;

import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Repeatable annotation; repeated uses are stored in MyRepeatableAnnotationContainer.
 */
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(MyRepeatableAnnotationContainer.class)
public @interface MyRepeatableAnnotation {

	int intVal();
}
