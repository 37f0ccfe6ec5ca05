package org.zalsario.brownies.core.reflect;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.annotation.ElementType;
import java.util.List;
import java.util.Map;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.core.reflect.ReflectAnnotations.IAnnotationSet;
import org.zalsario.brownies.core.reflect.ReflectAnnotations.IAnnotationVal;

/** Creating, copying and invoking through reflection; class names; annotations of java.lang.annotation. */
public class ReflectToolsTest {

	static class Bean {
		private String name;
		int count;

		private Bean() {
		}

		Bean(int count) {
			this.count = count;
		}

		Bean(String name) {
			throw new IllegalStateException(name);
		}

		void setName(String name) {
			this.name = "set:" + name;
		}

		private String describe(String prefix) {
			return prefix + this.name + this.count;
		}
	}

	static class SubBean extends Bean {
		long extra;

		SubBean() {
			super(0);
		}
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	@interface Tag {
		String[] value();

		ElementType kind() default ElementType.TYPE;

		Class<?> type() default Object.class;
	}

	@Tag({ "a", "b" })
	@Deprecated
	static class Tagged {
	}

	@Test
	public void testCreateAndCopy() throws Exception {
		Bean b = ReflectTools.create(Bean.class);
		ReflectTools.setAnyBeanValue(b, "name", "x");
		ReflectTools.setAnyBeanValue(b, "count", 3);
		assertEquals(b.name, "set:x");
		assertEquals(b.count, 3);
		expectThrows(IllegalArgumentException.class, () -> ReflectTools.setAnyBeanValue(b, "size", 1));

		// The constructor is chosen by the arguments; an exception of the constructor passes through
		assertEquals(ReflectTools.create(Bean.class, 7).count, 7);
		expectThrows(IllegalStateException.class, () -> ReflectTools.create(Bean.class, "boom"));
		expectThrows(IllegalArgumentException.class, () -> ReflectTools.create(Bean.class, 1L));
		assertEquals(ReflectTools.<SubBean> create(SubBean.class.getName()).getClass(), SubBean.class);

		SubBean sb = ReflectTools.create(SubBean.class);
		sb.extra = 5;
		ReflectTools.copy(b, sb);
		assertEquals(((Bean) sb).name, "set:x");
		assertEquals(sb.extra, 5);
		SubBean c = ReflectTools.clone(sb);
		assertEquals(c.count, 3);
		assertEquals(c.extra, 5);
		expectThrows(IllegalArgumentException.class, () -> ReflectTools.assign(sb, b));

		assertEquals((String) ReflectTools.invokeMethod(ReflectTools.getAnyMethod(SubBean.class, "describe", String.class),
				sb, "-"), "-set:x3");
		expectThrows(IllegalArgumentException.class,
				() -> ReflectTools.invokeMethod(ReflectTools.getAnyMethod(Bean.class, "describe", String.class), "no bean", "-"));
		assertNull(ReflectTools.getAnyMethod(SubBean.class, "describe"));
		assertEquals(ReflectTools.getAnyField(SubBean.class, "name").getDeclaringClass(), Bean.class);
	}

	@Test
	public void testClasses() {
		assertSame(ReflectTools.getClass("int[][]"), int[][].class);
		assertSame(ReflectTools.getClass("java.util.Map$Entry[]"), Map.Entry[].class);
		expectThrows(WrapperException.class, () -> ReflectTools.getClass("a.Missing"));
		assertEquals(ReflectTools.getName(String[].class), "java.lang.String[]");
		assertEquals(ReflectTools.getSourceName(String[].class), "String[]");
		assertEquals(ReflectTools.getSourceName(Map.Entry.class), "java.util.Map.Entry");

		Object anonymous = new Object() {
		};
		class Local {
		}
		assertEquals(ReflectTools.getNestedClassType(anonymous.getClass()), NestedClassType.ANONYMOUS_CLASS);
		assertEquals(ReflectTools.getNestedClassType(Local.class), NestedClassType.LOCAL_CLASS);
		assertEquals(ReflectTools.getNestedClassType(Bean.class), NestedClassType.NESTED_CLASS);
		assertEquals(ReflectTools.getNestedClassType(ReflectToolsTest.class), NestedClassType.TOP_LEVEL);

		String name = "java.lang.String";
		assertSame(ReflectTypes.StandardClasses.getSourceName("java.util.List"), "java.util.List");
		assertEquals(ReflectTypes.StandardClasses.getSourceName(name + "[]"), "String[]");
		assertTrue(ReflectTypes.getJavaLangTypes().containsAll(List.of(name, "java.lang.Runnable", "java.lang.Override")));
		assertFalse(ReflectTypes.getJavaLangTypes().contains("java.lang.StringLatin1"));
		assertTrue(ReflectTypes.isConstantClass(name));
		assertFalse(ReflectTypes.isConstantClass("void"));
		assertSame(ReflectTypes.toPrimitiveClass(Integer.class), int.class);
		assertSame(ReflectTypes.toNonPrimitiveClass(char.class), Character.class);
		assertEquals(ReflectTypes.getDefaultValue(double.class), 0.0);
		assertNull(ReflectTypes.getDefaultValue(Integer.class));
	}

