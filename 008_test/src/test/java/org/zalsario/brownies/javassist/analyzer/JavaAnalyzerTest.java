/*
 * Reads classes from bytecode with JavaAnalyzer.analyzeClass and checks what lands in the
 * ApplicationDef: the superclass chain, methods with parameters, method and field accesses with
 * their reverse client links, fields with generic types, exception and return types, bridge
 * methods, and annotations with defaults, class values, nesting and repetition. The last check
 * sets the class path directly and shows the superclass left unread when the system class loader
 * is not used.
 */
package org.zalsario.brownies.javassist.analyzer;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.objects.IArray;
import org.zalsario.brownies.test.java.MyChildClass;
import org.zalsario.brownies.test.java.MyClassAnnotated;
import org.zalsario.brownies.test.java.MyClassReferences;

/** Job J1: load classes from bytecode into the application model. */
public class JavaAnalyzerTest extends AnalyzerTestBase {

	@Test
	public void testAnalyzeClass() throws Exception {
		JavaAnalyzer ja = new JavaAnalyzer();
		// The returned ClassDef is the instance registered in the analyzer's application under its
		// full name, so later lookups by name give the same object.
		ClassDef cd = ja.analyzeClass(MyChildClass.class);
		assertSame(cd.getApplication(), ja.getApplication());
		assertSame(ja.getApplication().getClassDef(PKG + "MyChildClass"), cd);

		// Super types are loaded as the JVM does
		ClassDef sc = cd.getSuperclass();
		// The superclass from the application is read from bytecode, while its own superclass
		// Object is only checked by name.
		assertEquals(sc.getName(), PKG + "MyClass");
		assertTrue(sc.isBytecodeDefined());
		assertEquals(sc.getSuperclass().getName(), "java.lang.Object");
		assertTrue(cd.getInterfaces().isEmpty());

		// Methods and parameters
		assertEquals(names(cd.getDeclaredMethods(), MethodDef::getTypedName), "<clinit>(), <init>(), <init>(boolean), f()");
		ParameterDef pd = cd.getMethodByTypedName("<init>(boolean)").getParameters().getSingle();
		assertEquals(pd.getName() + " " + pd.getParamType().getName(), "b boolean");

		// Method calls and field accesses
		MethodDef f = cd.getMethodByTypedName("f()");
		// f() calls println() on System.out, giving exactly one method access and one field access
		// of mode READ.
		assertEquals(names(f.getAccessedMethods(), MethodDef::getQualifiedName), "java.io.PrintStream.println()");
		AccessField af = f.getAccessFields().iterator().next();
		assertEquals(af.getAccessedField().getQualifiedName() + " " + af.getAccessMode(), "java.lang.System.out READ");
		// getByKey2 looks the access up by the accessed method, MyClass.<init>(); the reverse link
		// is then checked on that constructor's client methods.
		AccessMethod am = cd.getMethodByTypedName("<init>()").getAccessMethods().getByKey2(sc.getMethodByTypedName("<init>()"));
		assertTrue(am.isAccessSuper());
		assertTrue(sc.getMethodByTypedName("<init>()").getClientMethods().contains(am.getAccessingMethod()));

		// Fields, exception types and generics
		ClassDef rd = ja.analyzeClass(MyClassReferences.class);
		assertEquals(names(rd.getDeclaredFields(), fd -> fd.getName() + ":" + fd.getFieldType().getName()),
				"list:java.util.List, obj:java.lang.Byte, primitive:int, unused:java.lang.Short, val:java.lang.Integer");
		assertEquals(rd.getField("list").getGenericType().toString(), "List<Long>");
		assertEquals(rd.getGenericType().getDeclaredTypeParameters().toString(), "[T]");
		assertEquals(names(rd.getInterfaces(), ClassDef::getName), "java.util.Collection");
		MethodDef md = rd.getMethodByName("method");
		assertEquals(names(md.getExceptionTypes(), ClassDef::getName), "java.lang.Exception");
		assertEquals(md.getReturnType().getName(), "java.math.BigInteger");

		// A bridge method for a covariant return type leaves the declared method as it is
		MethodDef gp = ja.analyzeClass(Book.class).getMethodByTypedName("getPrice()");
		// Book.getPrice narrows Number to Double, so the class also holds a bridge getPrice
		// returning Number; the lookup by typed name is expected to give the declared,
		// non-synthetic method, whose only call is Double.valueOf(double), boxing the literal 1.5.
		assertEquals(gp.getReturnType().getName() + " " + gp.getModifierSet().isSynthetic() + " " + gp.getAccessedMethods(),
				"java.lang.Double false [java.lang.Double.valueOf(double)]");

		// The class path set by the caller: without the system class loader the super class is not found
		JavaAnalyzer ja2 = new JavaAnalyzer();
		ja2.setClassPath(classDir(MyChildClass.class).toString(), false, false);
		assertFalse(ja2.getApplication().getApplicationLoader().analyzeClass(PKG + "MyChildClass").getSuperclass().isBytecodeDefined());
	}

