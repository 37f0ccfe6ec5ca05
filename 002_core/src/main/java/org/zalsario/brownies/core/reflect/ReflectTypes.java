package org.zalsario.brownies.core.reflect;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zalsario.brownies.core.exceptions.WrapperException;

/**
 * Knowledge about standard Java types: primitives, their wrappers and the types of java.lang.
 */
public class ReflectTypes {

	static final Class<?>[] PRIMITIVES = { byte.class, short.class, int.class, long.class, char.class, float.class,
			double.class, boolean.class, void.class };
	static final Class<?>[] WRAPPERS = { Byte.class, Short.class, Integer.class, Long.class, Character.class,
			Float.class, Double.class, Boolean.class, Void.class };

	static Set<String> javaLangTypes;

	/**
	 * Standard classes are the primitive types and the types of java.lang, which source code can use by their
	 * simple name.
	 */
	public static class StandardClasses {

		/**
		 * Returns the name as written in source, e.g. "String[]" for "java.lang.String[]". For any other class
		 * the given instance itself is returned.
		 */
		public static String getSourceName(String name) {
			String base = ClassTools.getClassBaseName(name);
			if (getJavaLangTypes().contains(base)) {
				return ClassTools.getLocalNameByDot(base) + ClassTools.getArrayDimensions(name);
			}
			return name;
		}
	}

	/**
	 * @return true if a static final field of this class can be a compile-time constant (primitive or String)
	 */
	public static boolean isConstantClass(String className) {
		return (ClassTools.isPrimitiveClass(className) && !"void".equals(className))
				|| String.class.getName().equals(className);
	}

	/**
	 * @return true for the names of the primitive types including "void"
	 */
	public static boolean isPrimitiveClass(String className) {
		return ClassTools.isPrimitiveClass(className);
	}

	/**
	 * Returns the fully qualified names of the public top level types of java.lang, e.g. "java.lang.String".
	 */
	public static synchronized Set<String> getJavaLangTypes() {
		if (javaLangTypes == null) {
			Path dir = FileSystems.getFileSystem(URI.create("jrt:/")).getPath("/modules/java.base/java/lang");
			try (Stream<Path> files = Files.list(dir)) {
				javaLangTypes = files.map(f -> f.getFileName().toString())
						.filter(n -> n.endsWith(".class") && n.indexOf('$') == -1 && n.indexOf('-') == -1)
						.map(n -> "java.lang." + n.substring(0, n.length() - 6))
						.filter(ReflectTypes::isPublicClass)
						.collect(Collectors.toUnmodifiableSet());
			} catch (IOException e) {
				throw new WrapperException(e);
			}
		}
		return javaLangTypes;
	}

	static boolean isPublicClass(String className) {
		try {
			return Modifier.isPublic(Class.forName(className, false, null).getModifiers());
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns the primitive class of a wrapper class, e.g. int.class for Integer.class, or the class itself.
	 */
	public static Class<?> toPrimitiveClass(Class<?> clazz) {
		for (int i = 0; i < WRAPPERS.length; i++) {
			if (WRAPPERS[i] == clazz) {
				return PRIMITIVES[i];
			}
		}
		return clazz;
	}

	/**
	 * Returns the wrapper class of a primitive class, e.g. Integer.class for int.class, or the class itself.
	 */
	public static Class<?> toNonPrimitiveClass(Class<?> clazz) {
		for (int i = 0; i < PRIMITIVES.length; i++) {
			if (PRIMITIVES[i] == clazz) {
				return WRAPPERS[i];
			}
		}
		return clazz;
	}

	/**
	 * Returns the default value of a field of this class: zero or false for primitives, null otherwise.
	 */
	public static Object getDefaultValue(Class<?> clazz) {
		if (clazz.isPrimitive() && clazz != void.class) {
			return Array.get(Array.newInstance(clazz, 1), 0);
		}
		return null;
	}
}
