/*
 * Parses Java source files concurrently with JavaParser and registers each as a SourceDef in its
 * source module. It then attaches the file's type, field, method and annotation-member nodes to
 * the ClassDef, FieldDef and MethodDef entries already present in the ApplicationDef. Reading and
 * parsing run per file in worker tasks, while addSource, which changes the shared model, is
 * synchronized. Matching is delegated to SourceHelper. Declarations with no definition,
 * definitions claimed twice and definitions left without source are reported through
 * javaAnalyzer.recordProblem rather than thrown, and processing continues.
 */
package org.zalsario.brownies.javassist.analyzer;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.AnnotationDeclaration;
import com.github.javaparser.ast.body.AnnotationMemberDeclaration;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;

import java.util.Map;

import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.collections.CollectionMatcher;
import org.zalsario.brownies.core.collections.Iterate;
import org.zalsario.brownies.core.concurrent.ExecutorServiceTools;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.reflect.ClassPathTools;
import org.zalsario.brownies.core.reflect.ClassTools;
import org.zalsario.brownies.core.reflect.NestedClassType;
import org.zalsario.brownies.core.reflect.ReflectModifier;
import org.zalsario.brownies.javassist.sources.JavaParserReader;
import org.zalsario.brownies.javassist.sources.JavaParserTools;

/**
 * Helper class of {@link JavaAnalyzer} with source file loading functionality.
 * 
 */
public class SourceLoader {

	/**
	 * One static reader serves every SourceLoader and every concurrent parse task.
	 */
	static final JavaParserReader javaParserReader = new JavaParserReader();

	/**
	 * Central {@link JavaAnalyzer} instance.
	 */
	JavaAnalyzer javaAnalyzer;

	/**
	 * Convenience field to access {@link #javaAnalyzer} {@link ApplicationLoader} field.
	 */
	ApplicationLoader applicationLoader;

	public SourceLoader(JavaAnalyzer javaAnalyzer) {
		this.javaAnalyzer = javaAnalyzer;
		// Read once here, so javaAnalyzer must have its applicationLoader set before this
		// constructor runs.
		this.applicationLoader = javaAnalyzer.applicationLoader;
	}

	public void loadSourceFiles(ApplicationDef app, IList<ClassPathTools.ClassPathResource> sourceFiles) {
		// Read once before the tasks start, so every file sees the same setting.
		boolean supportModules = javaAnalyzer.supportModules;
		// Each class-path resource becomes one task; only addSource runs under this instance's
		// lock.
		new ExecutorServiceTools.IterateExecutor().executeConsumerGetValue(Iterate.of(sourceFiles), cpr -> {
			String src = javaParserReader.readSourceFile(cpr.getFullPath());
			CompilationUnit cu = javaParserReader.parseSourceText(src);
			// With module support, a resource that has no class-path directory is rebuilt from the
			// package declaration, so it gets a package-based relative path.
			if (supportModules && cpr.getClassPathDir().isEmpty()) {
				// Clone resource to set module
				cpr = getClassPathResource(cpr.getFullPath(), cu);
			}
			// The parsed CompilationUnit is kept either way; only the raw text is dropped.
			if (!javaAnalyzer.supportSourceText) {
				// Source text is not kept
				src = null;
			}
			addSource(app, cpr, src, cu);
		});
	}

	static ClassPathTools.ClassPathResource getClassPathResource(FilePath sourceFile, CompilationUnit cu) {
		String pkg = JavaParserTools.getPackage(cu);
		// The relative path is the package directory plus the file name, whatever directory the
		// file actually sits in.
		FilePath relFile = FilePath.of(ClassTools.getPathFromClass(pkg), sourceFile.getName());
		return ClassPathTools.ClassPathResource.ofPaths(sourceFile, relFile);
	}

