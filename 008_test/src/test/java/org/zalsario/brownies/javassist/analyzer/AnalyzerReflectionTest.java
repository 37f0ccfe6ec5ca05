/*
 * Checks the reflection queries of AnalyzerReflection, AnalyzerClasses and AnalyzerMethods on
 * sample classes that were analyzed from bytecode. testReflection puts all its classes into one
 * JavaAnalyzer, so members found through different classes share ja.app. The nested classes
 * Caller, Base, Sub and Inner exist only as inputs with known accesses and nesting.
 * testGeneratedAndMissing covers compiler-added enum members and a hierarchy cut short by an
 * analyzer whose class folder holds a single class.
 */
package org.zalsario.brownies.javassist.analyzer;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.reflect.ClassType;
import org.zalsario.brownies.core.reflect.NestedClassType;
import org.zalsario.brownies.javassist.analyzer.tools.JavaAnalyzerTools;
import org.zalsario.brownies.test.java.MyChildClass;
import org.zalsario.brownies.test.java.MyClass;
import org.zalsario.brownies.test.java.MyClassHierarchy;
import org.zalsario.brownies.test.java.MyClassInit;
import org.zalsario.brownies.test.java.MyClassInit2;
import org.zalsario.brownies.test.java.MyClassStateless;
import org.zalsario.brownies.test.java.MyEnum;

/** Job J8: reflection queries answered on the analyzed classes. */
public class AnalyzerReflectionTest extends AnalyzerTestBase {

	static final AnalyzerReflection AR = AnalyzerReflection.REFLECT;
	/**
	 * Name prefix of the MyClassHierarchy sample classes, used to drop inherited members of Object
	 * from the list of accessed methods.
	 */
	static final String H = PKG + "MyClassHierarchy$C";

	@Test
	public void testReflection() {
		JavaAnalyzer ja = new JavaAnalyzer();
		ClassDef init = ja.analyzeClass(MyClassInit.class);
		ClassDef c5 = ja.analyzeClass(MyClassHierarchy.C5.class);
		// C4 is reached as C5's super class rather than being analyzed on its own.
		ClassDef c4 = c5.getSuperclass();

		// Main method and constructors
		assertEquals(new AnalyzerClasses(init).getMainMethod().getTypedName(), "main(java.lang.String[])");
		// MyClassInit2 yields null; this constructor form takes the class as an argument of
		// getMainMethod.
		assertNull(new AnalyzerClasses().getMainMethod(ja.analyzeClass(MyClassInit2.class)));
		assertTrue(new AnalyzerClasses(ja.analyzeClass(MyClassStateless.class)).hasDefaultConstructorOnly());
		assertFalse(new AnalyzerClasses(init).hasDefaultConstructorOnly());
		assertFalse(new AnalyzerMethods().isPossibleDefaultConstructor(ja.analyzeClass(MyChildClass.class).getMethodByTypedName("<init>()")));
		// <clinit>() is the static initializer, which counts as the class constructor.
		assertTrue(new AnalyzerMethods(init.getMethodByTypedName("<clinit>()")).isClassConstructor());

		// Overridden methods, through classes and interfaces
		assertEquals(names(AR.getParentOverriddenMethods(c4.getMethodByTypedName("m1f()")), MethodDef::getQualifiedSimpleName),
				"C1.m1f(), C2.m1f(), C3.m1f()");
		// Overridden methods are collected through interfaces as well as super classes, here C2
		// and three interfaces.
		assertEquals(names(AR.getParentOverriddenMethods(c4.getMethodByTypedName("i1a()")), MethodDef::getQualifiedSimpleName),
				"C2.i1a(), I1.i1a(), I2.i1a(), I2a.i1a()");
		// C2.m1g() overrides nothing above it, so the set is empty.
		assertEquals(AR.getParentOverriddenMethods(ja.app.getMethodByTypedName(PKG + "MyClassHierarchy$C2.m1g()")).size(), 0);
		assertEquals(AR.getAllOverriddenMethods(c4.getMethodByTypedName("s1a()")).size(), 1);

		// Accessed members: the method or field a name leads to in a class
		assertSame(AR.getAccessedMethod(c4.getMethodByTypedName("m1a()"), c5), c4.getMethodByTypedName("m1a()"));
		// Accessing C2.i1a() through C5 resolves to the nearest override, C4.i1a().
		assertEquals(AR.getAccessedMethod(ja.app.getMethodByTypedName(PKG + "MyClassHierarchy$C2.i1a()"), c5).getQualifiedSimpleName(),
				"C4.i1a()");
		// A call names the class of the receiver, the method is declared in a super class
		MethodDef called = ja.analyzeClass(Caller.class).getMethodByName("call").getAccessedMethods().iterator().next();
		// The call site names C5, which does not declare m1d(), so the recorded method is known
		// only by reference and not from bytecode.
		assertEquals(called.getQualifiedSimpleName() + " " + called.isBytecodeDefined(), "C5.m1d() false");
		assertEquals(AR.getDeclaredMethod(called).getQualifiedSimpleName(), "C1.m1d()");
		ClassDef sub = ja.analyzeClass(Sub.class);
		// Accesses recorded on the referenced C5.m1d() are found from its declaration C1.m1d().
		assertEquals(names(JavaAnalyzerTools.getMethodsAccessing(AR.getDeclaredMethod(called)), MethodDef::getName), "call");
		// s.b in Caller names Sub but resolves to Base.b, the field of Sub's super class.
		assertEquals(names(JavaAnalyzerTools.getMethodsAccessing(sub.getSuperclass().getField("b"), null), MethodDef::getName), "call");
		assertSame(AR.getDeclaredMethod(c4, "s1a", new ClassDef[0]), c4.getMethodByTypedName("s1a()"));
		// The nearest declaration of each method, no private methods and constructors of super classes
		assertEquals(names(AR.getAccessedMethods(c5).filter(m -> m.getDeclaringClass().getName().startsWith(H)), MethodDef::getQualifiedSimpleName),
				"C1.m1d(), C2.m1g(), C2.m2d(), C3.m1b(), C4.i1a(), C4.i1c(), C4.m1a(), C4.m1c(), C4.m1e(), C4.m1f(), C4.m2e(), C4.s1a(), C5.<init>()");
		ClassDef child = ja.analyzeClass(MyChildClass.class);
		// Sub.a hides Base.a, Base.b is inherited, and the private Base.c is left out.
		assertEquals(names(AR.getAccessedFields(sub), FieldDef::getQualifiedSimpleName), "Base.b, Sub.a");
		assertSame(AR.getAccessedField(sub.getField("a"), ja.app.getClassDef(Sub.class.getName())), sub.getField("a"));

		// Assignability and class kinds
		assertTrue(AR.isAssignable(ja.app.getClassDef(PKG + "MyClassHierarchy$I1"), c5));
		// The first argument is the target type, so C4 does not fit C5 while C5 fits I1 and
		// MyChildClass fits MyClass.
		assertFalse(AR.isAssignable(c5, c4));
		assertTrue(AR.isAssignable(ja.app.getClassDef(PKG + "MyClass"), child));
		assertEquals(AR.getClassType(ja.analyzeClass(MyEnum.class)), ClassType.ENUM);
		assertEquals(AR.getNestedClassType(ja.analyzeClass(MyClass.MyNestedClass.class)), NestedClassType.NESTED_CLASS);
		// Inner is not static, so it is an inner class, unlike the static MyNestedClass.
		assertEquals(AR.getNestedClassType(ja.analyzeClass(Inner.class)), NestedClassType.INNER_CLASS);
		assertEquals(AR.getClassDeclaringClass(ja.app.getClassDef(Inner.class.getName())).getClassName(), AnalyzerReflectionTest.class.getName());
		// Array classes are created by name; the component of String[][] is String[].
		assertEquals(AR.getArrayComponentType(ja.app.getOrCreateClassDef("java.lang.String[][]")).getName(), "java.lang.String[]");
		assertTrue(AR.isArrayType(ja.app.getOrCreateClassDef("int[]")));
	}

