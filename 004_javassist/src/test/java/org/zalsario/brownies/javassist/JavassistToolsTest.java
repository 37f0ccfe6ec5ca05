package org.zalsario.brownies.javassist;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.reflect.Access;
import org.zalsario.brownies.core.reflect.ClassType;
import org.zalsario.brownies.core.reflect.NestedClassType;
import org.zalsario.brownies.core.reflect.ReflectSignature;

/** Job J11: JavassistTools reads class files into CtClasses, their types, members, annotations and calls. */
public class JavassistToolsTest {

	@Retention(RetentionPolicy.RUNTIME)
	@interface Tag {
		String value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@interface Info {
		String name() default "none";

		int[] sizes() default { 1, 2 };

		Class<?>[] types() default {};

		ElementType kind() default ElementType.TYPE;

		Tag tag() default @Tag("t");
	}

	static class Base<T> implements Comparable<Base<T>> {
		@Override
		public int compareTo(Base<T> o) {
			return 0;
		}
	}

	@Info(name = "sample", types = { String.class, int[].class })
	static class Sample extends Base<String> implements Runnable, Serializable {
		@Tag("f")
		List<String> names;

		Sample(String name, long size, @Tag("p") int count) {
		}

		@Override
		@Info
		public void run() {
			Supplier<String> s = () -> "x";
			s.get();
		}

		static int add(long a, int b) {
			return (int) a + b;
		}

		class Inner {
			Inner(@Tag("q") String text) {
			}
		}

		private static class Hidden {
		}
	}

	static CtClass getCtClass(Class<?> clazz) {
		String file = clazz.getResource("/" + clazz.getName().replace('.', '/') + ".class").getPath();
		return JavassistTools.getClassFromFile(file);
	}

	@Test
	public void readClassFile() throws Exception {
		CtClass cc = getCtClass(Sample.class);
		assertEquals(cc.getName(), Sample.class.getName());
		assertEquals(JavassistTools.getSourceFileName(cc), "JavassistToolsTest.java");
		assertEquals(JavassistTools.getSuperclassName(cc), Base.class.getName());
		assertEquals(JavassistTools.getInterfaceNames(cc), List.of("java.lang.Runnable", "java.io.Serializable"));
		assertTrue(JavassistTools.getNestedClassNames(cc).containsAll(List.of(Sample.Inner.class.getName(), Sample.Hidden.class.getName())));
		ReflectSignature.GenericType superType = JavassistTools.getGenericClassType(cc).getSuperclass();
		assertEquals(superType.getRefClasses(), Set.of(Base.class.getName(), "java.lang.String"));

		CtMethod add = JavassistTools.getMethodByName(cc, "add");
		assertEquals(JavassistTools.getParameterNames(add), List.of("a", "b"));
		CtBehavior ctor = cc.getDeclaredConstructors()[0];
		assertEquals(JavassistTools.getParameterNames(ctor), List.of("name", "size", "count"));

		// Annotations with their defaults
		JavaFormatter jf = new JavaFormatter().setSortAnnotationsProps(true);
		String info = Info.class.getName();
		assertEquals(jf.formatAnnotations(JavassistAnnotations.getDeclaredAnnotationSet(cc)),
				"@" + info + "(name = \"sample\", types = {java.lang.String.class, int[].class})");
		assertEquals(jf.formatAnnotation(JavassistAnnotations.getDefaultAnnotationValue(JavassistTools.getClass(info))),
				"@" + info + "(kind = TYPE, name = \"none\", sizes = {1, 2}, tag = @" + Tag.class.getName() + "(value = \"t\"), types = {})");
		assertEquals(jf.formatAnnotations(JavassistAnnotations.getDeclaredAnnotationSet(JavassistTools.getField(cc, "names"))),
				"@" + Tag.class.getName() + "(value = \"f\")");

		// The lambda in run() is an invokedynamic call of the metafactory
		CtMethod run = JavassistTools.getMethodByName(cc, "run");
		IList<JavassistTools.InvokeDynamicCall> calls = JavassistTools.getInvokeDynamicCalls(run, JavassistTools.getBootstrapMethods(cc));
		assertEquals(calls.size(), 1);
		assertEquals(calls.get(0).call.className, Sample.class.getName());
		assertTrue(calls.get(0).call.methodName.startsWith("lambda$run$"), calls.get(0).call.methodName);
		assertTrue(new JavassistMethods().isLambdaMethod(JavassistTools.getMethodByName(cc, calls.get(0).call.methodName)));
	}
}