	/**
	 * Synchronized because it is called from concurrent tasks and creates modules and sources
	 * through the shared applicationLoader.
	 */
	synchronized void addSource(ApplicationDef app, ClassPathTools.ClassPathResource sourceFile, String src, CompilationUnit cu) {
		String moduleDir = sourceFile.getClassPathDir().getPath();
		String name = JavaAnalyzer.ModuleSupportHelper.getSourceModuleName(moduleDir);
		SourceModuleDef od = applicationLoader.getOrCreateSourceModule(app, name, moduleDir);
		SourceDef sd = applicationLoader.getOrCreateSource(od, sourceFile.getRelativePath().getPath());
		sd.setCompilationUnit(cu);
		sd.setSourceText(src);
		// Attachment happens right away, so the class definitions must already be in app for this
		// file's types to be found.
		attachSource(sd);
	}

	/**
	 * Attach loaded source file(s) to Javassist information.
	 * 
	 * @param sd
	 *            loaded source file
	 */
	void attachSource(SourceDef sd) {
		CompilationUnit cu = sd.getCompilationUnit();
		attachSource(sd.getApplication(), cu);
	}

	void attachSource(ApplicationDef app, CompilationUnit cu) {		
		Map<Node, String> typesMap = JavaParserTools.getAllTypesMap(cu);
		for (Map.Entry<Node, String> type : typesMap.entrySet()) {
			String typeName = type.getValue();
			ClassDef cd = SourceHelper.getClassDef(app, typeName);
			// An unknown type name is reported, and its members are skipped entirely.
			if (cd == null) {
				javaAnalyzer.recordProblem(JavaAnalyzer.NoObjectFoundForSource, typeName);
				continue;
			}
			// A second declaration for the same class is reported but still replaces the first, so
			// under concurrent loading the last file processed wins.
			if (cd.getClassDeclaration() != null) {
				javaAnalyzer.recordProblem(JavaAnalyzer.DuplicateObjectFoundForSource, typeName);
			}

			Node typeDecl = type.getKey();
			cd.setClassDeclaration(typeDecl);

			// Member matching runs only for TypeDeclaration nodes that are not local classes;
			// other type nodes get only the class declaration.
			if (typeDecl instanceof TypeDeclaration<?>
					&& JavaParserTools.getNestedClassType((TypeDeclaration<?>) typeDecl) != NestedClassType.LOCAL_CLASS) {
				TypeDeclaration<?> td = (TypeDeclaration<?>) typeDecl;
				attachSourceFields(cd, td);
				attachSourceMethods(cd, td);
			}
		}
	}

	void attachSourceFields(ClassDef cd, TypeDeclaration<?> type) {
		// Set explicitly declared fields
		IList<VariableDeclarator> fes = JavaParserTools.getFields(type);
		IList<FieldDef> fds = cd.getDeclaredFields();
		for (VariableDeclarator fe : fes) {
			FieldDef fd = SourceHelper.getFieldDef(cd, fe);
			if (fd == null) {
				javaAnalyzer.recordProblem(JavaAnalyzer.NoObjectFoundForSource, JavaParserTools.getQualifiedName(fe));
				continue;
			}
			// As with classes, a duplicate is reported and the later declarator replaces the
			// earlier one.
			if (fd.getFieldDeclaration() != null) {
				javaAnalyzer.recordProblem(JavaAnalyzer.DuplicateObjectFoundForSource, JavaParserTools.getQualifiedName(fe));
			}
			fd.setFieldDeclaration(fe);
		}

		// Log source for fields which could not be found
		for (FieldDef fd : fds) {
			if (fd.getSourceDefinition() == null) {
				if (needsSourceDefinition(fd)) {
					javaAnalyzer.recordProblem(JavaAnalyzer.NoObjectFoundForSource, fd.getQualifiedName());
				}
			}
		}
	}

	boolean needsSourceDefinition(FieldDef fd) {
		// Synthetic fields are generated by the compiler and have no declaration in source.
		if (ReflectModifier.isSynthetic(fd.getModifiers())) {
			return false;
		}
		if (ReflectModifier.isEnum(fd.getModifiers())) {
			// Excluding enums (which are modeled as static field)
			return false;
		}
		return true;
	}

