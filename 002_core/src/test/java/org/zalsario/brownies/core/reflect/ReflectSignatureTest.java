/*
 * Tests conversion between JVM descriptors or generic signatures and Java-like type strings in
 * ReflectSignature. In descriptors primitives are single letters, classes are "L...;" with
 * slashes, and each '[' adds an array dimension. Generic signatures add type parameter lists, type
 * variables "T...;", wildcards '+', '-' and '*', and '^' for thrown types. Parsed method, class
 * and type objects are checked through format, where false gives qualified and true simple names.
 * getJavaSignature erases generics. Malformed input must raise IllegalArgumentException.
 */
package org.zalsario.brownies.core.reflect;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.Set;
import java.util.TreeSet;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.reflect.ReflectSignature.GenericClassType;
import org.zalsario.brownies.core.reflect.ReflectSignature.GenericMethodType;
import org.zalsario.brownies.core.reflect.ReflectSignature.GenericType;
import org.zalsario.brownies.core.reflect.ReflectSignature.IGeneric;

/** Job C24: bytecode descriptors and generic signatures to Java form and back. */
public class ReflectSignatureTest {

	@Test
	public void testSignatures() {
		// Descriptors to Java form and back
		assertEquals(ReflectSignature.getJavaSignatureFromBytecodeSignature("(I[JLjava/lang/String;)V"),
				"(int,long[],java.lang.String)");
		// Each leading '[' becomes a trailing "[]", and the '$' of the nested class is kept.
		assertEquals(ReflectSignature.getJavaSignatureFromBytecodeSignature("[[Ljava/util/Map$Entry;"),
				"java.util.Map$Entry[][]");
		assertEquals(ReflectSignature.getBytecodeSignatureFromJavaSignature("java.util.Map$Entry[][]"),
				"[[Ljava/util/Map$Entry;");
		// Single primitive names map to single letters, double to D.
		assertEquals(ReflectSignature.getBytecodeSignatureFromJavaSignature("double"), "D");

		// Generic method signature to Java form
		GenericMethodType gmt = ReflectSignature.getGenericMethodTypeFromBytecodeSignature(
				"<T:Ljava/lang/Object;>(Ljava/util/List<TT;>;[I)TT;^Ljava/io/IOException;");
		// format writes the parameters, the return type, the thrown types, then the type parameter
		// declarations in angle brackets at the end.
		assertEquals(gmt.format(false), "(java.util.List<T>, int[]) T java.io.IOException<T extends java.lang.Object>");
		// Erasure turns List<T> into plain List, and the return type is not part of the Java
		// signature.
		assertEquals(ReflectSignature.getJavaSignature(gmt), "(java.util.List,int[])");

		// Generic class signature: type parameters, superclass and interfaces
		GenericClassType gct = ReflectSignature.getGenericClassTypeFromBytecodeSignature("La/B;",
				"<K:Ljava/lang/Object;>Ljava/lang/Object;Ljava/lang/Comparable<La/B<TK;>;>;");
		// The class name comes from the first argument, while the second holds type parameters,
		// then the superclass, then the interfaces.
		assertEquals(gct.getClassName(), "a.B");
		assertEquals(gct.getDeclaredTypeParameters(), java.util.List.of("K"));
		assertEquals(gct.getSuperclass().format(false), "java.lang.Object");
		// The interface is looked up by its raw name, and its type argument refers back to a.B<K>.
		assertEquals(gct.getInterfaceByType("java.lang.Comparable").format(false), "java.lang.Comparable<a.B<K>>");
	}

	/** Wildcards, several bounds and nested generic types keep their meaning in Java form. */
	@Test
	public void testGenericTypes() {
		// '+' reads as "? extends", '-' as "? super" and '*' as a bare "?".
		assertEquals(format("Ljava/util/List<+Ljava/lang/Number;>;"), "java.util.List<? extends java.lang.Number>");
		assertEquals(format("Ljava/util/Map<-Ljava/lang/Integer;*>;"), "java.util.Map<? super java.lang.Integer,?>");
		assertEquals(format("Ljava/util/List<-TT;>;"), "java.util.List<? super T>");
		// The two '[' belong to the List and the "[I" inside is its type argument, so the result
		// is an array of List<int[]>.
		assertEquals(format("[[Ljava/util/List<[I>;"), "java.util.List<int[]>[][]");
		// An array type and its element type are not equal.
		assertFalse(ReflectSignature.getGenericTypeFromBytecodeSignature("[I").equals(ReflectSignature.getGenericTypeFromBytecodeSignature("I")));

		// '.' separates an inner class with its own type arguments from its generic outer class.
		GenericType gt = ReflectSignature.getGenericTypeFromBytecodeSignature("La/Outer<Ljava/lang/String;>.Inner<TT;>;");
		assertEquals(gt.format(true), "Outer<String>.Inner<T>");
		// The class name joins outer and inner with '$', like a binary class name.
		assertEquals(gt.getClassName(), "a.Outer$Inner");
		assertFalse(gt.isTopLevelType());
		assertTrue(gt.isGeneric());
		// A lone type variable erases to Object, and an array of one to Object[].
		assertEquals(ReflectSignature.getJavaSignature(ReflectSignature.getGenericTypeFromBytecodeSignature("TT;")),
				"java.lang.Object");
		assertEquals(ReflectSignature.getJavaSignature(ReflectSignature.getGenericTypeFromBytecodeSignature("[TK;")),
				"java.lang.Object[]");

		// A type parameter with class and interface bound is listed once, with both bounds
		GenericMethodType gmt = ReflectSignature.getGenericMethodTypeFromBytecodeSignature(
				"<T:Ljava/lang/Number;:Ljava/lang/Comparable<TT;>;U::Ljava/lang/Runnable;>(TU;)V");
		// The count is of type parameters, T and U, not of bounds. "::" before Runnable means U
		// has no class bound, only an interface bound.
		assertEquals(gmt.getGenericTypes().size(), 2);
		assertEquals(gmt.format(true), "(U) void<T extends Number & Comparable<T>,U extends Runnable>");
	}

