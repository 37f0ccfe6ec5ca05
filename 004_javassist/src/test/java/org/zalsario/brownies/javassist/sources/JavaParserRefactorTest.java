package org.zalsario.brownies.javassist.sources;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.List;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.core.reflect.Access;

/** Job J14: JavaParserRefactor edits a parsed source. */
public class JavaParserRefactorTest {

	static final String SRC = String.join("\n",
			"/*",
			" * Header",
			" */",
			"package p;",
			"",
			"import java.util.List;",
			"import java.io.Serializable;",
			"",
			"public class Item extends Base implements Serializable, Comparable<Item> {",
			"	@SuppressWarnings(\"rawtypes\")",
			"	private List list;",
			"	int unused;",
			"",
			"	public int compareTo(Item o) throws java.io.IOException, IllegalStateException {",
			"		return 0;",
			"	}",
			"}",
			"");

	@Test
	public void refactorSource() {
		CompilationUnit cu = new JavaParserReader().parseCompilationUnit(SRC);
		ClassOrInterfaceDeclaration cls = (ClassOrInterfaceDeclaration) cu.getType(0);
		VariableDeclarator list = JavaParserTools.getField(cls, "list");
		FieldDeclaration listDecl = JavaParserTools.getFieldDeclaration(list);
		MethodDeclaration compareTo = cls.getMethodsByName("compareTo").get(0);

		JavaParserRefactor jpr = new JavaParserRefactor();
		assertEquals(jpr.getFileHeader(cu), "\n * Header\n ");
		jpr.addAnnotation(cls, "javax.annotation.Generated");
		jpr.addSuppressWarnings(listDecl, "unchecked");
		jpr.setVisibility(listDecl, Access.PROTECTED);
		jpr.setVisibility(cls, Access.PACKAGE);
		jpr.removeField(JavaParserTools.getField(cls, "unused"));
		jpr.removeImplements(cls, "java.io.Serializable", true);
		jpr.setClassExtends(cls, "q.NewBase", false);
		assertTrue(jpr.removeThrownException(compareTo, "IllegalStateException"));
		assertFalse(jpr.removeThrownException(compareTo, "IOException"));
		jpr.setFileHeader(cu, "Copyright");

		assertEquals(cu.toString(), String.join("\n",
				"/*",
				" * Copyright",
				" */",
				"package p;",
				"",
				"import java.util.List;",
				"import javax.annotation.Generated;",
				"import q.NewBase;",
				"",
				"@Generated",
				"class Item extends NewBase implements Comparable<Item> {",
				"",
				"    @SuppressWarnings({ \"rawtypes\", \"unchecked\" })",
				"    protected List list;",
				"",
				"    public int compareTo(Item o) throws java.io.IOException {",
				"        return 0;",
				"    }",
				"}",
				""));
	}

	@Test
	public void rulesAndErrors() {
		CompilationUnit cu = new JavaParserReader().parseCompilationUnit(SRC);
		ClassOrInterfaceDeclaration cls = (ClassOrInterfaceDeclaration) cu.getType(0);
		FieldDeclaration listDecl = JavaParserTools.getFieldDeclaration(JavaParserTools.getField(cls, "list"));
		JavaParserRefactor jpr = new JavaParserRefactor();

		// A warning already suppressed is not added again, an annotation already there neither
		jpr.addSuppressWarnings(listDecl, "rawtypes");
		assertEquals(jpr.getSuppressedWarnings(listDecl), List.of("rawtypes"));
		jpr.addAnnotation(cls, "java.lang.Deprecated");
		jpr.addAnnotation(cls, "java.lang.Deprecated");
		assertEquals(cls.getAnnotations().size(), 1);
		// A new suppression on an unannotated node is a single value
		assertEquals(jpr.addSuppressWarnings(cls.getMethodsByName("compareTo").get(0), "unused").toString(), "@SuppressWarnings(\"unused\")");

		// Removing an import by its name, through any node of the unit
		assertFalse(jpr.removeImport(cu, "java.util.Map"));
		assertTrue(jpr.removeImport(cls, "java.util.List"));

		// Removing what is not there fails, naming what was to be removed
		RuntimeException e = expectThrows(RuntimeException.class, () -> jpr.removeExtends(cls, "Other", false));
		assertTrue(e.getMessage().contains("Other"), e.getMessage());
		e = expectThrows(RuntimeException.class, () -> jpr.setClassExtends(cls, "q.NewBase", true));
		assertTrue(e.getMessage().contains("import of Base"), e.getMessage());
		expectThrows(RuntimeException.class, () -> jpr.setClassExtends(new ClassOrInterfaceDeclaration().setInterface(true), "A", false));

		// Keywords: visibility first, others kept in order
		jpr.setKeywords(listDecl, GapList.create(Modifier.Keyword.STATIC, Modifier.Keyword.FINAL));
		jpr.setVisibility(listDecl, Access.PUBLIC);
		assertEquals(JavaParserTools.getKeywords(listDecl), List.of(Modifier.Keyword.PUBLIC, Modifier.Keyword.STATIC, Modifier.Keyword.FINAL));

		// Comments
		assertEquals(jpr.formatJavadocComment("a\nb"), "/**\n * a\n * b\n */");
		assertEquals(jpr.getCommentText(cu.getComment().get()), "Header\n");
		assertEquals(JavaSourceTools.getCommentText("/**/"), "");
		jpr.removeComments(cu);
		assertFalse(cu.toString().contains("Header"));
	}
}
