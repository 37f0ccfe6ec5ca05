package org.zalsario.brownies.core.print;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.zalsario.brownies.core.ObjectTools;

/**
 * Prints objects as text. Objects whose class does not override toString are printed with their
 * fields as "SimpleName[field=value, ...]"; collections and maps show their printed elements.
 */
public class PrintTools {

	static final PrintConfiguration DEFAULT = new PrintConfiguration();

	/** Objects whose fields are being printed by the current thread, to stop cycles */
	static final ThreadLocal<Set<Object>> PRINTING = ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

	/**
	 * Returns the string of the object: "null" for null, the content for arrays, else toString.
	 */
	public static String toString(Object obj) {
		return ObjectTools.toString(obj);
	}

	/**
	 * Returns the string of the object, or nullText for null.
	 */
	public static String toString(Object obj, String nullText) {
		return (obj != null) ? toString(obj) : nullText;
	}

	/**
	 * Prints the object: by its own toString if its class has one, else with its fields.
	 */
	public static String print(Object obj) {
		return print(obj, DEFAULT);
	}

	/**
	 * Prints the object with its fields, also if its class has an own toString. Use it to
	 * implement toString.
	 */
	public static String printToString(Object obj) {
		return (obj != null) ? printFields(obj, DEFAULT) : "null";
	}

	/**
	 * Prints the object like {@link #print(Object)}, using the print functions of the
	 * configuration for the object and its elements, but with its fields also if its class has
	 * an own toString, so it can implement toString.
	 */
	public static String printToString(Object obj, PrintConfiguration cfg) {
		String str = cfg.usePrintFunction.apply(obj);
		if (str != null) {
			return str;
		} else if (obj == null || obj.getClass().isArray() || obj instanceof Collection || obj instanceof Map) {
			return print(obj, cfg);
		}
		return printFields(obj, cfg);
	}

	static String print(Object obj, PrintConfiguration cfg) {
		String str = cfg.usePrintFunction.apply(obj);
		if (str != null) {
			return str;
		} else if (obj instanceof Collection) {
			StringJoiner buf = new StringJoiner(", ", "[", "]");
			for (Object elem : (Collection<?>) obj) {
				buf.add(print(elem, cfg));
			}
			return buf.toString();
		} else if (obj instanceof Map) {
			StringJoiner buf = new StringJoiner(", ", "{", "}");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
				buf.add(print(entry.getKey(), cfg) + "=" + print(entry.getValue(), cfg));
			}
			return buf.toString();
		} else if (obj == null || obj.getClass().isArray() || hasOwnToString(obj.getClass())) {
			return toString(obj);
		}
		return printFields(obj, cfg);
	}

	static boolean hasOwnToString(Class<?> clazz) {
		try {
			return clazz.getMethod("toString").getDeclaringClass() != Object.class;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	static String printFields(Object obj, PrintConfiguration cfg) {
		Set<Object> printing = PRINTING.get();
		if (!printing.add(obj)) {
			// Already being printed further up: print a reference only
			return obj.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(obj));
		}
		try {
			StringJoiner buf = new StringJoiner(", ", obj.getClass().getSimpleName() + "[", "]");
			for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || !field.trySetAccessible()) {
						continue;
					}
					buf.add(field.getName() + "=" + print(field.get(obj), cfg));
				}
			}
			return buf.toString();
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} finally {
			printing.remove(obj);
		}
	}

}
