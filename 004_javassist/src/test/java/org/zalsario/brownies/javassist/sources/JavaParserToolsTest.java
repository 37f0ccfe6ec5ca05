package org.zalsario.brownies.javassist.sources;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.ObjectCreationExpr;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.reflect.NestedClassType;
import org.zalsario.brownies.javassist.JavaFormatter;

/** Job J12: parse a source, list its types, imports and annotations, resolve names. */
public class JavaParserToolsTest {

	static final String SRC = String.join("\n",
			"package a.b;",
			"",
			"import java.util.List;",
			"import java.util.function.Supplier;",
			"import static java.lang.Math.max;",
			"import java.io.*;",
			"",
			"/** The outer class */",
			"@SuppressWarnings({\"unused\", \"rawtypes\"})",
			"public class Outer<T extends Number> extends Base implements Runnable {",
			"	@Deprecated",
			"	int a, b;",
			"	List<String> names;",
			"	static Runnable r1 = new Runnable() { public void run() {} };",
			"",
			"	public void run() {",
			"		class Local { }",
			"		Object o = new Object() {",
			"			Supplier<Object> s = () -> new Object() {};",
			"		};",
			"	}",
			"	void set(List<String> list, String[] values, int count) { }",
			"	void other() {",
			"		class Local { }",
			"	}",
			"	static class Nested {",
			"		Object x = new Object() {};",
			"	}",
			"	class Inner { }",
			"	enum Kind { A { void f() {} }, B; int k; }",
			"	interface Api { class Impl {} }",
			"}",
			"class Second { }",
			"");

	static final JavaParserReader reader = new JavaParserReader();

	@Test
	public void parseAndQuerySource() {
		CompilationUnit cu = reader.parseCompilationUnit(SRC);
		assertEquals(JavaParserTools.getPackageName(cu), "a.b");
		assertEquals(reader.printOriginal(cu), SRC);

		// All types with the names of their class files, in source order
		Map<Node, String> types = JavaParserTools.getAllTypesMap(cu);
		assertEquals(List.copyOf(types.values()), List.of("a.b.Outer", "a.b.Outer$1", "a.b.Outer$1Local", "a.b.Outer$2",
				"a.b.Outer$2$1", "a.b.Outer$2Local", "a.b.Outer$Nested", "a.b.Outer$Nested$1", "a.b.Outer$Inner",
				"a.b.Outer$Kind", "a.b.Outer$Kind$1", "a.b.Outer$Api", "a.b.Outer$Api$Impl", "a.b.Second"));

		// Imports
		assertEquals(JavaParserImports.getImportedClasses(cu), Set.of("java.util.List", "java.util.function.Supplier", "java.lang.Math"));
		JavaParserImports.ImportSolver is = new JavaParserImports.ImportSolver(cu);
		assertEquals(is.getQualifiedTypeName("List"), "java.util.List");
		assertEquals(is.getQualifiedTypeName("String"), "java.lang.String");
		assertEquals(is.getQualifiedTypeName("Base"), "a.b.Base");
		assertEquals(is.getQualifiedMemberName("max"), "java.lang.Math.max");
		assertTrue(is.getHasTypeWildcards());

		// Annotations as written and resolved
		TypeDeclaration<?> outer = JavaParserTools.getDefaultType(cu);
		JavaFormatter jf = new JavaFormatter();
		assertEquals(jf.formatAnnotations(JavaParserTools.getAnnotations(outer)), "@SuppressWarnings(value = {\"unused\", \"rawtypes\"})");
		assertEquals(jf.formatAnnotations(JavaParserAnnotations.getAnnotations((Node) outer, JavaParserAnnotations.ResolveMode.TRY_RESOLVE)),
				"@java.lang.SuppressWarnings(value = {\"unused\", \"rawtypes\"})");

		// Classes parsed, imported and generated
		JavaSourceAnalyzer jsa = new JavaSourceAnalyzer();
		jsa.analyze(cu);
		jsa.analyze(reader.parseCompilationUnit("package g; import javax.annotation.Generated; @Generated(\"x\") class G { @Generated(\"y\") class N {} }"));
		assertEquals(jsa.getParsedClasses(), Set.of("a.b.Outer", "a.b.Second", "g.G"));
		assertEquals(jsa.getImportedClasses().size(), 4);
		assertEquals(jsa.getGeneratedClasses(), Set.of("g.G", "g.G.N"));

		// Resolved names of a field and a method
		VariableDeclarator names = JavaParserTools.getField((ClassOrInterfaceDeclaration) outer, "names");
		assertEquals(JavaParserResolver.getResolvedName(names), "java.util.List<java.lang.String>");
		MethodDeclaration set = (MethodDeclaration) JavaParserTools.getMethods(outer, "set").getSingle();
		assertEquals(JavaParserTools.getQualifiedName(set), "a.b.Outer.set(List, String[], int)");
		assertEquals(JavaParserResolver.getResolvedName(set), "set(java.util.List<java.lang.String>,java.lang.String[],int)");

		// Declarations of all units in source order
		JavaParserQueries qs = new JavaParserQueries().setCompilationUnit(cu);
		assertEquals(qs.getFieldDeclarations().map(fd -> fd.getVariable(0).getNameAsString()), List.of("a", "names", "r1", "s", "x", "k"));
		assertEquals(qs.getCallableDeclarations().map(cd -> cd.getNameAsString()), List.of("run", "run", "set", "other", "f"));
	}

