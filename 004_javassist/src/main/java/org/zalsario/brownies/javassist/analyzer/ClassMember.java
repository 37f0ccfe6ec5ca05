package org.zalsario.brownies.javassist.analyzer;

/**
 * A member declared in a class.
 */
public interface ClassMember {

	ClassDef getDeclaringClass();
}
