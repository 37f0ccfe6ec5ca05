/*
 * Checks look-ups on the application model built by the analyzer. testLookups loads chosen sample
 * classes from a temporary class folder and queries classes, members, packages, modules and the
 * class hierarchy graph by name. testResources checks resource modules whose resources share a
 * relative path, testRelease checks that client-method sets fill only after release(), and
 * testMissingClass checks, for each MissingMode, how a super class absent from the class path
 * answers queries.
 */
package org.zalsario.brownies.javassist.analyzer;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.nio.file.Path;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.graph.Graph;
import org.zalsario.brownies.test.java.MyAbstractRootClass;
import org.zalsario.brownies.test.java.MyChildClass;
import org.zalsario.brownies.test.java.MyClass;
import org.zalsario.brownies.test.java.MyClassInterfaces;
import org.zalsario.brownies.test.java.MyClassReferences;
import org.zalsario.brownies.test.java.MyInterface;

/** Job J3: look-ups on the application model, and classes which are not there. */
public class ApplicationQueryTest extends AnalyzerTestBase {

	@Test
	public void testLookups() throws Exception {
		// The folder holds MyClassInterfaces' nested classes and MyClass$MyNestedClass, but not
		// MyClassInterfaces itself.
		Path dir = classDir(MyChildClass.class, MyClass.class, MyClass.MyNestedClass.class, MyAbstractRootClass.class,
				MyInterface.class, MyClassReferences.class, MyClassInterfaces.C1.class, MyClassInterfaces.A1.class,
				MyClassInterfaces.I1.class);
		JavaAnalyzer ja = analyzer(dir);
		ApplicationLoader al = ja.applicationLoader;
		// Five classes are analyzed directly; the others in the folder are reached through their
		// references.
		for (String cn : new String[] { "MyChildClass", "MyAbstractRootClass", "MyClassReferences", "MyClass$MyNestedClass", "MyClassInterfaces$C1" }) {
			al.analyzeClass(PKG + cn);
		}
		ApplicationDef app = ja.app;

		// Classes, methods and fields by name
		ClassDef cd = app.getClassDef(PKG + "MyChildClass");
		// Methods are found by class and simple name, or by typed name with parameter types.
		assertSame(app.getMethodByName(PKG + "MyChildClass.f"), cd.getMethodByTypedName("f()"));
		assertSame(app.getMethodByTypedName(PKG + "MyChildClass.<init>(boolean)"), cd.getMethodByTypedName("<init>(boolean)"));
		assertSame(app.getMethodByTypedName(PKG + "MyClassReferences.method(java.math.BigDecimal)"),
				app.getClassDef(PKG + "MyClassReferences").getMethodByName("method"));
		assertEquals(app.getFieldDef(PKG + "MyClassReferences.list").getFieldType().getName(), "java.util.List");
		// Unknown methods and classes give null.
		assertNull(app.getMethodByName(PKG + "MyChildClass.g"));
		assertNull(app.getClassDef(PKG + "MyUnknown"));
		assertTrue(app.getMethods().contains(cd.getMethodByTypedName("f()")));
		assertTrue(app.getFields().contains(app.getFieldDef(PKG + "MyClassReferences.val")));

		// Declared classes by package, class and module; referenced classes are not declared
		String pkg = PKG.substring(0, PKG.length() - 1);
		// Nine classes are declared in the package; BigDecimal is only referenced, so it is not
		// declared.
		assertEquals(names(app.getClassesDeclaredInPackage(pkg), ClassDef::getSimpleName),
				"A1, C1, I1, MyAbstractRootClass, MyChildClass, MyClass, MyClassReferences, MyInterface, MyNestedClass");
		assertEquals(names(app.getClassesDeclaredInClass(PKG + "MyClass"), ClassDef::getName), PKG + "MyClass$MyNestedClass");
		// The class tree of MyClassInterfaces gives its three nested classes.
		assertEquals(names(app.getClassesDeclaredInClassTree(app.getClassDef(PKG + "MyClassInterfaces")), ClassDef::getName),
				PKG + "MyClassInterfaces$A1, " + PKG + "MyClassInterfaces$C1, " + PKG + "MyClassInterfaces$I1");
		assertFalse(app.getClassDef("java.math.BigDecimal").isDeclared());
		PackageDef pd = app.getPackageDef(pkg);
		assertSame(cd.getDeclaringPackage(), pd);
		assertEquals(app.getClassesDeclaredInPackage(pd).size(), 9);
		// The classes come from a class folder, so their package lies in the module named by the
		// empty string.
		assertEquals(names(app.getPackagesDeclaredInModule(""), PackageDef::getName), pkg);
		// Packages form a tree whose parent is the enclosing package.
		assertSame(pd.getParent(), app.getPackageDef("org.zalsario.brownies.test"));

		// Class hierarchy: super classes and interfaces
		Graph<ClassDef> g = app.getClassHierarchy();
		// Edges lead from a class to its super class or interface.
		assertTrue(g.getEdge(cd, app.getClassDef(PKG + "MyClass")) != null);
		assertTrue(g.getEdge(app.getClassDef(PKG + "MyAbstractRootClass"), app.getClassDef(PKG + "MyInterface")) != null);
		// A default analyzer can also load Object, which the folder-limited one cannot.
		assertEquals(names(new JavaAnalyzer().analyzeClass(MyClassInterfaces.C1.class).getAllTypes(), ClassDef::getSimpleName),
				"A1, C1, I1, Object");
	}

