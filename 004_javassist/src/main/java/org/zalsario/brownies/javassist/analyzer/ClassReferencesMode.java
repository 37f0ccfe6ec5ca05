package org.zalsario.brownies.javassist.analyzer;

import java.util.EnumSet;

/**
 * Kinds of class references of a class or member.
 */
public enum ClassReferencesMode {
	/** Super types, field types, return, parameter and exception types. */
	Interface,
	/** As Interface plus classes referenced in generic types. */
	GenericInterface,
	/** Annotation types and class values of annotations. */
	Annotations,
	/** Classes referenced in method bodies. */
	Implementation;

	public static EnumSet<ClassReferencesMode> all() {
		return EnumSet.allOf(ClassReferencesMode.class);
	}
}
