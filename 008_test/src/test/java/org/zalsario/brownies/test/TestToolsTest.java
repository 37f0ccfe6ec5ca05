/*
 * Checks the TestTools normalizers that make test output the same on every run: sorted collections
 * and graphs, numbered lambda names and object references, placeholders in file paths, javassist
 * and analyzer names, and annotation text. Most tests build a string with run-dependent parts and
 * compare its normalized form to a fixed text. The last test starts the Echo main class in a new
 * Java process.
 */
package org.zalsario.brownies.test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.function.Supplier;

import javassist.ClassPool;
import javassist.CtClass;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.files.FileTools;
import org.zalsario.brownies.core.graph.Graph;
import org.zalsario.brownies.core.reflect.ReflectAnnotations;
import org.zalsario.brownies.javassist.analyzer.JavaAnalyzer;
import org.zalsario.brownies.tools.dev.tools.JavaOptions;

public class TestToolsTest {

	/** Main class run by the Java tool tests: prints its arguments. */
	public static class Echo {
		public static void main(String[] args) {
			System.out.println("echo " + String.join(" ", args));
		}
	}

	/** T5: collections and graphs print the same whatever their order. */
	@Test
	public void testFormatCollectionAndGraph() {
		// HashSet order is unspecified; the printed form is sorted.
		assertEquals(TestTools.formatCollection(new HashSet<>(List.of("b", "c", "a"))), "[a, b, c]");
		Graph<String> g = new Graph<>();
		g.addEdge("b", "a");
		g.addEdge("a", "c");
		// Edges are sorted as well: "a -> c" comes before "b -> a" although it was added later.
		assertEquals(TestTools.formatGraph(g), "Nodes: [a, b, c]\nEdges: [a -> c, b -> a]");
	}

	/** Lambda names of the running Java become numbered in order of appearance. */
	@Test
	public void testLambdas() {
		Runnable r1 = () -> {};
		Supplier<String> r2 = () -> "";
		String name = TestToolsTest.class.getName();
		// r1 shows up twice but gets $0 and then $2, so numbers go by occurrence in the text, not
		// by lambda.
		assertEquals(TestTools.normalizeLambda(r1 + " " + r2 + " " + r1), name + "$$Lambda$0 " + name + "$$Lambda$1 " + name + "$$Lambda$2");
		// Everything after the number, the "/..." part and the "@..." hash, is dropped.
		assertEquals(TestTools.normalizeLambda("$$Lambda$14/1234567@1b6d3586"), "$$Lambda$0");
		// The enclosing method names such as main or static$run go away together with the number;
		// the count restarts for each call.
		assertEquals(TestTools.formatLambda("at A.lambda$main$3(A.java) at B.lambda$7 at C.lambda$static$run$12"), "at A.lambda$0(A.java) at B.lambda$1 at C.lambda$2");
	}

	@Test
	public void testFormatReferences() {
		// Both the hash after the class name and the word after the lone "@" become "@0".
		assertEquals(TestTools.formatObjectReference("org.test.Test@12a532 @Override"), "org.test.Test@0 @0");
		Object o = new Object();
		// o is printed twice and gets @0 and @2: as with lambdas, each occurrence gets the next
		// number.
		String text = o + " " + new Object() + " " + o;
		assertEquals(TestTools.formatJavaLangObject(text), "java.lang.Object@0 java.lang.Object@1 java.lang.Object@2");
		assertEquals(TestTools.formatJavaLangObject(o.toString()), "java.lang.Object@0");
		assertEquals(TestTools.formatEnumValueOf("E valueOf(String name$)"), "E valueOf(String name)");
		// Only "\r\n" becomes "\n"; a lone "\r" stays.
		assertEquals(TestTools.formatOutput("a\r\nb\rc\n"), "a\nb\rc\n");
	}