	@Test
	public void typesAndMembers() {
		CompilationUnit cu = reader.parseCompilationUnit(SRC);
		Map<String, NestedClassType> ncts = new TreeMap<>();
		for (TypeDeclaration<?> td : JavaParserTools.getTypes(cu)) {
			ncts.put(td.getNameAsString(), JavaParserTools.getNestedClassType(td));
		}
		assertEquals(ncts.toString(), "{Api=NESTED_CLASS, Impl=NESTED_CLASS, Inner=INNER_CLASS, Kind=NESTED_CLASS, "
				+ "Local=LOCAL_CLASS, Nested=NESTED_CLASS, Outer=TOP_LEVEL, Second=TOP_LEVEL}");

		// Fields include enum constants; names are qualified by the class file name of their type
		TypeDeclaration<?> outer = JavaParserTools.getType(cu, "Outer");
		TypeDeclaration<?> kind = JavaParserTools.getType(cu, "Kind");
		assertEquals(JavaParserTools.getFields((Node) kind).map(JavaParserTools::getQualifiedName),
				List.of("a.b.Outer$Kind.A", "a.b.Outer$Kind.B", "a.b.Outer$Kind.k"));
		assertEquals(JavaParserTools.getFields((Node) outer).size(), 4);
		ObjectCreationExpr anon = cu.findFirst(ObjectCreationExpr.class).get();
		assertTrue(JavaParserTools.isAnonymousClass(anon));
		assertEquals(JavaParserTools.getQualifiedName(anon), "a.b.Outer$1");
		assertEquals(JavaParserTools.getQualifiedName(JavaParserTools.getCallableMethods(anon).getSingle()), "a.b.Outer$1.run()");

		assertEquals(JavaParserTools.getSuperclass(outer, false), "a.b.Base");
		TypeDeclaration<?> list = reader.parseCompilationUnit("import java.util.*; class L extends ArrayList<String> {}").getType(0);
		assertEquals(JavaParserTools.getSuperclass(list, true), "java.util.ArrayList");
		assertEquals(JavaParserTools.getSuperclass(kind, true), "java.lang.Enum");
		assertEquals(JavaParserTools.getTypeName(StaticJavaParser.parseType("java.util.Map.Entry<String, int[]>[]")), "java.util.Map.Entry[]");

		VariableDeclarator a = JavaParserTools.getField((ClassOrInterfaceDeclaration) outer, "a");
		assertTrue(JavaParserTools.isElementAnnotated(JavaParserTools.getFieldDeclaration(a), "java.lang.Deprecated"));
		assertFalse(JavaParserTools.isElementAnnotated(JavaParserTools.getFieldDeclaration(a), "a.b.Deprecated2"));
		assertNull(JavaParserTools.getField((ClassOrInterfaceDeclaration) outer, "c"));
		MethodDeclaration run = (MethodDeclaration) JavaParserTools.getMethods(outer, "run").getSingle();
		assertEquals(JavaParserTools.getMethodReturnType(run), "void");
		assertEquals(JavaParserTools.getParentNode(run.getBody().get(), TypeDeclaration.class), outer);
	}

	@Test
	public void parseErrorsAndSourceText() {
		String bad = "class A { void m( }";
		assertNull(reader.parseCompilationUnit(bad));
		RuntimeException e = expectThrows(RuntimeException.class, () -> JavaParserTools.parseCompilationUnit(JavaParserTools.getParser(), bad));
		assertTrue(e.getMessage().contains("Parse error"), e.getMessage());
		assertNull(reader.readCompilationFile(FilePath.of("/nonexistent/A.java")));
		expectThrows(RuntimeException.class, () -> reader.parseCompilationFile(FilePath.of("/nonexistent/A.java")));

		CompilationUnit cu = reader.parseCompilationUnit(SRC);
		VariableDeclarator names = cu.findFirst(VariableDeclarator.class, v -> v.getNameAsString().equals("names")).get();
		assertEquals(JavaParserSource.getSource(SRC, JavaParserTools.getFieldDeclaration(names)), "List<String> names;");
		assertEquals(JavaParserSource.getLineStart(names), Integer.valueOf(13));
	}
}