	@Test
	public void testRefClasses() {
		IGeneric g = ReflectSignature.getGenericMethodTypeFromBytecodeSignature(
				"<T:Ljava/lang/Number;>(Ljava/util/Map<Ljava/lang/String;[Ljava/lang/Integer;>;I)TT;");
		// Every class named anywhere is collected, including bounds, type arguments, arrays and
		// primitives, while the type variable T adds nothing.
		assertEquals(new TreeSet<>(g.getRefClasses()),
				Set.of("java.lang.Number", "java.util.Map", "java.lang.String", "java.lang.Integer[]", "int"));
		// Checks both the raw class and its type argument.
		assertTrue(ReflectSignature.isGenericClassType(
				ReflectSignature.getGenericTypeFromBytecodeSignature("Ljava/util/List<Ljava/lang/String;>;"),
				"java.util.List", "java.lang.String"));
	}

	/** Names as found in the constant pool and in method descriptors. */
	@Test
	public void testClassNames() {
		// This form has slashes and no "L...;", as in a class reference.
		assertEquals(ReflectSignature.getJavaSignatureFromDescriptor("java/util/Map$Entry"), "java.util.Map$Entry");
		assertEquals(ReflectSignature.getJavaSignatureFromDescriptor("[[I"), "int[][]");
		assertEquals(ReflectSignature.getBytecodeSignatureFromDescriptor("java.lang.String"), "Ljava/lang/String;");
		// An array name in dotted form only has its dots swapped for slashes.
		assertEquals(ReflectSignature.getBytecodeSignatureFromDescriptor("[Ljava.lang.String;"), "[Ljava/lang/String;");
		assertEquals(ReflectSignature.getClassNameFromBytecodeSignature("[Ljava/lang/Object;"), "java.lang.Object[]");
		assertEquals(ReflectSignature.getClassNameFromClassInfo("a.B"), "a.B");
		// An array entry keeps descriptor form, so "[Z" becomes boolean[].
		assertEquals(ReflectSignature.getClassNameFromClassInfo("[Z"), "boolean[]");
		// The return type comes first in the list, followed by the parameters.
		assertEquals(ReflectSignature.getClassNamesFromMethodBytecodeSignature("(I[Ljava/lang/String;)J"),
				java.util.List.of("long", "int", "java.lang.String[]"));
		assertEquals(ReflectSignature.getSimpleMethodTypeFromBytecodeSignature("(I[Ljava/lang/String;)V").getReturnType()
				.getClassName(), "void");
		// Four parameters: I, [[J, the String and D.
		assertEquals(ReflectSignature.getBytecodeSignatureNumParameters("(I[[JLjava/lang/String;D)V"), 4);
		assertEquals(ReflectSignature.getJavaSignatureArrayComponentType("int[][]"), "int[]");
		// long takes two slots, but an array of long is a reference and takes one.
		assertEquals(ReflectSignature.getNumSlots("J"), 2);
		assertEquals(ReflectSignature.getNumSlots("[J"), 1);
	}

	@Test
	public void testMalformed() {
		// Missing ';' after class name (an assertion when assertions are enabled), trailing characters, unknown
		// primitive letter
		expectThrows(Throwable.class, () -> ReflectSignature.getGenericTypeFromBytecodeSignature("Ljava/lang/String"));
		expectThrows(IllegalArgumentException.class,
				() -> ReflectSignature.getGenericTypeFromBytecodeSignature("Ljava/lang/String;I"));
		expectThrows(IllegalArgumentException.class, () -> ReflectSignature.getJavaSignatureFromBytecodeSignature("Q"));
		expectThrows(IllegalArgumentException.class,
				() -> ReflectSignature.getJavaSignatureFromBytecodeSignature("Ljava/lang/String;I"));
		expectThrows(IllegalArgumentException.class,
				() -> ReflectSignature.getGenericMethodTypeFromBytecodeSignature("(I)VI"));
		expectThrows(IllegalArgumentException.class,
				() -> ReflectSignature.getBytecodeSignatureNumParameters("(ILjava/lang/String"));
		// A descriptor without parentheses is rejected.
		expectThrows(IllegalArgumentException.class, () -> ReflectSignature.getBytecodeSignatureNumParameters("IV"));
	}

	static String format(String sig) {
		// Formats with qualified class names.
		return ReflectSignature.getGenericTypeFromBytecodeSignature(sig).format(false);
	}
}
