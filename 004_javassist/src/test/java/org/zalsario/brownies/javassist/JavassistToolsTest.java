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

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.Opcode;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.reflect.Access;
import org.zalsario.brownies.core.reflect.ClassType;
import org.zalsario.brownies.core.reflect.NestedClassType;
import org.zalsario.brownies.core.reflect.ReflectAnnotations;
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

		void call(List<Object> list, CharSequence cs) {
			list.add(cs);
			Math.max(1L, 2L);
		}
	}

	@Retention(RetentionPolicy.CLASS)
	@interface Marker {
	}

	enum Size {
		SMALL(1);

		@Marker
		final int value;

		Size(int value) {
			this.value = value;
		}
	}

	static Object anonymous = new Object() {
	};

	static Object getLocal() {
		class Local {
		}
		return new Local();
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
		assertEquals(JavassistImpl.REFLECT.getClassDeclaringClass(getCtClass(anonymous.getClass())).getClassName(),
				JavassistToolsTest.class.getName());
		assertEquals(JavassistTools.getClassType(getCtClass(Tag.class)), ClassType.INTERFACE);
		assertEquals(JavassistTools.getClassType(getCtClass(Size.class)), ClassType.ENUM);

		assertEquals(JavassistTools.getRefAllTypes(sample).getClassNames(), List.of(Sample.class.getName(), Base.class.getName(),
				"java.lang.Object", "java.lang.Runnable", "java.io.Serializable", "java.lang.Comparable"));
		assertTrue(JavassistTools.isAssignableFrom(JavassistTools.getClass("java.lang.Comparable"), sample));
		assertFalse(JavassistTools.isAssignableFrom(sample, JavassistTools.getClass("java.lang.Comparable")));
		assertTrue(JavassistTools.compareByDependency(getCtClass(Base.class), sample) < 0);

		// Interfaces have no superclass, arrays extend Object and implement Cloneable and Serializable
		assertNull(JavassistTools.getRefSuperclass(getCtClass(Tag.class)).getClassName());
		CtClass array = JavassistTools.getClass("java.lang.String[]");
		assertEquals(JavassistTools.getRefSuperclass(array).getClassObject().getName(), "java.lang.Object");
		assertEquals(JavassistTools.getNameInterfaces(array).getClassNames(), List.of("java.lang.Cloneable", "java.io.Serializable"));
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
		CtMethod sum = JavassistTools.addMethod(gen, "public int sum(int a, int b) { return a + b; }");
		assertEquals(JavassistTools.getParameterNames(sum), List.of("arg0", "arg1"));

		// The generic method type holds one annotation set per parameter
		CtBehavior ctor = getCtClass(Sample.class).getDeclaredConstructors()[0];
		assertEquals(JavassistTools.getGenericMethodType(ctor).getParameterAnnotations().get(2).toString(), "@" + Tag.class.getName() + "(value=\"p\")");
		// Parameter annotations are listed as the class file holds them, matched against the last parameters
		IList<JavassistAnnotations.AnnotationSetCt> pas = JavassistAnnotations.getDeclaredParameterAnnotationSet(innerCtor);
		assertEquals(pas.get(pas.size() - 1).getAnnotations().getSingle().getParameters().getByKey1("value").getValue(), "q");
		assertEquals(JavassistAnnotations.getDeclaredParameterAnnotationSet(JavassistTools.getMethodByName(getCtClass(Sample.class), "add")).size(), 0);
		// Annotations of class retention are read as well
		JavaFormatter jf = new JavaFormatter();
		assertEquals(jf.formatAnnotations(JavassistAnnotations.getDeclaredAnnotationSet(JavassistTools.getField(getCtClass(Size.class), "value"))),
				"@" + Marker.class.getName());

		// All defaults: bytecode and reflection give the same text
		jf.setSortAnnotationsProps(true);
		Info info = Sample.class.getMethod("run").getAnnotation(Info.class);
		assertEquals(jf.formatAnnotation(JavassistAnnotations.getDefaultAnnotationValue(getCtClass(Info.class))),
				jf.formatAnnotation(ReflectAnnotations.getAnnotationValue(info)));
	}

	@Test
	public void methodsAndCallTypes() throws Exception {
		CtClass cc = getCtClass(Sample.class);
		assertEquals(JavassistTools.getMethodByName(cc, "add(JI)I").getName(), "add");
		assertNull(JavassistTools.getMethodByName(cc, "add(II)I"));
		assertNull(JavassistTools.getMethodByName(cc, "missing"));
		cc.addMethod(CtNewMethod.make("void add(String s) {}", cc));
		try {
			expectThrows(IllegalArgumentException.class, () -> JavassistTools.getMethodByName(cc, "add"));
		} finally {
			cc.removeMethod(JavassistTools.getMethodByName(cc, "add(Ljava/lang/String;)V"));
		}

		// Types on the stack at each call: receiver and arguments, long taking two slots
		CtMethod call = JavassistTools.getMethodByName(cc, "call");
		IList<String> types = GapList.create();
		CodeIterator ci = call.getMethodInfo2().getCodeAttribute().iterator();
		while (ci.hasNext()) {
			int pos = ci.next();
			int op = ci.byteAt(pos);
			if (op == Opcode.INVOKEINTERFACE || op == Opcode.INVOKESTATIC) {
				types.add(BytecodeTools.getCallTypes(call, pos).map(CtClass::getName).toString());
			}
		}
		assertEquals(types, List.of("[java.util.List, java.lang.CharSequence]", "[long, long]"));
		expectThrows(RuntimeException.class, () -> BytecodeTools.getCallTypes(call, 0));
	}
}