	/**
	 * Caller's call site for m1d() names C5, and its read of b names Sub.
	 */
	static class Caller {
		int call(MyClassHierarchy.C5 c, Sub s) {
			c.m1d();
			return s.b;
		}
	}

	/**
	 * a is hidden by Sub, b is inherited, and c is private and so not accessible from Sub.
	 */
	static class Base {
		int a;
		int b;
		private int c;
	}

	static class Sub extends Base {
		int a;
	}

	class Inner {
	}

	/** Methods which the compiler adds, and classes which are not loaded. */
	@Test
	public void testGeneratedAndMissing() throws Exception {
		JavaAnalyzer ja = new JavaAnalyzer();
		ClassDef en = ja.analyzeClass(MyEnum.class);
		AnalyzerMethods am = new AnalyzerMethods();
		assertEquals(names(en.getDeclaredMethods().filter(am::isEnumMethod), MethodDef::getTypedName), "valueOf(java.lang.String), values()");
		// $values() is the synthetic helper that the compiler adds to an enum.
		assertEquals(names(en.getDeclaredMethods().filter(am::isSynthetic), MethodDef::getTypedName), "$values()");
		// Enum constructors take the constant's name and ordinal as the extra parameters (String,
		// int).
		assertEquals(names(en.getDeclaredMethods().filter(am::isPossibleDefaultConstructor), MethodDef::getTypedName), "<init>(java.lang.String,int)");
		assertTrue(new AnalyzerClasses(ja.analyzeClass(Inner.class)).hasDefaultConstructorOnly());

		// Super types which are not on the class path end the hierarchy
		JavaAnalyzer ja2 = analyzer(classDir(MyChildClass.class));
		// The class folder holds only MyChildClass, so its super class MyClass is known by
		// reference and the hierarchy ends there, without Object.
		ClassDef cd = ja2.applicationLoader.analyzeClass(PKG + "MyChildClass");
		assertEquals(names(AR.getAllTypes(cd).getClassNames(), n -> n), PKG + "MyChildClass, " + PKG + "MyClass");
		// Only MyChildClass's own methods appear, since MyClass's members cannot be read.
		assertEquals(names(AR.getAllMethods(cd), MethodDef::getQualifiedSimpleName),
				"MyChildClass.<clinit>(), MyChildClass.<init>(), MyChildClass.<init>(boolean), MyChildClass.f()");
		assertNull(new AnalyzerClasses(cd).getMainMethod());
	}
}
