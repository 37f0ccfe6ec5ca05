/*
 * Tests JavassistTools on class files compiled from the fixtures nested in this test: a generic
 * base, Sample with an inner and a private nested class, an enum, a runtime annotation, an
 * anonymous and a local class. getCtClass finds each fixture's .class resource on the class path
 * and passes its file path to JavassistTools.getClassFromFile. The tests then check names,
 * hierarchy order, nested-class kinds, access flags, parameter names, parameter annotations,
 * invokedynamic calls and method lookup by name or descriptor. methodsByName adds an overload to a
 * CtClass and removes it again in a finally block.
 */
package org.zalsario.brownies.javassist;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.reflect.Access;
import org.zalsario.brownies.core.reflect.ClassType;
import org.zalsario.brownies.core.reflect.NestedClassType;
import org.zalsario.brownies.core.reflect.ReflectSignature;

/** Job J11: JavassistTools reads class files into CtClasses, their types, members, parameter names and calls. */
public class JavassistToolsTest {

	@Retention(RetentionPolicy.RUNTIME)
	@interface Tag {
		String value();
	}

	/**
	 * Base is generic so that Sample's superclass signature refers to both Base and String.
	 */
	static class Base<T> implements Comparable<Base<T>> {
		@Override
		public int compareTo(Base<T> o) {
			return 0;
		}
	}

	/**
	 * The interfaces are listed in the order readClassFile expects from getInterfaceNames.
	 */
	static class Sample extends Base<String> implements Runnable, Serializable {
		/**
		 * The long between the other parameters checks that a two-slot parameter does not shift
		 * the names that follow it.
		 */
		Sample(String name, long size, @Tag("p") int count) {
		}

		@Override
		public void run() {
			Supplier<String> s = () -> "x";
			s.get();
		}

		/**
		 * Its descriptor is (JI)I, so methodsByName finds it by "add(JI)I" but not by "add(II)I".
		 */
		static int add(long a, int b) {
			return (int) a + b;
		}

		/**
		 * Inner is not static, so its compiled constructor takes the outer instance first, named
		 * this$0 in parameterNamesAndAnnotations.
		 */
		class Inner {
			Inner(@Tag("q") String text) {
			}
		}

		private static class Hidden {
		}
	}

	enum Size {
		/**
		 * The enum constructor receives the constant's name and ordinal before value, which
		 * getParameterNames reports as name$ and ordinal$.
		 */
		SMALL(1);

		final int value;

		Size(int value) {
			this.value = value;
		}
	}

	/**
	 * Only the runtime class of this object is used, to read the class file of an anonymous class.
	 */
	static Object anonymous = new Object() {
	};

	/**
	 * Returns an instance so that the class file of a local class can be located through
	 * getClass().
	 */
	static Object getLocal() {
		class Local {
		}
		return new Local();
	}

	/**
	 * Class.getName uses '$' for nested classes, as the class file names do, so Sample maps to
	 * ".../JavassistToolsTest$Sample.class".
	 */
	static CtClass getCtClass(Class<?> clazz) {
		String file = clazz.getResource("/" + clazz.getName().replace('.', '/') + ".class").getPath();
		return JavassistTools.getClassFromFile(file);
	}

	@Test
	public void readClassFile() throws Exception {
		CtClass cc = getCtClass(Sample.class);
		assertEquals(cc.getName(), Sample.class.getName());
		// Nested classes report the file of their outermost class.
		assertEquals(JavassistTools.getSourceFileName(cc), "JavassistToolsTest.java");
		assertEquals(JavassistTools.getSuperclassName(cc), Base.class.getName());
		assertEquals(JavassistTools.getInterfaceNames(cc), List.of("java.lang.Runnable", "java.io.Serializable"));
		assertTrue(JavassistTools.getNestedClassNames(cc).containsAll(List.of(Sample.Inner.class.getName(), Sample.Hidden.class.getName())));
		ReflectSignature.GenericType superType = JavassistTools.getGenericClassType(cc).getSuperclass();
		assertEquals(superType.getRefClasses(), Set.of(Base.class.getName(), "java.lang.String"));

		CtMethod add = JavassistTools.getMethodByName(cc, "add");
		assertEquals(JavassistTools.getParameterNames(add), List.of("a", "b"));
		// Sample declares one constructor, so index 0 is it.
		CtBehavior ctor = cc.getDeclaredConstructors()[0];
		assertEquals(JavassistTools.getParameterNames(ctor), List.of("name", "size", "count"));

		// The lambda in run() is an invokedynamic call of the metafactory
		CtMethod run = JavassistTools.getMethodByName(cc, "run");
		IList<JavassistTools.InvokeDynamicCall> calls = JavassistTools.getInvokeDynamicCalls(run, JavassistTools.getBootstrapMethods(cc));
		assertEquals(calls.size(), 1);
		assertEquals(calls.get(0).call.className, Sample.class.getName());
		assertTrue(calls.get(0).call.methodName.startsWith("lambda$run$"), calls.get(0).call.methodName);
		// A frozen class, e.g. one already loaded, is only read
		CtClass frozen = new ClassPool(true).get(Sample.class.getName());
		frozen.freeze();
		assertEquals(JavassistTools.getInvokeDynamicCalls(JavassistTools.getMethodByName(frozen, "run"), JavassistTools.getBootstrapMethods(frozen)).size(), 1);
	}

