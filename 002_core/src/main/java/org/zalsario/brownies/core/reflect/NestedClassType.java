package org.zalsario.brownies.core.reflect;

/**
 * Position of a class declaration: top level or one of the kinds of nested classes.
 */
public enum NestedClassType {
	TOP_LEVEL(true),
	/** Static member class */
	NESTED_CLASS(true),
	/** Member class which is not static */
	INNER_CLASS(false),
	/** Class declared in a block */
	LOCAL_CLASS(false),
	ANONYMOUS_CLASS(false);

	final boolean isStatic;

	NestedClassType(boolean isStatic) {
		this.isStatic = isStatic;
	}

	/**
	 * @return true if instances do not hold a reference to an enclosing instance
	 */
	public boolean isStatic() {
		return this.isStatic;
	}
}
