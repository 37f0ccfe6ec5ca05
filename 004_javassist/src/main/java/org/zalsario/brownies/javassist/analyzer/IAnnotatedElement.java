package org.zalsario.brownies.javassist.analyzer;

/**
 * An element which can carry annotations.
 */
public interface IAnnotatedElement {
}
