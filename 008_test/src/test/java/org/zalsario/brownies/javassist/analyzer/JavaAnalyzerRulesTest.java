/*
 * Checks how classes are placed in modules, how class path resources given without a root are
 * loaded, the loading modes, the config switches, class references by mode, chained queries and
 * the text scan of source properties. Each test builds a fresh JavaAnalyzer, often over a
 * temporary class folder from classDir, and sets config fields before the analyze call they should
 * affect. Results are compared as joined name lists made by names, or as single values and
 * identities.
 */
package org.zalsario.brownies.javassist.analyzer;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.classloader.ClassPathResource;
import org.zalsario.brownies.core.classloader.ClassPathResources;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.javassist.analyzer.tools.SourceProperties;
import org.zalsario.brownies.test.java.MyChildClass;
import org.zalsario.brownies.test.java.MyClass;
import org.zalsario.brownies.test.java.MyClassAnnotated;
import org.zalsario.brownies.test.java.MyClassBytecode;
import org.zalsario.brownies.test.java.MyClassReferences;

/** Rules and error paths of loading classes (J1) and of the model queries (J3). */
public class JavaAnalyzerRulesTest extends AnalyzerTestBase {

	/** Expressions whose classes are read from the constant pool. */
	static class Exprs {
		/**
		 * Each construct leaves a type in the bytecode: the instanceof test, the cast, the two
		 * array creations and the two caught exception types. testReferences expects exactly these
		 * under Implementation, plus Object and RuntimeException, while Interface keeps only the
		 * Object signature.
		 */
		Object m(Object o) {
			try {
				if (o instanceof java.util.RandomAccess) {
					return (java.util.List<?>) o;
				}
				return new int[1][2];
			} catch (IllegalStateException | UnsupportedOperationException e) {
				return new java.text.Format[0];
			} finally {
				o = null;
			}
		}
	}

	/**
	 * Turns Windows separators into '/' so that expected paths and module names compare equal on
	 * every platform, for example a\b\c becomes a/b/c.
	 */
	static String path(Path p) {
		return p.toString().replace('\\', '/');
	}

