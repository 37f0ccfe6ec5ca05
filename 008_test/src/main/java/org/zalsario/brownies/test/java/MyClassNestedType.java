/*
 * Builds an array of Class objects covering a primitive, Object, two array types and the runtime
 * classes of several static fields. main logs each entry's binary name, its canonical name and the
 * value ReflectTools.getNestedClassType gives for it. Creating innerClass constructs a
 * MyClassNestedType during class initialization.
 */
package org.zalsario.brownies.test.java;

import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.reflect.ReflectTools;
import org.slf4j.Logger;

@SuppressWarnings("unused")
public class MyClassNestedType extends MyClass {

	static class NestedClass {
		
	}
	
	/** Inner class (not static) */
	class InnerClass {
		
	}

	/**
	 * The trailing braces create an anonymous subclass, so nestedClass.getClass() in the array is
	 * an anonymous class rather than NestedClass.
	 */
	static NestedClass nestedClass = new NestedClass() {};
	
	/** Instance of inner class (not static) */
	static InnerClass innerClass = new MyClassNestedType().new InnerClass();
	
	static NestedClass anonymousClass = new NestedClass() {
		void anonymousMethod () {	
		}	
	};

	static NestedClass anonymousClass2 = new NestedClass() {
		void anonymousMethod () {	
		}	
	};

	/**
	 * The class instantiated here is declared at top level in its own file, so
	 * localClass.getClass() is a top-level class.
	 */
	static Object localClass = new MyClassNestedTypeLocalClass1();
	static Object localClass2 = new MyClassNestedTypeLocalClass2();
	
	/**
	 * getCanonicalName returns null for the anonymous entries, so the log prints null in that
	 * position.
	 */
	public static Class<?>[] NestedClassTypes = new Class<?>[] {
			int.class, Object.class, double[].class, String[][].class,
			nestedClass.getClass(),
			innerClass.getClass(),
			localClass.getClass(),
			anonymousClass.getClass()};
			
	static final Logger LOG = LogbackTools.getConsoleLogger();
	public static void main(String[] args) {
		for (Class<?> c : NestedClassTypes) {
			LOG.info("{} / {}: {}", c.getName(), c.getCanonicalName(), ReflectTools.getNestedClassType(c));
		}
	}
}
