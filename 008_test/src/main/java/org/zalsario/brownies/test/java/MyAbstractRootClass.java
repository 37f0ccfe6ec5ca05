/*
 * Empty abstract class whose only content is the MyInterface supertype.
 */
package org.zalsario.brownies.test.java;

public abstract class MyAbstractRootClass implements MyInterface {

}
