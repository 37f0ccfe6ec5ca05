package org.zalsario.brownies.test.java;

/**
 * Empty interface implemented by MyAbstractRootClass.
 */
public interface MyInterface {
}
