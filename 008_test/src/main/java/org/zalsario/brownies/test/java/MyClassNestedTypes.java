/*
 * Returns a Class object for each NestedClassType constant by creating an instance of a matching
 * kind of type. The kinds are the enclosing class, a static nested class, an inner class, a class
 * declared inside a method, and an anonymous subclass.
 */
package org.zalsario.brownies.test.java;

import org.zalsario.brownies.core.reflect.NestedClassType;

/**
 * Contains different kinds of nested types for testing.
 */
public class MyClassNestedTypes {

	/**
	 * Any constant outside the five handled cases ends in AssertionError.
	 */
	public Class<?> getClassByType(NestedClassType type) {
		switch (type) {
		case TOP_LEVEL:
			return getTopLevelClass();
		case NESTED_CLASS:
			return getNestedClass();
		case INNER_CLASS:
			return getInnerClass();
		case LOCAL_CLASS:
			return getLocalClass();
		case ANONYMOUS_CLASS:
			return getAnonymousClass();
		default:
			throw new AssertionError();
		}
	}
	
	public Class<?> getTopLevelClass() {
		// Returns the runtime class, so on an instance of a subclass this is the subclass and not
		// MyClassNestedTypes.
		return getClass();
	}
	
	static class MyNestedClass {
	}
	
	public Class<?> getNestedClass() {
		MyNestedClass myNestedClass = new MyNestedClass();
		return myNestedClass.getClass();
	}
	
	class MyInnerClass {
	}
	
	public Class<?> getInnerClass() {
		// An inner class needs an enclosing instance, and this supplies it implicitly.
		MyInnerClass myInnerClass = new MyInnerClass();
		return myInnerClass.getClass();
	}

	public Class<?> getLocalClass() {
		@SuppressWarnings("unused")
		class MyLocalClass {
		}
		MyLocalClass myLocalClass = new MyLocalClass();
		return myLocalClass.getClass();
	}

	public Class<?> getAnonymousClass() {
		// The empty braces declare an anonymous subclass of MyNestedClass. Each call creates a new
		// object but returns the same Class.
		MyNestedClass myAnonymousClass = new MyNestedClass() {};
		return myAnonymousClass.getClass();
	}
}