	/** Resources of several modules may share a relative path; the full path tells them apart. */
	@Test
	public void testResources() {
		JavaAnalyzer ja = new JavaAnalyzer();
		ApplicationLoader al = ja.applicationLoader;
		ResourceModuleDef m1 = al.getOrCreateResourceModule(ja.app, "m1", "/w/m1");
		ResourceModuleDef m2 = al.getOrCreateResourceModule(ja.app, "m2", "/w/m2");
		// The same name and path give back the existing module.
		assertSame(al.getOrCreateResourceModule(ja.app, "m1", "/w/m1"), m1);
		ResourceDef r1 = al.getOrCreateResource(m1, "a/b.txt");
		ResourceDef r2 = al.getOrCreateResource(m2, "a/b.txt");
		assertSame(al.getOrCreateResource(m2, "a/b.txt"), r2);
		// The name is the last path segment; the full path is the module path followed by the
		// relative path.
		assertEquals(r1.getName() + " " + r1.getFullPath(), "b.txt /w/m1/a/b.txt");
		// Looking up the relative path finds the resources of both modules.
		assertEquals(ja.app.getResourcesByRelativePath(FilePath.of("a/b.txt")).size(), 2);
		assertSame(ja.app.getResourceByFullPath(FilePath.of("/w/m2/a/b.txt")), r2);
		// An unknown full path gives null.
		assertNull(ja.app.getResourceByFullPath(FilePath.of("/w/m3/a/b.txt")));
		assertEquals(names(ja.app.getResourceDeclaredInModule(m1), ResourceDef::getQualifiedName), "/w/m1/a/b.txt");
		assertSame(r1.getParent(), m1);
	}

	/** The access sets of the application are kept until release(). */
	@Test
	public void testRelease() {
		JavaAnalyzer ja = new JavaAnalyzer();
		ClassDef cd = ja.analyzeClass(MyClass.class);
		MethodDef init = cd.getMethodByTypedName("<init>()");
		assertTrue(init.getClientMethods().isEmpty());
		ja.analyzeClass(MyChildClass.class);
		// Analyzing MyChildClass adds no client to MyClass.<init>() until release() is called.
		assertTrue(init.getClientMethods().isEmpty());
		ja.app.release();
		// Both MyChildClass constructors call the super constructor, so both become clients.
		assertEquals(names(init.getClientMethods(), MethodDef::getQualifiedName),
				PKG + "MyChildClass.<init>(), " + PKG + "MyChildClass.<init>(boolean)");
	}

	/** A super class which is not on the class path, under each MissingMode. */
	@Test
	public void testMissingClass() throws Exception {
		// Only MyChildClass is in the folder, so its super class MyClass is missing.
		Path dir = classDir(MyChildClass.class);
		for (JavaAnalyzer.MissingMode mode : JavaAnalyzer.MissingMode.values()) {
			// A new analyzer for each mode keeps classes analyzed under one mode out of the next.
			JavaAnalyzer ja = analyzer(dir);
			ja.config.missingMode = mode;
			ClassDef cd = ja.applicationLoader.analyzeClass(PKG + "MyChildClass");
			assertTrue(cd.isDefined());
			ClassDef sc = cd.getSuperclass();
			assertEquals(sc.getName(), PKG + "MyClass");
			assertFalse(sc.isDefined());
			assertFalse(sc.isDeclared());
			// The modifiers are null in every mode; only the three look-ups below differ.
			assertNull(sc.getModifierSet());
			switch (mode) {
			case RETURN_NULL:
				assertNull(sc.getSuperclass());
				assertNull(sc.getInterfaces());
				assertNull(sc.getAnnotationsDef());
				break;
			case THROW_EXCEPTION:
				// In THROW_EXCEPTION mode each look-up on the missing class fails.
				expectThrows(RuntimeException.class, sc::getSuperclass);
				expectThrows(RuntimeException.class, sc::getInterfaces);
				expectThrows(RuntimeException.class, sc::getAnnotationsDef);
				break;
			case USE_DEFAULT:
				assertNull(sc.getSuperclass());
				// USE_DEFAULT gives empty collections instead of null, while the super class stays
				// null.
				assertTrue(sc.getInterfaces().isEmpty());
				assertTrue(sc.getAnnotationsDef().getAnnotations().isEmpty());
				break;
			}
		}
		// Not found at all
		assertNull(analyzer(dir).applicationLoader.analyzeClass(PKG + "MyClass"));
	}
}
