/*
 * Holds one directed reference between two classes; ClassDef.getAccessClasses creates one per
 * referenced class and keys the set by accessing and accessed class.
 */
package org.zalsario.brownies.javassist.analyzer;

/**
 * Reference from one class to another.
 */
public class AccessClass {

	ClassDef accessingClass;
	ClassDef accessedClass;

	public AccessClass(ClassDef accessingClass, ClassDef accessedClass) {
		this.accessingClass = accessingClass;
		this.accessedClass = accessedClass;
	}

	public ClassDef getAccessingClass() {
		return accessingClass;
	}

	public ClassDef getAccessedClass() {
		return accessedClass;
	}

	@Override
	public String toString() {
		return accessingClass + " -> " + accessedClass;
	}
}