	void attachSourceMethods(ClassDef cd, TypeDeclaration<?> type) {
		// Class constructors are excluded both from matching and from the missing-source report.
		IList<MethodDef> mds = cd.getDeclaredMethods().filteredList(m -> !m.isClassConstructor());
		// Annotation members take no parameters, so their names alone identify them.
		if (type instanceof AnnotationDeclaration) {
			AnnotationDeclaration ad = (AnnotationDeclaration) type;
			IList<AnnotationMemberDeclaration> amds = JavaParserTools.getAnnotationMethods(ad);
			// Match using member names
			attachSourceAnnotationMembers(cd, mds, amds);
		} else {
			// Match using method signatures
			IList<CallableDeclaration<?>> mes = JavaParserTools.getMethods(type);
			attachSourceMethod(mds, mes);
		}

		for (MethodDef md : mds) {
			if (md.getSourceDefinition() == null) {
				if (needsSourceDefinition(md)) {
					javaAnalyzer.recordProblem(JavaAnalyzer.NoObjectFoundForSource, md.getQualifiedName());
				}
			}
		}
	}

	/**
	 * Attach {@link CallableDeclaration} parsed from source file(s) to method definitions.
	 * 
	 * @param mds
	 *            method definitions
	 * @param mes
	 *            method declarations
	 */
	void attachSourceMethod(IList<MethodDef> mds, IList<CallableDeclaration<?>> mes) {
		// Both lists are grouped by method name, and within a group pairs are scored by
		// SourceHelper.matchParameters, where 0 means incompatible. Because unmatched entries are
		// included, a source declaration without a partner comes back with a null value.
		Map<CallableDeclaration<?>, MethodDef> result = CollectionMatcher.of(mds, mes) //
				.setGroupFunctions(md -> md.getName(), me -> JavaParserTools.getMethodName(me)) //
				.setMatchFunction((md, me) -> SourceHelper.matchParameters(me, md)) //
				.setIncludeUnmatched(true) //
				.select();

		for (Map.Entry<CallableDeclaration<?>, MethodDef> entry : result.entrySet()) {
			CallableDeclaration<?> me = entry.getKey();
			MethodDef md = entry.getValue();
			if (md == null) {
				// Could not find method definition for source
				javaAnalyzer.recordProblem(JavaAnalyzer.NoObjectFoundForSource, JavaParserTools.getQualifiedName(me));
				continue;
			}

			// A MethodDef that already holds a source definition is reported and then overwritten
			// by this declaration.
			if (md.getSourceDefinition() != null) {
				// Several method declarations found for method in class file
				javaAnalyzer.recordProblem(JavaAnalyzer.DuplicateObjectFoundForSource, JavaParserTools.getQualifiedName(me));
			}
			md.setCallableDeclaration(me);
		}
	}

	void attachSourceAnnotationMembers(ClassDef cd, IList<MethodDef> mds, IList<AnnotationMemberDeclaration> amds) {
		for (AnnotationMemberDeclaration amd : amds) {
			// The lookup searches all declared methods of cd by name, not the mds list.
			MethodDef fd = SourceHelper.getMethodDef(cd, amd);
			if (fd == null) {
				// Could not find member definition for source
				javaAnalyzer.recordProblem(JavaAnalyzer.NoObjectFoundForSource, JavaParserTools.getQualifiedName(amd));
				continue;
			}

			if (fd.getCallableDeclaration() != null) {
				// Several member declarations found for member in class file
				javaAnalyzer.recordProblem(JavaAnalyzer.DuplicateObjectFoundForSource, JavaParserTools.getQualifiedName(amd));
			}
			fd.setCallableDeclaration(amd);
		}
	}

	boolean needsSourceDefinition(MethodDef md) {
		// Synthetic methods are not declared explicitly in source, therefore no source
		// definition available
		JavaAnalyzer.analyzerMethods.setMethod(md);
		if (JavaAnalyzer.analyzerMethods.isSynthetic()) {
			return false;
		}
		if (JavaAnalyzer.analyzerMethods.isEnumMethod()) {
			return false;
		}

		// Constructor is not declared explicitly in source, therefore no source definition
		// available
		if (md.isConstructor()) {
			if (JavaAnalyzer.analyzerMethods.isClassConstructor()) {
				return false;
			}
			// Synthetic default constructor created if no other constructor declared
			if (JavaAnalyzer.analyzerClasses.setClass(md.getDeclaringClass()).hasDefaultConstructorOnly()) {
				return false;
			}
		}
		return true;
	}

}
