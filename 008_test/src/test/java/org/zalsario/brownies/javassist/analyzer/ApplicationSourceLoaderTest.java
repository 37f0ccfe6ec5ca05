package org.zalsario.brownies.javassist.analyzer;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.annotation.Generated;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.classloader.ClassPathResource;
import org.zalsario.brownies.core.classloader.ClassPathResources;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.javassist.analyzer.tools.JavaCheckerTools;
import org.zalsario.brownies.javassist.analyzer.tools.SourceProperties;
import org.zalsario.brownies.test.java.MyChildClass;
import org.zalsario.brownies.test.java.MyClass;
import org.zalsario.brownies.test.java.MyClassHierarchy;
import org.zalsario.brownies.test.java.MyClassReferences;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.nodeTypes.NodeWithSimpleName;

/** Job J2: the sources of the analysed classes. */
public class ApplicationSourceLoaderTest extends AnalyzerTestBase {

	static final String HOME = System.getenv("BROWNIES_HOME");
	static final String PKG_PATH = PKG.replace('.', '/');

	/** Returns the source files of the classes, below the source folder of the module. */
	static ClassPathResources sources(String dir, Class<?>... classes) {
		ClassPathResources cprs = new ClassPathResources();
		for (Class<?> c : classes) {
			cprs.add(ClassPathResource.ofRelativePath(FilePath.of(HOME, dir), FilePath.of(c.getName().replace('.', '/') + ".java")));
		}
		return cprs;
	}

	/** Returns the name of a class, method or field node. */
	static String name(ModifierDef md) {
		Node node = md.getSourceDefinition();
		return (node != null) ? node.getClass().getSimpleName() + " " + ((NodeWithSimpleName<?>) node).getNameAsString() : null;
	}

	static String problems(JavaAnalyzer ja) {
		return names(ja.getProblems(), pr -> pr.toString().replace(PKG, ""));
	}

	@Generated("test")
	static class Gen {
		Runnable run = new Runnable() {
			@Override
			public void run() {
			}
		};
	}

	@Test
	public void testAttachSources() {
		JavaAnalyzer ja = new JavaAnalyzer();
		ApplicationSourceLoader sl = ja.applicationSourceLoader;
		sl.getSourceProperties().add(new SourceProperties.GeneratedSourceProperty());
		sl.getSourceProperties().add(new SourceProperties.OverrideSourceProperty());
		sl.getSourceProperties().add(new SourceProperties.SuppressWarningsUnusedSourceProperty());
		// Classes analysed before and after their sources are loaded
		ClassDef c2 = ja.analyzeClass(MyClassHierarchy.C2.class);
		sl.loadSourceFiles(ja.app, sources("008_test/src/main/java", MyClassHierarchy.class, MyClassReferences.class));
		sl.loadSourceFiles(ja.app, sources("008_test/src/test/java", ApplicationSourceLoaderTest.class));
		ClassDef rf = ja.analyzeClass(MyClassReferences.class);
		ClassDef gen = ja.analyzeClass(Gen.class);

		// Source nodes of classes, methods and fields
		assertEquals(name(c2), "ClassOrInterfaceDeclaration C2");
		assertEquals(name(c2.getMethodByTypedName("m1b()")), "MethodDeclaration m1b");
		assertNull(name(c2.getMethodByTypedName("<init>()")));
		assertEquals(name(rf.getField("unused")), "VariableDeclarator unused");
		assertEquals(((CallableDeclaration<?>) rf.getMethodByName("method").getSourceDefinition()).getParameters().toString(),
				"[@MyAnnotation(classVal = String.class) BigDecimal val]");
		assertEquals(name(rf.getMethodByTypedName("<init>()")), null);
		assertEquals(name(gen.getField("run")), "VariableDeclarator run");
		assertEquals(ja.app.getClassDef(Gen.class.getName() + "$1").getSourceDefinition().toString().replaceAll("\\s+", " "),
				"new Runnable() { @Override public void run() { } }");
		// Only the types of the sources which are not analysed are reported
		assertEquals(names(ja.getProblems().filter(p -> p.getProblem() != JavaAnalyzer.NoObjectFoundForSource), Object::toString), "");

		// Source properties found in the text of the sources
		SourceDef sd = ja.app.getSourceByRelativePath(FilePath.of(PKG_PATH + "MyClassHierarchy.java"));
		assertEquals(sd.sourcePropertyMap,
				Map.of("GeneratedSourceProperty", false, "OverrideSourceProperty", true, "SuppressWarningsUnusedSourceProperty", true));
		assertEquals(ja.app.getSourceByRelativePath(FilePath.of(PKG_PATH + "MyClassReferences.java")).sourcePropertyMap,
				Map.of("GeneratedSourceProperty", false, "OverrideSourceProperty", false, "SuppressWarningsUnusedSourceProperty", true));
		assertTrue(ja.app.getSourceByRelativePath(FilePath.of(ApplicationSourceLoaderTest.class.getName().replace('.', '/') + ".java"))
				.sourcePropertyMap.get("GeneratedSourceProperty"));

		// Annotations only found in the source
		JavaCheckerTools jc = new JavaCheckerTools();
		assertTrue(jc.isMethodAnnotatedOverride(c2.getMethodByTypedName("m1b()")));
		assertFalse(jc.isMethodAnnotatedOverride(c2.getMethodByTypedName("m2d()")));
		assertTrue(jc.isAnnotatedSuppressWarningUnused(rf));
		assertFalse(jc.isAnnotatedSuppressWarningUnused(rf.getField("unused")));
		assertTrue(jc.isAnnotatedSuppressWarningUnused(ja.app.getClassDef(PKG + "MyClassHierarchy")));
		assertTrue(jc.isAnnotatedGenerated(gen));
		assertFalse(jc.isAnnotatedGenerated(c2));
	}