	/** Classes from a class folder and from a jar go to modules named by their directory. */
	@Test
	public void testModules() throws Exception {
		// classDir gives a folder holding class files under their package path; moving its top
		// folder org below app/target/classes builds the layout from which the test expects the
		// module name app and the classifier main.
		Path dir = classDir(MyChildClass.class, MyClass.class);
		Path classes = Files.createDirectories(dir.resolve("app/target/classes"));
		Files.move(dir.resolve("org"), classes.resolve("org"));
		JavaAnalyzer ja = analyzer(classes);
		ja.config.supportModules = true;
		// analyzeClassFile takes the path of one class file; the superclass MyClass is then found
		// in the same folder, and assertSame checks that both classes share one module object.
		ClassDef cd = ja.applicationLoader.analyzeClassFile(classes.resolve(PKG.replace('.', '/') + "MyChildClass.class").toString());
		ModuleDef md = cd.getDeclaringModule();
		assertEquals(md.getName() + " " + md.getClassifier(), "app main");
		assertEquals(md.getQualifiedName(), path(classes));
		assertSame(cd.getSuperclass().getDeclaringModule(), md);
		assertEquals(cd.getClassPathResource().getFullPath(), FilePath.of(path(classes), PKG.replace('.', '/') + "MyChildClass.class"));
		assertEquals(cd.getSourceRelativePath().getPath(), "org/zalsario/brownies/test/java/MyChildClass.java");
		// Referenced classes stay in the default module
		assertTrue(ja.app.getClassDef("java.io.PrintStream").getDeclaringModule().isDefaultModule());

		// Jar
		Path jar = dir.resolve("app.jar");
		// Packs the class folder into app.jar. Try-with-resources closes both the jar stream and
		// the Files.walk stream, and each regular file becomes one entry named by its path
		// relative to classes, with '\' replaced because jar entry names use '/'.
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
			// Casting the method reference to Iterable lets the stream drive a plain for loop, so
			// the IOException of Files.copy leaves the test method instead of needing a catch
			// inside a lambda.
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				out.putNextEntry(new JarEntry(classes.relativize(p).toString().replace('\\', '/')));
				Files.copy(p, (OutputStream) out);
			}
		}
		JavaAnalyzer ja2 = analyzer(jar);
		ja2.config.supportModules = true;
		cd = ja2.applicationLoader.analyzeClass(PKG + "MyChildClass");
		assertEquals(cd.getDeclaringModule().getQualifiedName(), path(jar));
		assertTrue(cd.getSuperclass().isBytecodeDefined());
		assertSame(cd.getSuperclass().getDeclaringModule(), cd.getDeclaringModule());

		// The same class in a second module is reported and keeps its first module
		Path dir2 = classDir(MyClass.class);
		// dir2 is a new folder holding MyClass again, analyzed by the first analyzer, in which
		// MyClass already belongs to md; the class keeps md, and a ClassAlreadyHasDeclaringModule
		// problem is expected.
		ja.applicationLoader.analyzeClassFile(dir2.resolve(PKG.replace('.', '/') + "MyClass.class").toString());
		assertSame(ja.app.getClassDef(PKG + "MyClass").getDeclaringModule(), md);
		assertEquals(ja.getProblems().getSingle().getProblem(), JavaAnalyzer.ClassAlreadyHasDeclaringModule);
	}

	/** Class files given without their class path directory, one of them at a wrong place. */
	@Test
	public void testClassPathResources() throws Exception {
		Path dir = classDir(MyChildClass.class);
		Path wrong = dir.resolve("Wrong.class");
		Files.copy(dir.resolve(PKG.replace('.', '/') + "MyChildClass.class"), wrong);
		ClassPathResources cprs = new ClassPathResources();
		// With ofPaths and an empty relative path the resource carries no class path root; the
		// test expects the root to be derived from the package, so the module is named after dir.
		cprs.add(ClassPathResource.ofPaths(FilePath.of(path(dir), PKG.replace('.', '/') + "MyChildClass.class"), FilePath.of("")));
		// This resource names its root, but Wrong.class, a copy of MyChildClass.class, does not
		// sit at its package path; it is expected back as the only resource not loaded.
		ClassPathResource wrongCpr = ClassPathResource.ofRelativePath(FilePath.of(path(dir)), FilePath.of("Wrong.class"));
		cprs.add(wrongCpr);
		JavaAnalyzer ja = analyzer(dir);
		ja.config.supportModules = true;
		ClassPathResources notLoaded = ja.applicationLoader.analyzeClassPathResources(cprs);
		assertEquals(notLoaded.getSingle(), wrongCpr);
		ClassDef cd = ja.app.getClassDef(PKG + "MyChildClass");
		assertEquals(cd.getDeclaringModule().getQualifiedName(), path(dir));
		assertTrue(cd.fileInfo != null);
		// Bulk analysis does not load referenced classes
		assertFalse(ja.app.getClassDef(PKG + "MyClass").isBytecodeDefined());
	}

	@Test
	public void testLoadingModes() {
		// In LAZY mode the superclass is only created by name, and asking isDefined loads it: the
		// first isBytecodeDefined is false, the same call after isDefined is true, so these three
		// asserts must stay in this order.
		JavaAnalyzer ja = new JavaAnalyzer();
		ja.config.loadingMode = JavaAnalyzer.LoadingMode.LAZY;
		ClassDef cd = ja.analyzeClass(MyChildClass.class);
		ClassDef sc = cd.getSuperclass();
		assertFalse(sc.isBytecodeDefined());
		assertTrue(sc.isDefined());
		assertTrue(sc.isBytecodeDefined());

		ja = new JavaAnalyzer();
		ja.analyzeClass(MyChildClass.class);
		assertTrue(ja.app.getClassDef(PKG + "MyClass").isBytecodeDefined());
		assertFalse(ja.app.getClassDef("java.io.PrintStream").isBytecodeDefined());

		ja = new JavaAnalyzer();
		ja.config.loadingMode = JavaAnalyzer.LoadingMode.EAGER;
		ja.analyzeClass(MyChildClass.class);
		assertTrue(ja.app.getClassDef("java.io.PrintStream").isBytecodeDefined());
	}

	@Test
	public void testConfig() {
		JavaAnalyzer ja = new JavaAnalyzer();
		// handleDeclaredAnnotations keeps only the values written in the annotation, so intVal,
		// left to its default by MyClassAnnotated, is null here, whereas JavaAnalyzerTest reads it
		// as 0.
		ja.config.handleDeclaredAnnotations = true;
		ja.config.analyzeMethods = false;
		ja.config.analyzeClassReferences = false;
		ClassDef cd = ja.analyzeClass(MyClassAnnotated.class);
		AnnotationDef ad = cd.getAnnotationsDef().getAnnotationByType(PKG + "MyAnnotation");
		assertEquals(ad.getParametersTyped().getByKey1("strVal").getValue(), "abc");
		assertNull(ad.getParametersTyped().getByKey1("intVal"));
		assertTrue(ad.declared);
		assertTrue(cd.getDeclaredMethods().isEmpty());
		assertEquals(cd.getDeclaredFields().size(), 5);
		assertTrue(cd.getAccessedClasses().isEmpty());

		ja = new JavaAnalyzer();
		ja.config.handleAnnotations = false;
		ja.config.handleGenerics = false;
		cd = ja.analyzeClass(MyClassAnnotated.class);
		assertNull(cd.getAnnotationsDef());
		assertNull(cd.getField("strs").getGenericType());
		// missingMode is changed on the same analyzer before a further class is analyzed:
		// USE_DEFAULT gives an empty annotation holder and the raw type List instead of null,
		// although generics stay switched off.
		ja.config.missingMode = JavaAnalyzer.MissingMode.USE_DEFAULT;
		cd = ja.analyzeClass(MyClassReferences.class);
		assertTrue(cd.getAnnotationsDef().getAnnotations().isEmpty());
		assertEquals(cd.getField("list").getGenericType().toString(), "List");
	}

	/** Class references by mode, super calls, names of methods and parameters. */
	@Test
	public void testReferences() throws Exception {
		JavaAnalyzer ja = analyzer(classDir(Exprs.class));
		ClassDef cd = ja.applicationLoader.analyzeClass(Exprs.class.getName());
		MethodDef md = cd.getMethodByName("m");
		// Local variable types (o, the multi-catch e) and the types of the expressions
		assertEquals(names(md.getReferencedClasses(EnumSet.of(ClassReferencesMode.Implementation)), ClassDef::getName),
				"int[][], java.lang.IllegalStateException, java.lang.Object, java.lang.RuntimeException, "
						+ "java.lang.UnsupportedOperationException, java.text.Format[], java.util.List, java.util.RandomAccess");
		// Interface mode counts only the signature, and m takes and returns Object.
		assertEquals(names(md.getReferencedClasses(EnumSet.of(ClassReferencesMode.Interface)), ClassDef::getName), "java.lang.Object");

		ja = new JavaAnalyzer();
		ClassDef rd = ja.analyzeClass(MyClassReferences.class);
		MethodDef m = rd.getMethodByName("method");
		assertEquals(m.getTypedName() + " " + m.getSimpleTypedName() + " " + m.getQualifiedSimpleName(),
				"method(java.math.BigDecimal) method(BigDecimal) MyClassReferences.method(BigDecimal)");
		assertEquals(m.getParameters().getSingle().getQualifiedName(), PKG + "MyClassReferences.method(java.math.BigDecimal).val");
		assertEquals(names(rd.getReferencedClasses(EnumSet.of(ClassReferencesMode.Annotations)), ClassDef::getName), "");
		// Annotation types, class values given and by default, nested annotation types
		assertEquals(names(ja.analyzeClass(MyClassAnnotated.class).getField("field3").getReferencedClasses(EnumSet.of(ClassReferencesMode.Annotations)),
				ClassDef::getName), "java.lang.Object, java.lang.String, java.math.BigInteger, " + PKG + "MyAnnotation, " + PKG + "MyNestedAnnotation");
		assertTrue(names(rd.getReferencedClasses(EnumSet.of(ClassReferencesMode.GenericInterface)), ClassDef::getName)
				.contains("java.io.Serializable"));

		// getByKey2 finds the child's access by the accessed parent method: super.m1b() sets both
		// super flags, while the implicit super constructor call of the default constructor sets
		// only isAccessSuper.
		ClassDef child = ja.analyzeClass(MyClassBytecode.Child.class);
		ClassDef parent = child.getSuperclass();
		AccessMethod superMethod = child.getMethodByTypedName("m1b()").getAccessMethods().getByKey2(parent.getMethodByTypedName("m1b()"));
		assertTrue(superMethod.isAccessSuper() && superMethod.isAccessSuperMethod());
		AccessMethod superInit = child.getMethodByTypedName("<init>()").getAccessMethods().getByKey2(parent.getMethodByTypedName("<init>()"));
		assertTrue(superInit.isAccessSuper() && !superInit.isAccessSuperMethod());
		AccessMethod thisInit = child.getMethodByTypedName("<init>(boolean)").getAccessMethods().iterator().next();
		assertFalse(thisInit.isAccessSuper());
		assertEquals(names(child.getMethodByTypedName("m1b()").getClientMethods(), MethodDef::getName), "");
		assertTrue(child.getMethodByTypedName("<init>()").isDefaultConstructor());
	}

	/** Annotations, their parameters and their methods through the queries. */
	@Test
	public void testQueries() {
		JavaAnalyzer ja = new JavaAnalyzer();
		ClassDef cd = ja.analyzeClass(MyClassAnnotated.class);
		// Each query works on the result of the previous one: the filter picks the MyAnnotation
		// uses, those annotations are set back to find the annotated parameters, and these
		// parameters lead to their one method.
		ApplicationQueries aq = new ApplicationQueries().setApplication(ja.app).setClasses(java.util.List.of(cd));
		aq.setAnnotationFilter(an -> an.getAnnotationType().getName().equals(PKG + "MyAnnotation"));
		assertEquals(names(aq.getAnnotations(), an -> an.getAnnotationsDef().getQualifiedName()),
				PKG + "MyClassAnnotated, " + PKG + "MyClassAnnotated.field2, " + PKG + "MyClassAnnotated.field3, "
						+ PKG + "MyClassAnnotated.method1(int,int).param0, " + PKG + "MyClassAnnotated.method1(int,int).param1");
		aq.setAnnotations(aq.getAnnotations());
		assertEquals(names(aq.getParameters(), ParameterDef::getName), "param0, param1");
		aq.setParameters(aq.getParameters());
		assertEquals(names(aq.getMethods(), MethodDef::getTypedName), "method1(int,int)");
		assertTrue(new ApplicationQueries().setApplication(ja.app).getCompilationUnits().isEmpty());
	}

	/** Source properties look at the source without comments; literals are no comments. */
	@Test
	public void testSourceProperty() {
		SourceProperty sp = new SourceProperties.OverrideSourceProperty();
		assertTrue(sp.needsParsedSource("class A { @Override public String toString() { return \"\"; } }"));
		assertTrue(sp.needsParsedSource("class A { @java.lang.Override\n void m() {} }"));
		// needsParsedSource scans the raw text: line and block comments are skipped, and
		// @Overrides does not match as it is a longer name.
		assertFalse(sp.needsParsedSource("class A { // @Override\n /* @Override */ @Overrides void m() {} }"));
		// Comment markers in literals start no comment
		assertTrue(sp.needsParsedSource("class A { String s = \"/*\"; char c = '\\''; @Override void m() {} }"));
		// The value is read up to the closing parenthesis, which a literal may hold
		sp = new SourceProperties.SuppressWarningsUnusedSourceProperty();
		// The parenthesis inside the string "a)" does not end the value, so the scan goes on to
		// the real closing parenthesis and finds unused.
		assertTrue(sp.needsParsedSource("@SuppressWarnings({\"a)\", \"unused\"}) class A {}"));
		assertFalse(sp.needsParsedSource("@SuppressWarnings(\"rawtypes\") class A { String s = \"unused\"; }"));
	}
}
