package org.zalsario.brownies.core.reflect;

import java.util.Arrays;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;

/**
 * Helpers working on class names given as strings, e.g. "a.b.Outer$Inner" or "int[][]".
 * Nested classes are separated by '$', packages by '.'.
 */
public class ClassTools {

	static final String[] PRIMITIVE_NAMES = { "byte", "short", "int", "long", "char", "float", "double", "boolean",
			"void" };

	// ------------------------------------------------------------------------
	// Local and parent names

	/**
	 * Returns the part after the last '.', e.g. "C" for "a.b.C", or the whole name.
	 */
	public static String getLocalNameByDot(String name) {
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Returns the part after the last '$', e.g. "B" for "a.A$B", or the whole name.
	 */
	public static String getLocalNameByDollar(String name) {
		return name.substring(name.lastIndexOf('$') + 1);
	}

	/**
	 * Returns the part after the last '.' or '$', e.g. "B" for "a.A$B", or the whole name.
	 */
	public static String getLocalNameByDotOrDollar(String name) {
		return name.substring(lastIndexOfDotOrDollar(name) + 1);
	}

	/**
	 * Returns the part before the last '.', e.g. "a.b" for "a.b.C", or null if there is no '.'.
	 */
	public static String getParentNameByDot(String name) {
		int pos = name.lastIndexOf('.');
		return pos == -1 ? null : name.substring(0, pos);
	}

	/**
	 * Returns the part before the last '$', e.g. "a.A" for "a.A$B", or null if there is no '$'.
	 */
	public static String getParentNameByDollar(String name) {
		int pos = name.lastIndexOf('$');
		return pos == -1 ? null : name.substring(0, pos);
	}

	/**
	 * Returns the part before the last '.' or '$', or null if there is none.
	 */
	public static String getParentNameByDotOrDollar(String name) {
		int pos = lastIndexOfDotOrDollar(name);
		return pos == -1 ? null : name.substring(0, pos);
	}

	/**
	 * Returns the part before the first '.' or '$', e.g. "Map" for "Map.Entry", or the whole name.
	 */
	public static String getFirstNameByDotOrDollar(String name) {
		int pos = indexOfDotOrDollar(name);
		return pos == -1 ? name : name.substring(0, pos);
	}

	/**
	 * Returns the part after the first '.' or '$', e.g. "Entry" for "Map.Entry", or null if there is none.
	 */
	public static String getAfterFirstNameByDotOrDollar(String name) {
		int pos = indexOfDotOrDollar(name);
		return pos == -1 ? null : name.substring(pos + 1);
	}

	/**
	 * Joins a parent name and a local name with '.'. An empty or null parent gives the local name.
	 */
	public static String getFullNameByDot(String parent, String name) {
		return (parent == null || parent.isEmpty()) ? name : parent + "." + name;
	}

	/**
	 * Joins an outer class name and a nested name with '$', e.g. "a.Map" and "Entry.Sub" give "a.Map$Entry$Sub".
	 */
	public static String getFullNameByDollar(String parent, String name) {
		return parent + "$" + name.replace('.', '$');
	}

	/**
	 * Returns the simple name of a class name, i.e. the part after the last '.' or '$' ("1" for an anonymous class).
	 */
	public static String getClassSimpleName(String className) {
		return getLocalNameByDotOrDollar(className);
	}

	/**
	 * Returns the simple name of the class, built from its name (so anonymous classes give their number).
	 */
	public static String getSimpleName(Class<?> clazz) {
		return getClassSimpleName(clazz.getTypeName());
	}

	/**
	 * Returns the package of a class name, e.g. "a.b" for "a.b.C$D", or "" for the default package.
	 */
	public static String getParentPackage(String className) {
		String pkg = getParentNameByDot(className);
		return pkg == null ? "" : pkg;
	}

	/**
	 * Returns the names of all packages enclosing the class, outermost first, e.g. "a" and "a.b" for "a.b.C".
	 */
	public static IList<String> getPackageNames(String className) {
		return getPrefixes(getParentPackage(className), '.');
	}

	/**
	 * Returns the names of all classes enclosing the class, outermost first, e.g. "a.A" and "a.A$B" for "a.A$B$C".
	 */
	public static IList<String> getParentNames(String className) {
		String parent = getParentNameByDollar(className);
		return parent == null ? GapList.create() : getPrefixes(parent, '$');
	}

	static IList<String> getPrefixes(String name, char sep) {
		IList<String> names = GapList.create();
		if (!name.isEmpty()) {
			int pos = -1;
			while ((pos = name.indexOf(sep, pos + 1)) != -1) {
				names.add(name.substring(0, pos));
			}
			names.add(name);
		}
		return names;
	}

	/**
	 * Returns the longest common package of two packages, e.g. "a" for "a.b" and "a.c", or null if there is none.
	 */
	public static String getCommonBasePackageForPackages(String pkg1, String pkg2) {
		String[] p1 = pkg1.split("\\.");
		String[] p2 = pkg2.split("\\.");
		int n = 0;
		while (n < p1.length && n < p2.length && p1[n].equals(p2[n])) {
			n++;
		}
		if (n == 0 || p1[0].isEmpty()) {
			return null;
		}
		return String.join(".", Arrays.copyOf(p1, n));
	}

	// ------------------------------------------------------------------------
	// Class files

	/**
	 * Returns the path of a class name, e.g. "a/b/C" for "a.b.C".
	 */
	public static String getPathFromClass(String className) {
		return className.replace('.', '/');
	}

	/**
	 * Returns the relative class file of a class name, e.g. "a/b/C$D.class" for "a.b.C$D".
	 */
	public static String getClassFileFromClass(String className) {
		return getPathFromClass(className) + ".class";
	}

	// ------------------------------------------------------------------------
	// Arrays and primitives

	/**
	 * Returns the array suffix for the number of dimensions, e.g. "[][]" for 2.
	 */
	public static String getArrayDimensions(int dims) {
		return "[]".repeat(dims);
	}

	/**
	 * Returns the trailing array suffix of a type name, e.g. "[][]" for "int[][]", or "".
	 */
	public static String getArrayDimensions(String name) {
		return name.substring(getArrayStart(name));
	}

	static int getArrayStart(String name) {
		int end = name.length();
		while (end >= 2 && name.startsWith("[]", end - 2)) {
			end -= 2;
		}
		return end;
	}

	/**
	 * Returns a class name without array suffix, e.g. "java.lang.String" for "java.lang.String[]".
	 */
	public static String getClassBaseName(String className) {
		return className.substring(0, getArrayStart(className));
	}

	/**
	 * Returns a type name without array suffix and type arguments, e.g. "List" for "List&lt;T&gt;[]".
	 */
	public static String getBaseName(String typeName) {
		String name = getClassBaseName(typeName);
		int pos = name.indexOf('<');
		return pos == -1 ? name : name.substring(0, pos);
	}

	public static boolean isArrayClass(String className) {
		return className.endsWith("[]");
	}

	/**
	 * @return true for the names of the primitive types including "void"
	 */
	public static boolean isPrimitiveClass(String className) {
		for (String n : PRIMITIVE_NAMES) {
			if (n.equals(className)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the class type as far as the name tells: primitive, array or class.
	 */
	public static ClassType getClassType(String className) {
		if (isPrimitiveClass(className)) {
			return ClassType.PRIMITVE;
		} else if (isArrayClass(className)) {
			return ClassType.ARRAY;
		}
		return ClassType.CLASS;
	}

	// ------------------------------------------------------------------------
	// Nested classes

	/**
	 * @return true if the part after the last '$' is a number, as in "a.A$1"
	 */
	public static boolean isAnonymousClass(String className) {
		String local = getLocalNameByDollar(className);
		return className.indexOf('$') != -1 && !local.isEmpty() && local.chars().allMatch(Character::isDigit);
	}

	/**
	 * Returns the nested class type as far as the binary name tells: a member class is reported as
	 * {@link NestedClassType#NESTED_CLASS}, as the name does not tell whether it is static.
	 */
	public static NestedClassType getNestedClassType(String className) {
		if (getLocalNameByDot(className).indexOf('$') == -1) {
			return NestedClassType.TOP_LEVEL;
		} else if (isAnonymousClass(className)) {
			return NestedClassType.ANONYMOUS_CLASS;
		} else if (Character.isDigit(getLocalNameByDollar(className).charAt(0))) {
			return NestedClassType.LOCAL_CLASS;
		}
		return NestedClassType.NESTED_CLASS;
	}

	/**
	 * @return true if the class is declared in the package, e.g. "a.b.C$D" in "a.b"
	 */
	public static boolean isClassDeclaredInPackage(String className, String pkg) {
		return getParentPackage(className).equals(pkg);
	}

	/**
	 * @return true if the class is declared in the package or one of its sub packages
	 */
	public static boolean isClassDeclaredInPackageTree(String className, String pkg) {
		String p = getParentPackage(className);
		return pkg.isEmpty() || p.equals(pkg) || p.startsWith(pkg + ".");
	}

	/**
	 * @return true if the class is directly nested in the other class, e.g. "a.A$B" in "a.A"
	 */
	public static boolean isClassDeclaredInClass(String className, String outerName) {
		return outerName.equals(getParentNameByDollar(className));
	}

	/**
	 * @return true if the class is nested at any depth in the other class
	 */
	public static boolean isClassDeclaredInClassTree(String className, String outerName) {
		return className.startsWith(outerName + "$");
	}

	// ------------------------------------------------------------------------

	static int lastIndexOfDotOrDollar(String name) {
		return Math.max(name.lastIndexOf('.'), name.lastIndexOf('$'));
	}

	static int indexOfDotOrDollar(String name) {
		int p1 = name.indexOf('.');
		int p2 = name.indexOf('$');
		return (p1 == -1 || (p2 != -1 && p2 < p1)) ? p2 : p1;
	}
}