	/** Sources which cannot be read or parsed, given without their source folder. */
	@Test
	public void testSourceProblems() throws Exception {
		Path dir = Files.createTempDirectory("sources");
		Files.writeString(dir.resolve("Broken.java"), "package a; class Broken {");
		Files.createDirectories(dir.resolve("a/b"));
		Files.writeString(dir.resolve("a/b/Good.java"), "package a.b;\nclass Good {}");
		Files.createDirectories(dir.resolve("p"));
		Files.writeString(dir.resolve("p/package-info.java"), "@Deprecated\npackage p;");
		Files.createDirectories(dir.resolve("q"));
		Files.writeString(dir.resolve("q/package-info.java"), "package q;");
		ClassPathResources cprs = new ClassPathResources();
		for (String f : new String[] { "Broken.java", "a/b/Good.java", "Missing.java" }) {
			cprs.add(ClassPathResource.ofPaths(FilePath.of(dir.resolve(f).toString()), FilePath.of("")));
		}
		cprs.add(ClassPathResource.ofRelativePath(FilePath.of(dir.toString()), FilePath.of("p/package-info.java")));
		cprs.add(ClassPathResource.ofRelativePath(FilePath.of(dir.toString()), FilePath.of("q/package-info.java")));
		JavaAnalyzer ja = new JavaAnalyzer();
		ja.applicationSourceLoader.loadSourceFiles(ja.app, cprs);

		String ps = problems(ja).replace(dir.toString().replace('\\', '/'), "").replace(dir.toString(), "");
		assertEquals(ps, "NoObjectFoundForSource: No definition found for source of a.b.Good, "
				+ "NoObjectFoundForSource: No definition found for source of p, "
				+ "SourceFileCannotBeParsed: Source file /Broken.java cannot be parsed, "
				+ "SourceFileCannotBeRead: Source file /Missing.java cannot be read");
		// The relative path of a source is taken from its package
		assertEquals(ja.app.getSourceByRelativePath(FilePath.of("a/b/Good.java")).getModule().getFullPath(), FilePath.of(dir.toString()));
		assertNull(ja.app.getSourceByRelativePath(FilePath.of("Broken.java")));
	}

	/** A source found beside the class file when it is needed, which does not match the bytecode. */
	@Test
	public void testSourceOnDemand() throws Exception {
		Path dir = classDir(MyChildClass.class, MyClass.class);
		String src = Files.readString(Path.of(HOME, "008_test/src/main/java", PKG_PATH + "MyChildClass.java"));
		Files.writeString(dir.resolve(PKG_PATH + "MyChildClass.java"), src.replace("void f()", "void g()"));
		JavaAnalyzer ja = analyzer(dir);
		ja.config.supportModules = true;
		ClassDef cd = ja.applicationLoader.analyzeClass(PKG + "MyChildClass");

		assertEquals(name(cd.getMethodByTypedName("<init>(boolean)")), "ConstructorDeclaration MyChildClass");
		assertEquals(name(cd), "ClassOrInterfaceDeclaration MyChildClass");
		assertNull(name(cd.getMethodByTypedName("f()")));
		assertNull(name(cd.getMethodByTypedName("<clinit>()")));
		assertEquals(problems(ja), "NoObjectFoundForSource: No definition found for source of MyChildClass.g(), "
				+ "NoSourceFoundForObject: No source found for MyChildClass.f()");
		// MyClass has no source
		assertNull(cd.getSuperclass().getSourceDefinition());
		// A source which the initial mode does not parse is parsed when it is needed
		JavaAnalyzer lazy = analyzer(dir);
		lazy.config.supportModules = true;
		lazy.config.sourceLoadModeInitial = JavaAnalyzer.SourceLoadMode.NONE;
		assertEquals(name(lazy.applicationLoader.analyzeClass(PKG + "MyChildClass")), "ClassOrInterfaceDeclaration MyChildClass");

		// Classes of the default module have no source folder
		assertNull(new JavaAnalyzer().analyzeClass(MyChildClass.class).getSourceDefinition());
	}

	/** Sources which are parsed when they are needed. */
	@Test
	public void testLoadModes() {
		JavaAnalyzer ja = new JavaAnalyzer();
		ja.config.sourceLoadModeInitial = JavaAnalyzer.SourceLoadMode.NONE;
		ClassDef cd = ja.analyzeClass(MyClass.class);
		ja.applicationSourceLoader.loadSourceFiles(ja.app, sources("008_test/src/main/java", MyClass.class));
		SourceDef sd = ja.app.getSourceByRelativePath(FilePath.of(PKG_PATH + "MyClass.java"));
		assertNull(sd.compilationUnit);
		assertNull(sd.sourceText);
		assertNull(cd.getSourceDefinition());
		// Parsing the source attaches it
		assertEquals(sd.getCompilationUnit().getType(0).getNameAsString(), "MyClass");
		assertEquals(name(cd.getMethodByName("objectMethod")), "MethodDeclaration objectMethod");
		assertTrue(ja.applicationSourceLoader.getSourceText(sd.getCompilationUnit()).contains("public void objectMethod()"));
	}
}
