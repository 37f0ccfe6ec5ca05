/*
 * Tests the reflection queries of ReflectReflection against nested fixture types. The fixtures are
 * an interface, a base class, a subclass that overrides, hides and shadows members, an inner
 * class, a class with an explicit public constructor and an enum. testQueries and
 * testOverrideRules check main method lookup, override chains and which members a class can reach.
 * testHierarchy checks type order and classification, and testMethodKinds checks recognition of
 * generated constructors, enum methods, run methods and lambda bodies. IReflectClasses and
 * IReflectMethods are called either with an explicit argument or after setClass or setMethod.
 */
package org.zalsario.brownies.core.reflect;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Supplier;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;

/** Reflection queries (main method, overridden and accessed members, hierarchy) over plain classes. */
public class ReflectReflectionTest {

	/**
	 * A single instance serves every test.
	 */
	static final ReflectReflection REFLECT = new ReflectReflection();

	interface Named {
		String getName();
	}

	/**
	 * Each member covers one rule: a public static main, an override, a protected method, a
	 * private method, a static method and a private field.
	 */
	static class Base implements Named {
		int id;
		private int secret;

		public static void main(String[] args) {
		}

		@Override
		public String getName() {
			return "base";
		}

		protected Object get(int i) {
			return i;
		}

		private void hidden() {
		}

		static void util() {
		}
	}

	/**
	 * Sub names Named again although Base already implements it, hides the field id and the static
	 * util, and adds a static run(int) that is not Runnable's run.
	 */
	static class Sub extends Base implements Runnable, Named {
		int id;

		Sub(int id) {
			this.id = id;
		}

		@Override
		public String getName() {
			return "sub";
		}

		@Override
		protected Object get(int i) {
			return null;
		}

		private void hidden() {
		}

		static void util() {
		}

		@Override
		public void run() {
		}

		static void run(int times) {
		}

		Supplier<String> supplier() {
			// The lambda body becomes a separate generated method whose name starts with
			// "lambda$", which testMethodKinds looks up.
			return () -> "x";
		}
	}

	/**
	 * Not static, so its constructor takes the enclosing test instance as a hidden parameter.
	 */
	class Inner {
	}

	static class PublicCtor {
		/**
		 * An explicit public constructor in a package-private class, so its access differs from
		 * the class.
		 */
		public PublicCtor() {
		}
	}

	enum Color {
		RED;

		/**
		 * A static method of the enum besides the generated values and valueOf.
		 */
		static Color of(String s) {
			return valueOf(s);
		}
	}

	@Test
	public void testQueries() throws Exception {
		// Sub declares no main, so the lookup reaches Base's main.
		Executable main = new IReflectClasses<>(REFLECT).getMainMethod(Sub.class);
		assertEquals(main, Base.class.getMethod("main", String[].class));
		// An interface without main yields null.
		assertNull(new IReflectClasses<>(REFLECT).setClass(Named.class).getMainMethod());

		IList<Executable> ms = REFLECT.getAllOverriddenMethods(Sub.class.getDeclaredMethod("getName"));
		// The chain runs from the given method through Base up to the interface.
		assertEquals(names(ms), List.of("Sub.getName", "Base.getName", "Named.getName"));
		// The parent variant leaves the given method out, keeping only what it overrides.
		assertEquals(names(REFLECT.getParentOverriddenMethods(Sub.class.getDeclaredMethod("get", int.class))),
				List.of("Base.get"));
	}

