package org.zalsario.brownies.core.reflect;

/**
 * Kind of a type.
 */
public enum ClassType {
	CLASS,
	INTERFACE,
	ENUM,
	/** Primitive type, e.g. int or void */
	PRIMITVE,
	ARRAY
}
