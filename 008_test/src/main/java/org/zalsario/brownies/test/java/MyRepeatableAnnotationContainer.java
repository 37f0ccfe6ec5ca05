/*
 * Runtime-retained container into which repeated uses of MyRepeatableAnnotation on one element are
 * gathered.
 */
package org.zalsario.brownies.test.java;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Container of MyRepeatableAnnotation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface MyRepeatableAnnotationContainer {

	MyRepeatableAnnotation[] value();
}
