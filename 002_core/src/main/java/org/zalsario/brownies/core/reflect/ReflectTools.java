package org.zalsario.brownies.core.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.zalsario.brownies.core.exceptions.WrapperException;

/**
 * Helpers for java.lang.reflect: creating and copying objects, finding and invoking members of any access level.
 */
public class ReflectTools {

	// ------------------------------------------------------------------------
	// Names

	/**
	 * Returns the Java name of the class, e.g. "int[]" or "a.A$B".
	 */
	public static String getName(Class<?> clazz) {
		return clazz.getTypeName();
	}

	/**
	 * Returns the name as written in source, e.g. "a.A.B", with the simple name for the types of java.lang.
	 */
	public static String getSourceName(Class<?> clazz) {
		String name = clazz.getCanonicalName();
		return ReflectTypes.StandardClasses.getSourceName(name != null ? name : clazz.getTypeName());
	}

	public static String getPackageName(Class<?> clazz) {
		return clazz.getPackageName();
	}

	public static NestedClassType getNestedClassType(Class<?> clazz) {
		if (clazz.isAnonymousClass()) {
			return NestedClassType.ANONYMOUS_CLASS;
		} else if (clazz.isLocalClass()) {
			return NestedClassType.LOCAL_CLASS;
		} else if (clazz.isMemberClass()) {
			return Modifier.isStatic(clazz.getModifiers()) ? NestedClassType.NESTED_CLASS : NestedClassType.INNER_CLASS;
		}
		return NestedClassType.TOP_LEVEL;
	}

	/**
	 * Returns the class with the given Java name, which may also name a primitive type or an array, e.g. "int[]".
	 */
	public static Class<?> getClass(String className) {
		if (ClassTools.isArrayClass(className)) {
			Class<?> c = getClass(ClassTools.getClassBaseName(className));
			for (int i = ClassTools.getArrayDimensions(className).length() / 2; i > 0; i--) {
				c = c.arrayType();
			}
			return c;
		}
		for (Class<?> c : ReflectTypes.PRIMITIVES) {
			if (c.getName().equals(className)) {
				return c;
			}
		}
		try {
			return Class.forName(className, false, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new WrapperException(e);
		}
	}

	// ------------------------------------------------------------------------
	// Create and copy

	/**
	 * Creates an instance through the constructor without parameters, which may have any access level.
	 */
	public static <T> T create(Class<T> clazz) {
		try {
			Constructor<T> c = clazz.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (InvocationTargetException e) {
			throw unwrap(e);
		} catch (ReflectiveOperationException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Creates an instance of the named class through its constructor without parameters.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T create(String className) {
		return (T) create(getClass(className));
	}

	/**
	 * Creates an instance through the first declared constructor which accepts the arguments.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T create(Class<T> clazz, Object... args) {
		for (Constructor<?> c : clazz.getDeclaredConstructors()) {
			if (isApplicable(c.getParameterTypes(), args)) {
				try {
					c.setAccessible(true);
					return (T) c.newInstance(args);
				} catch (InvocationTargetException e) {
					throw unwrap(e);
				} catch (ReflectiveOperationException e) {
					throw new WrapperException(e);
				}
			}
		}
		throw new IllegalArgumentException("No constructor found in " + clazz.getName() + " for the arguments");
	}

	static boolean isApplicable(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (args[i] == null ? types[i].isPrimitive() : !ReflectTypes.toNonPrimitiveClass(types[i]).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a shallow copy: a new instance made through the constructor without parameters, with all fields
	 * copied.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T clone(T obj) {
		T copy = (T) create(obj.getClass());
		copy(obj, copy);
		return copy;
	}

	/**
	 * Copies the values of all instance fields which src and dst share, i.e. of each class of src which dst is
	 * an instance of.
	 */
	public static void copy(Object src, Object dst) {
		for (Class<?> c = src.getClass(); c != null; c = c.getSuperclass()) {
			if (c.isInstance(dst)) {
				copyFields(c, src, dst);
			}
		}
	}

	/**
	 * Assigns the values of all instance fields of src to dst, which must be an instance of the class of src
	 * (e.g. a subclass instance taking over the state of a base class instance).
	 */
	public static void assign(Object src, Object dst) {
		if (!src.getClass().isInstance(dst)) {
			throw new IllegalArgumentException("Cannot assign " + src.getClass().getName() + " to " + dst.getClass().getName());
		}
		copy(src, dst);
	}

	static void copyFields(Class<?> clazz, Object src, Object dst) {
		for (Field f : clazz.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				try {
					f.setAccessible(true);
					f.set(dst, f.get(src));
				} catch (IllegalAccessException e) {
					throw new WrapperException(e);
				}
			}
		}
	}

	// ------------------------------------------------------------------------
	// Members

	/**
	 * Returns the method with the given name and parameter types declared in the class or one of its supertypes,
	 * with any access level, or null.
	 */
	public static Method getAnyMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(name, parameterTypes);
			} catch (NoSuchMethodException e) {
				// try superclass
			}
		}
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			for (Class<?> i : c.getInterfaces()) {
				Method m = getAnyMethod(i, name, parameterTypes);
				if (m != null) {
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the field with the given name declared in the class or one of its supertypes, with any access level,
	 * or null.
	 */
	public static Field getAnyField(Class<?> clazz, String name) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// try superclass
			}
		}
		return null;
	}

	/**
	 * Invokes the method, whatever its access level. An exception thrown by the method is passed on unchecked.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T invokeMethod(Method method, Object obj, Object... args) {
		try {
			method.setAccessible(true);
			return (T) method.invoke(obj, args);
		} catch (InvocationTargetException e) {
			throw unwrap(e);
		} catch (IllegalAccessException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Sets a bean property: through its setter if there is one, else through the field of this name, both with
	 * any access level.
	 */
	public static void setAnyBeanValue(Object bean, String name, Object value) {
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Class<?> c = bean.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(setter) && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())) {
					invokeMethod(m, bean, value);
					return;
				}
			}
		}
		Field f = getAnyField(bean.getClass(), name);
		if (f == null) {
			throw new IllegalArgumentException("No property " + name + " in " + bean.getClass().getName());
		}
		try {
			f.setAccessible(true);
			f.set(bean, value);
		} catch (IllegalAccessException e) {
			throw new WrapperException(e);
		}
	}

	static RuntimeException unwrap(InvocationTargetException e) {
		Throwable t = e.getCause();
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		} else if (t instanceof Error) {
			throw (Error) t;
		}
		return new WrapperException(t);
	}
}