	static class Item {
		Number getPrice() {
			return 0;
		}
	}

	/**
	 * Overrides with the narrower return type Double to produce the bridge method checked in
	 * testAnalyzeAnnotations' neighbour test.
	 */
	static class Book extends Item {
		@Override
		Double getPrice() {
			return 1.5;
		}
	}

	@Test
	public void testAnalyzeAnnotations() {
		JavaAnalyzer ja = new JavaAnalyzer();
		ClassDef cd = ja.analyzeClass(MyClassAnnotated.class);

		// Given values, defaults of the annotation type, class values and nested annotations
		AnnotationDef ad = cd.getAnnotationsDef().getAnnotationByType(PKG + "MyAnnotation");
		assertEquals(ad.getParametersTyped().getByKey1("strVal").getValue(), "abc");
		// intVal is not written on the class, so its value 0 comes from the annotation type's
		// default.
		assertEquals(ad.getParametersTyped().getByKey1("intVal").getValue(), 0);
		// Class values resolve to the same ClassDef instance the application holds for that name.
		assertSame(ad.getParametersTyped().getByKey1("classVal").getValue(), ja.getApplication().getClassDef("java.math.BigInteger"));
		// annotVals is an array value; its element at index 1 is a nested annotation, which shares
		// the AnnotationsDef of the class it sits on.
		IArray<?> nested = (IArray<?>) ad.getParametersTyped().getByKey1("annotVals").getValue();
		AnnotationDef nad = (AnnotationDef) nested.get(1);
		assertEquals(nad.getAnnotationType().getName(), PKG + "MyNestedAnnotation");
		assertEquals(nad.getParametersTyped().getByKey1("strValNA").getValue(), "abc");
		assertSame(nad.getAnnotationsDef(), cd.getAnnotationsDef());
		assertTrue(cd.getAnnotationsDef().getReferencedClasses().contains(ja.getApplication().getClassDef("java.math.BigInteger")));

		// Repeated annotations are held by their container
		AnnotationDef rad = cd.getAnnotationsDef().getAnnotationByType(PKG + "MyRepeatableAnnotationContainer");
		assertEquals(((IArray<?>) rad.getParametersTyped().getByKey1("value").getValue()).size(), 2);

		// Annotations of fields, methods and parameters
		assertEquals(cd.getField("field3").getAnnotationsDef().getAnnotationByType(PKG + "MyAnnotation")
				.getParametersTyped().getByKey1("strVal").getValue(), "field3");
		MethodDef md = cd.getMethodByName("method1");
		assertTrue(md.getAnnotationsDef().getAnnotationByType(PKG + "MyNestedAnnotation") != null);
		ParameterDef pd = md.getParameters().get(1);
		assertEquals(pd.getAnnotationsDef().getAnnotationByType(PKG + "MyAnnotation").getParametersTyped().getByKey1("intVal").getValue(), 3);
		assertNull(cd.getField("field0").getAnnotationsDef().getAnnotationByType(PKG + "MyAnnotation"));
		assertFalse(cd.getField("field0").getAnnotationsDef().getAnnotations().isEmpty());
	}
}
