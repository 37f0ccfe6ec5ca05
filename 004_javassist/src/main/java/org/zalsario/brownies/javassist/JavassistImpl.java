package org.zalsario.brownies.javassist;

/**
 * Shared instance of the {@link JavassistReflection} implementation of the core reflection queries, as
 * {@link org.zalsario.brownies.core.reflect.ReflectReflection} is for java.lang.reflect.
 */
public class JavassistImpl extends JavassistReflection {

	/** Cached instance */
	public static final JavassistImpl REFLECT = new JavassistImpl();
}