	@Test
	public void classTypesAndHierarchy() {
		CtClass sample = getCtClass(Sample.class);
		CtClass hidden = getCtClass(Sample.Hidden.class);
		assertEquals(JavassistTools.getNestedClassType(sample), NestedClassType.NESTED_CLASS);
		assertEquals(JavassistTools.getNestedClassType(getCtClass(Sample.Inner.class)), NestedClassType.INNER_CLASS);
		assertEquals(JavassistTools.getNestedClassType(getCtClass(anonymous.getClass())), NestedClassType.ANONYMOUS_CLASS);
		assertEquals(JavassistTools.getNestedClassType(getCtClass(getLocal().getClass())), NestedClassType.LOCAL_CLASS);
		assertEquals(JavassistTools.getNestedClassType(getCtClass(JavassistToolsTest.class)), NestedClassType.TOP_LEVEL);
		// Access and static come from the declaration, not from the class file's own flags
		assertEquals(JavassistTools.getAccess(hidden), Access.PRIVATE);
		assertTrue(JavassistTools.isStatic(hidden));
		assertEquals(JavassistTools.getClassType(getCtClass(Tag.class)), ClassType.INTERFACE);
		assertEquals(JavassistTools.getClassType(getCtClass(Size.class)), ClassType.ENUM);

		// Expected order: the class, its superclasses up to Object, Sample's interfaces, then
		// Comparable from Base.
		assertEquals(JavassistTools.getRefAllTypes(sample).getClassNames(), List.of(Sample.class.getName(), Base.class.getName(),
				"java.lang.Object", "java.lang.Runnable", "java.io.Serializable", "java.lang.Comparable"));
		assertTrue(JavassistTools.isAssignableFrom(JavassistTools.getClass("java.lang.Comparable"), sample));
		assertFalse(JavassistTools.isAssignableFrom(sample, JavassistTools.getClass("java.lang.Comparable")));
		// Sample depends on Base, so Base sorts first.
		assertTrue(JavassistTools.compareByDependency(getCtClass(Base.class), sample) < 0);

		// Interfaces have no superclass, arrays extend Object and implement Cloneable and Serializable
		assertNull(JavassistTools.getRefSuperclass(getCtClass(Tag.class)).getClassName());
		CtClass array = JavassistTools.getClass("java.lang.String[]");
		assertEquals(JavassistTools.getRefSuperclass(array).getClassObject().getName(), "java.lang.Object");
		assertEquals(JavassistTools.getNameInterfaces(array).getClassNames(), List.of("java.lang.Cloneable", "java.io.Serializable"));
		// The interface entries carry names only; the first has no class object, unlike the Object
		// superclass read above.
		assertNull(JavassistTools.getNameInterfaces(array).getClasses().get(0).getClassObject());
	}

	@Test
	public void parameterNamesAndAnnotations() throws Exception {
		// Inner class: outer instance first; enum: name and ordinal first
		CtClass inner = getCtClass(Sample.Inner.class);
		CtBehavior innerCtor = inner.getDeclaredConstructors()[0];
		assertEquals(JavassistTools.getParameterNames(innerCtor), List.of("this$0", "text"));
		CtBehavior enumCtor = getCtClass(Size.class).getDeclaredConstructors()[0];
		assertEquals(JavassistTools.getParameterNames(enumCtor), List.of("name$", "ordinal$", "value"));
		// Without local variable table names are made up
		CtClass gen = new ClassPool(true).makeClass("gen.Generated");
		// Javassist compiles this method body itself without a local variable table, so names fall
		// back to arg0 and arg1.
		CtMethod sum = JavassistTools.addMethod(gen, "public int sum(int a, int b) { return a + b; }");
		assertEquals(JavassistTools.getParameterNames(sum), List.of("arg0", "arg1"));

		// The generic method type holds one annotation set per parameter
		CtBehavior ctor = getCtClass(Sample.class).getDeclaredConstructors()[0];
		// Index 2 is the count parameter, the one annotated with @Tag("p").
		assertEquals(JavassistTools.getGenericMethodType(ctor).getParameterAnnotations().get(2).toString(), "@" + Tag.class.getName() + "(value=\"p\")");
	}

	@Test
	public void methodsByName() throws Exception {
		CtClass cc = getCtClass(Sample.class);
		assertEquals(JavassistTools.getMethodByName(cc, "add(JI)I").getName(), "add");
		assertNull(JavassistTools.getMethodByName(cc, "add(II)I"));
		assertNull(JavassistTools.getMethodByName(cc, "missing"));
		// A second add overload makes the plain name ambiguous, so lookup by name throws.
		cc.addMethod(CtNewMethod.make("void add(String s) {}", cc));
		try {
			expectThrows(IllegalArgumentException.class, () -> JavassistTools.getMethodByName(cc, "add"));
		} finally {
			// The name alone is ambiguous now, so the added method is removed by its full
			// descriptor.
			cc.removeMethod(JavassistTools.getMethodByName(cc, "add(Ljava/lang/String;)V"));
		}
	}
}