	/** Private and static methods, and constructors, override nothing and are not inherited. */
	@Test
	public void testOverrideRules() throws Exception {
		// Private and static methods each yield a list holding only themselves.
		assertEquals(names(REFLECT.getAllOverriddenMethods(Sub.class.getDeclaredMethod("hidden"))), List.of("Sub.hidden"));
		assertEquals(names(REFLECT.getAllOverriddenMethods(Sub.class.getDeclaredMethod("util"))), List.of("Sub.util"));

		IList<String> accessed = names(REFLECT.getAccessedMethods(Sub.class));
		// The accessed methods include inherited ones such as Object.hashCode, while overridden
		// Base.getName and the constructors of the superclasses are left out.
		assertTrue(accessed.containsAll(List.of("Sub.<init>", "Sub.getName", "Sub.get", "Base.main", "Object.hashCode")));
		assertFalse(accessed.contains("Base.getName"));
		assertFalse(accessed.contains("Base.<init>"));
		assertFalse(accessed.contains("Object.<init>"));
		// Sub.hidden is listed once and Base.hidden not at all, since private methods are not
		// inherited.
		assertEquals(accessed.count("Sub.hidden"), 1);
		assertFalse(accessed.contains("Base.hidden"));
		// Resolving Base.getName from Sub returns Sub's override.
		assertEquals(REFLECT.getAccessedMethod(Base.class.getDeclaredMethod("getName"), Sub.class),
				Sub.class.getDeclaredMethod("getName"));
		assertEquals(REFLECT.getAccessedMethod(Base.class.getDeclaredMethod("util"), Base.class),
				Base.class.getDeclaredMethod("util"));
		// Sub's static run(int) cannot be reached from Base, so null.
		assertNull(REFLECT.getAccessedMethod(Sub.class.getDeclaredMethod("run", int.class), Base.class));
		assertEquals(REFLECT.getDeclaredMethod(Base.class, "get", int.class), Base.class.getDeclaredMethod("get", int.class));
		// Parameter types must match exactly, and get has no version without parameters.
		assertNull(REFLECT.getDeclaredMethod(Base.class, "get"));

		// Fields: Sub.id hides Base.id, a private field is not inherited
		Field baseId = Base.class.getDeclaredField("id");
		// Sub.id hides Base.id, so the lookup from Sub returns Sub's field.
		assertEquals(REFLECT.getAccessedField(baseId, Sub.class), Sub.class.getDeclaredField("id"));
		assertEquals(REFLECT.getAccessedField(baseId, Base.class), baseId);
		assertNull(REFLECT.getAccessedField(Base.class.getDeclaredField("secret"), Sub.class));
		// 3 counts Sub.id, Base.id and the private Base.secret, so hidden and private fields are
		// counted.
		assertEquals(REFLECT.getAllFields(Sub.class).size(), 3);
	}

	@Test
	public void testHierarchy() {
		// The class chain comes first, ending in Object, followed by the interfaces.
		assertEquals(REFLECT.getAllTypes(Sub.class).getClassObjects(),
				List.of(Sub.class, Base.class, Object.class, Runnable.class, Named.class));
		assertEquals(REFLECT.getParentTypes(Sub.class).getClassObjects(),
				List.of(Base.class, Object.class, Runnable.class, Named.class));
		// Super types are only the direct superclass and the interfaces Sub names itself, so
		// Object is not listed.
		assertEquals(REFLECT.getSuperTypes(Sub.class).getClassObjects(), List.of(Base.class, Runnable.class, Named.class));
		assertEquals(REFLECT.getAllClasses(Sub.class).getClassObjects(), List.of(Sub.class, Base.class, Object.class));
		assertEquals(REFLECT.getParentClasses(Sub.class).getClassObjects(), List.of(Base.class, Object.class));
		// Named is reached directly and through Base
		assertEquals(REFLECT.getDuplicateInterfaces(Sub.class).getClassObjects(),
				List.of(Runnable.class, Named.class, Named.class));
		// Named is counted once here, unlike in the duplicate list.
		assertEquals(REFLECT.getParentInterfaces(Sub.class).getClassNames().size(), 2);
		assertEquals(REFLECT.getAllInterfaces(Named.class).getClassObjects(), List.of(Named.class));
		assertTrue(REFLECT.getParentInterfaces(Named.class).getClasses().isEmpty());
		// A missing superclass gives no reference
		assertTrue(REFLECT.getSuperclass(Object.class).toClasses().getClasses().isEmpty());
		// An interface has no superclass chain.
		assertTrue(REFLECT.getParentClasses(Named.class).getClasses().isEmpty());

		assertTrue(REFLECT.isAssignable(Named.class, Sub.class));
		// The first argument is the target type: Named accepts a Sub, but Sub does not accept a
		// Base.
		assertFalse(REFLECT.isAssignable(Sub.class, Base.class));
		assertTrue(REFLECT.isAssignable(int.class, int.class));
		// No object is an instance of a primitive type.
		assertFalse(REFLECT.isInstance(int.class, int.class));
		IList<Class<?>> cs = GapList.create(Sub.class, Object.class, Named.class, Base.class);
		// compareByDependency orders types before the types that depend on them: Object and Named
		// before Base, and Base before Sub.
		cs.sort(REFLECT::compareByDependency);
		assertEquals(cs, List.of(Object.class, Named.class, Base.class, Sub.class));

		// The constant name PRIMITVE is written as it is declared.
		assertEquals(REFLECT.getClassType(int.class), ClassType.PRIMITVE);
		assertEquals(REFLECT.getClassType(Sub[].class), ClassType.ARRAY);
		assertEquals(REFLECT.getClassType(Named.class), ClassType.INTERFACE);
		assertEquals(REFLECT.getClassType(Color.class), ClassType.ENUM);
		assertEquals(REFLECT.getClassType(Sub.class), ClassType.CLASS);
		// Named is declared without a modifier, so it has package access.
		assertEquals(REFLECT.getClassAccess(Named.class), Access.PACKAGE);
	}