	@Test
	public void testClassNames() {
		assertEquals(ClassTools.getLocalNameByDotOrDollar("a.b.C$D"), "D");
		assertNull(ClassTools.getParentNameByDollar("a.b.C"));
		assertEquals(ClassTools.getParentNameByDotOrDollar("a.b.C$D"), "a.b.C");
		assertEquals(ClassTools.getAfterFirstNameByDotOrDollar("Map.Entry$X"), "Entry$X");
		assertNull(ClassTools.getAfterFirstNameByDotOrDollar("Map"));
		assertEquals(ClassTools.getFullNameByDollar("java.util.Map", "Entry.X"), "java.util.Map$Entry$X");
		assertEquals(ClassTools.getFullNameByDot("", "A"), "A");
		assertEquals(ClassTools.getPackageNames("a.b.C$D"), List.of("a", "a.b"));
		assertEquals(ClassTools.getParentNames("a.A$B$C"), List.of("a.A", "a.A$B"));
		assertTrue(ClassTools.getParentNames("a.A").isEmpty());
		assertEquals(ClassTools.getCommonBasePackageForPackages("a.b.c", "a.b.d"), "a.b");
		assertNull(ClassTools.getCommonBasePackageForPackages("a.b", "c.b"));
		assertEquals(ClassTools.getClassFileFromClass("a.b.C$D"), "a/b/C$D.class");
		assertEquals(ClassTools.getParentPackage("C"), "");

		assertEquals(ClassTools.getArrayDimensions("List<int[]>[][]"), "[][]");
		assertEquals(ClassTools.getBaseName("List<int[]>[]"), "List");
		assertEquals(ClassTools.getClassBaseName("int[][]"), "int");
		assertEquals(ClassTools.getClassType("void"), ClassType.PRIMITVE);
		assertEquals(ClassTools.getClassType("a.B[]"), ClassType.ARRAY);

		assertEquals(ClassTools.getNestedClassType("a.B"), NestedClassType.TOP_LEVEL);
		assertEquals(ClassTools.getNestedClassType("a.B$C"), NestedClassType.NESTED_CLASS);
		assertEquals(ClassTools.getNestedClassType("a.B$12"), NestedClassType.ANONYMOUS_CLASS);
		assertEquals(ClassTools.getNestedClassType("a.B$1Local"), NestedClassType.LOCAL_CLASS);
		assertFalse(ClassTools.isAnonymousClass("a.B12"));

		assertTrue(ClassTools.isClassDeclaredInPackage("a.b.C$D", "a.b"));
		assertFalse(ClassTools.isClassDeclaredInPackage("a.b.c.D", "a.b"));
		assertTrue(ClassTools.isClassDeclaredInPackageTree("a.b.c.D", "a.b"));
		assertFalse(ClassTools.isClassDeclaredInPackageTree("a.bc.D", "a.b"));
		assertTrue(ClassTools.isClassDeclaredInClass("a.B$C", "a.B"));
		assertFalse(ClassTools.isClassDeclaredInClass("a.B$C$D", "a.B"));
		assertTrue(ClassTools.isClassDeclaredInClassTree("a.B$C$D", "a.B"));
		assertFalse(ClassTools.isClassDeclaredInClassTree("a.BC", "a.B"));
	}

	@Test
	public void testAnnotations() {
		IAnnotationSet as = ReflectAnnotations.getAnnotations(GapList.create(Tagged.class.getAnnotations()));
		assertTrue(AnnotationTools.isAnnotatedWith(as, Deprecated.class.getName()));
		assertTrue(AnnotationTools.isAnnotatedWithAny(as, "x.Y", Tag.class.getName()));
		assertFalse(AnnotationTools.isAnnotatedWith(as, n -> n.endsWith("Override")));

		IAnnotationVal tag = as.getAnnotations().getByKey1(Tag.class.getName());
		assertEquals(AnnotationTools.getAnnotationStringListValue(tag), List.of("a", "b"));
		assertEquals(tag.getParameters().getByKey1("kind").getValue(), "TYPE");
		assertEquals(tag.getParameters().getByKey1("type").getValue(), "java.lang.Object");
		assertEquals(tag.getParameters().getByKey1("value").getType().getClassName(), "java.lang.String[]");
		assertNull(AnnotationTools.getAnnotationValue(as.getAnnotations().getByKey1(Deprecated.class.getName())));
		assertEquals(((ReflectAnnotations.AnnotationSet<?, ?>) as).format(true),
				"@Tag(kind=\"TYPE\", type=\"java.lang.Object\", value={\"a\", \"b\"}) @Deprecated(forRemoval=false, since=\"\")");
	}
}