	/** Paths below the current, test data, home and class directories get placeholders, in this order. */
	@Test
	public void testFormatFilePath() {
		FilePath home = FilePath.of(TestConst.BROWNIES_DIR);
		FilePath currDir = home.get("001_castor");
		new TestBase().run(() -> {
			FileTools.changeDir(currDir);
			// The ";" separator becomes ":", and each path gets the placeholder of the directory
			// it lies below.
			assertEquals(TestTools.formatFilePath(currDir.get("a.txt").getPath() + ";" + TestConst.TEST_DIR + "/b.txt"), "USER_DIR/a.txt:TEST_DIR/b.txt");
			assertEquals(TestTools.formatFilePath("file://" + currDir.getPath() + "/x"), "file:///USER_DIR/x");
			// Backslashes become slashes and bin/main becomes CLASSES_DIR; the home placeholder
			// applies because the file is not below the current 001_castor folder.
			assertEquals(TestTools.formatFilePath(home.get("002_core\\bin\\main\\A.class").getPath()), "BROWNIES_HOME/002_core/CLASSES_DIR/A.class");
			// The relative Gradle test class folder is replaced as well.
			assertEquals(TestTools.formatFilePath("build/classes/java/test/B.class"), "TEST_CLASSES_DIR/B.class");
			assertEquals(TestTools.formatFilePath(null), "null");
		});
	}

	/** javassist classes and methods, and the class definitions of the analyzer. */
	@Test
	public void testFormatClasses() throws Exception {
		CtClass cc = ClassPool.getDefault().get("java.lang.String");
		assertEquals(TestTools.formatCtClass(cc), "java.lang.String");
		// The method is printed with its JVM descriptor, "()I" for no arguments returning int.
		assertEquals(TestTools.formatCtMethod(cc.getDeclaredMethod("length")), "java.lang.String.length()I");
		JavaAnalyzer ja = new JavaAnalyzer();
		// TestValues comes first, yet both results are sorted by name; true gives simple names.
		List<org.zalsario.brownies.javassist.analyzer.ClassDef> cds = List.of(ja.analyzeClass(TestValues.class), ja.analyzeClass(TestConst.class));
		assertEquals(TestTools.formatClassNames(cds, true), "[TestConst, TestValues]");
		assertEquals(TestTools.formatClassNames(cds, false), "[org.zalsario.brownies.test.TestConst, org.zalsario.brownies.test.TestValues]");
	}

	@Retention(RetentionPolicy.RUNTIME)
	@interface Tag {
		String name();
		int[] nums() default {};
		Class<?> type() default Object.class;
	}

	/** Annotations print with their parameters sorted by name. */
	@Test
	public void testFormatAnnotations() throws Exception {
		Method m = TestToolsTest.class.getDeclaredMethod("annotated");
		String tag = "@org.zalsario.brownies.test.TestToolsTest$Tag(name = \"x\", nums = {2, 1}, type = java.lang.String.class)";
		// The parameters are declared as type, name, nums but printed sorted by name; the array
		// keeps its order {2, 1}; the default values of Deprecated are printed too.
		assertEquals(TestTools.formatAnnotations(m.getAnnotations()), tag + " @java.lang.Deprecated(forRemoval = false, since = \"\")");
		assertEquals(TestTools.formatAnnotation(m.getAnnotation(Tag.class)), tag);
		assertEquals(TestTools.formatAnnotationSetList(GapList.create(ReflectAnnotations.getAnnotations(GapList.create(m.getAnnotation(Tag.class))))), "[" + tag + "]");
		assertEquals(TestTools.formatAnnotationVal(null), "null");
	}

	@Tag(type = String.class, name = "x", nums = { 2, 1 })
	@Deprecated
	void annotated() {
	}

	/** The Java tool of the running Java version, or of a Java home, runs a program in a new process. */
	@Test
	public void testCreateJavaTool() {
		JavaOptions opts = new JavaOptions().setMainClass(Echo.class.getName()).setArgs(GapList.create("a b", "c"));
		// The cast picks the JavaVersion overload; with null, the running Java version is used.
		assertEquals(TestTools.createJavaTool((org.zalsario.brownies.tools.dev.jvm.JavaEnvironment.JavaVersion) null).run(opts), "echo a b c\n");
		// With a Java home the class path is passed explicitly; only the start of the output is
		// checked.
		String out = TestTools.createJavaTool(FilePath.of(System.getProperty("java.home"))).run(opts.setClassPath(System.getProperty("java.class.path")));
		assertTrue(out.startsWith("echo a b c"), out);
	}
}