	/** Constructors the compiler may have generated and methods of special meaning. */
	@Test
	public void testMethodKinds() throws Exception {
		IReflectMethods<Class<?>, Executable, Field> rm = new IReflectMethods<>(REFLECT);
		// Base declares no constructor, so the one found is generated.
		assertTrue(rm.isPossibleDefaultConstructor(Base.class.getDeclaredConstructor()));
		// A generated inner class constructor carries the enclosing instance.
		assertTrue(rm.isPossibleDefaultConstructor(Inner.class.getDeclaredConstructor(ReflectReflectionTest.class)));
		// A generated enum constructor carries the constant's name and ordinal.
		assertTrue(rm.isPossibleDefaultConstructor(Color.class.getDeclaredConstructor(String.class, int.class)));
		// Sub's constructor is written out and takes a parameter.
		assertFalse(rm.isPossibleDefaultConstructor(Sub.class.getDeclaredConstructor(int.class)));
		// The access differs from the (package private) class
		assertFalse(rm.isPossibleDefaultConstructor(PublicCtor.class.getDeclaredConstructor()));
		// A method is never taken as a default constructor.
		assertFalse(rm.isPossibleDefaultConstructor(Base.class.getDeclaredMethod("util")));

		IReflectClasses<Class<?>, Executable, Field> rc = new IReflectClasses<>(REFLECT);
		assertTrue(rc.setClass(Base.class).hasDefaultConstructorOnly());
		// Sub has only its explicit constructor with a parameter.
		assertFalse(rc.setClass(Sub.class).hasDefaultConstructorOnly());

		// values and valueOf are generated for every enum, while the declared of is not.
		assertTrue(rm.isEnumMethod(Color.class.getDeclaredMethod("values")));
		assertTrue(rm.setMethod(Color.class.getDeclaredMethod("valueOf", String.class)).isEnumMethod());
		assertFalse(rm.isEnumMethod(Color.class.getDeclaredMethod("of", String.class)));
		assertTrue(rm.isRunnableRunMethod(Sub.class.getDeclaredMethod("run")));
		assertFalse(rm.isRunnableRunMethod(Sub.class.getDeclaredMethod("run", int.class)));

		// getSingle requires exactly one lambda method in Sub.
		Method lambda = GapList.create(Sub.class.getDeclaredMethods()).filter(m -> m.getName().startsWith("lambda$"))
				.getSingle();
		assertTrue(rm.isSynthetic(lambda));
		assertFalse(rm.setMethod(Sub.class.getDeclaredMethod("supplier")).isSynthetic());
		// Base's constructor builds instances, so it is not a class constructor.
		assertFalse(rm.isClassConstructor(Base.class.getDeclaredConstructor()));
		assertTrue(REFLECT.isMethodInstanceConstructor(Base.class.getDeclaredConstructor()));
		assertSame(REFLECT.getMethodAccess(Base.class.getDeclaredMethod("get", int.class)), Access.PROTECTED);
	}

	static IList<String> names(IList<? extends Executable> ms) {
		// Produces "SimpleClass.method", with constructors named as getMethodName returns them,
		// such as "<init>".
		return GapList.create(ms).mappedList(m -> ClassTools.getClassSimpleName(m.getDeclaringClass().getName()) + "."
				+ REFLECT.getMethodName(m));
	}
}
