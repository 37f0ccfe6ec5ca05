/*
 * Adapts java.lang.reflect to the generic IReflectImpl model. Each override forwards to the
 * matching Class, Executable or Field call and wraps result types in IReferencedClass or
 * IReferencedClasses. Methods and constructors share the Executable type, so constructor checks
 * use instanceof Constructor, and doGetDeclaredMethods and doGetDeclaredConstructors feed the base
 * class separately. Lookups of a single member turn the not-found exception into null.
 */
package org.zalsario.brownies.core.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * {@link IReflectImpl} for java.lang.reflect: classes are {@link Class}, methods and constructors
 * {@link Executable}, fields {@link Field}.
 */
public class ReflectReflection extends IReflectImpl<Class<?>, Executable, Field> {

	@Override
	public IReferencedClass<Class<?>> createReferencedClass(Class<?> clazz) {
		return new IReferencedClass<>(clazz, getClassName(clazz));
	}

	@Override
	public IReferencedClasses<Class<?>> createReferencedClasses() {
		return new IReferencedClasses<>();
	}

	@Override
	public IReferencedClass<Class<?>> getSuperclass(Class<?> clazz) {
		// Class.getSuperclass yields null for Object, interfaces, primitives and void, and that
		// null is passed on to createReferencedClass.
		return createReferencedClass(clazz.getSuperclass());
	}

	@Override
	public IReferencedClasses<Class<?>> getInterfaces(Class<?> clazz) {
		IReferencedClasses<Class<?>> rcs = createReferencedClasses();
		// One entry per directly declared interface, in declaration order; interfaces inherited
		// through superclasses are not included.
		for (Class<?> c : clazz.getInterfaces()) {
			rcs.getClasses().add(createReferencedClass(c));
		}
		return rcs;
	}

	@Override
	public boolean isArrayType(Class<?> clazz) {
		return clazz.isArray();
	}

	@Override
	public Class<?> getArrayComponentType(Class<?> clazz) {
		return clazz.getComponentType();
	}

	@Override
	public IReferencedClass<Class<?>> getClassDeclaringClass(Class<?> clazz) {
		// getEnclosingClass also covers local and anonymous classes, not only member classes; it
		// is null for a top-level class.
		return createReferencedClass(clazz.getEnclosingClass());
	}

	@Override
	public Class<?> getMethodDeclaringClass(Executable method) {
		return method.getDeclaringClass();
	}

	@Override
	public Class<?> getFieldDeclaringClass(Field field) {
		return field.getDeclaringClass();
	}

	@Override
	public IReferencedClasses<Class<?>> getMethodParameterTypes(Executable method) {
		IReferencedClasses<Class<?>> rcs = createReferencedClasses();
		for (Class<?> c : method.getParameterTypes()) {
			rcs.getClasses().add(createReferencedClass(c));
		}
		return rcs;
	}

	@Override
	public IReferencedClass<Class<?>> getMethodReturnType(Executable method) {
		// A constructor has no return type, so it is reported as void.
		return createReferencedClass(method instanceof Method ? ((Method) method).getReturnType() : void.class);
	}

	@Override
	public IReferencedClass<Class<?>> getFieldType(Field field) {
		return createReferencedClass(field.getType());
	}

	@Override
	public boolean isClassAssignableFrom(Class<?> clazz1, Class<?> clazz2) {
		// True when values of clazz2 can be assigned to clazz1, e.g. (Number.class, Integer.class)
		// gives true and the reverse gives false.
		return clazz1.isAssignableFrom(clazz2);
	}

	@Override
	public boolean isMethodConstructor(Executable method) {
		return method instanceof Constructor;
	}

	@Override
	public NestedClassType getNestedClassType(Class<?> clazz) {
		return ReflectTools.getNestedClassType(clazz);
	}

	/**
	 * Only methods declared by this class itself; constructors come separately from
	 * doGetDeclaredConstructors.
	 */
	@Override
	protected Executable[] doGetDeclaredMethods(Class<?> clazz) {
		return clazz.getDeclaredMethods();
	}

	@Override
	protected Executable[] doGetDeclaredConstructors(Class<?> clazz) {
		return clazz.getDeclaredConstructors();
	}

	@Override
	protected Field[] doGetDeclaredFields(Class<?> clazz) {
		return clazz.getDeclaredFields();
	}

	/**
	 * @return method declared by the class with the name and parameter types, null if there is none
	 */
	@Override
	public Method getDeclaredMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
		// Searches this class only, not its supertypes.
		try {
			return clazz.getDeclaredMethod(name, parameterTypes);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	@Override
	public Field getDeclaredField(Class<?> clazz, String name) {
		try {
			return clazz.getDeclaredField(name);
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	@Override
	public int getClassModifiers(Class<?> clazz) {
		return clazz.getModifiers();
	}

	@Override
	public int getMethodModifiers(Executable method) {
		return method.getModifiers();
	}

	@Override
	public int getFieldModifiers(Field field) {
		return field.getModifiers();
	}

	@Override
	public String getMethodName(Executable method) {
		// Constructors take the JVM's internal name "<init>", since Constructor.getName returns
		// the class name.
		return method instanceof Constructor ? "<init>" : method.getName();
	}

	@Override
	public String getFieldName(Field field) {
		return field.getName();
	}

	@Override
	public String doGetClassName(Class<?> clazz) {
		return ReflectTools.getName(clazz);
	}
}
