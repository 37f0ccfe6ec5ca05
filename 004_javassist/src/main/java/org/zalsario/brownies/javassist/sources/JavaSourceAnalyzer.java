package org.zalsario.brownies.javassist.sources;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.TypeDeclaration;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.reflect.ClassTools;
import org.zalsario.brownies.javassist.analyzer.ApplicationDef;
import org.zalsario.brownies.javassist.analyzer.ApplicationQueries;
import org.slf4j.Logger;

public class JavaSourceAnalyzer {
	static final Logger LOG = LogbackTools.getLogger();

	Set<String> parsedClasses;
	Set<String> importedClasses;
	Set<String> generatedClasses;

	public JavaSourceAnalyzer() {
		init();
	}

	public void init() {
		this.parsedClasses = new HashSet<>();
		this.importedClasses = new HashSet<>();
		this.generatedClasses = new HashSet<>();
	}

	public Set<String> getParsedClasses() {
		return this.parsedClasses;
	}

	public Set<String> getImportedClasses() {
		return this.importedClasses;
	}

	public Set<String> getGeneratedClasses() {
		return this.generatedClasses;
	}

	public void analyze(ApplicationDef ad) {
		ApplicationQueries aq = new ApplicationQueries().setApplication(ad);
		Collection<CompilationUnit> cus = aq.getCompilationUnits();
		cus.forEach(this::analyze);
	}

	public void analyze(CompilationUnit cu) {
		doAnalyze(cu);

		// Extend imported classes
		Set<String> imports = getImportedClasses(cu);
		this.importedClasses.addAll(imports);

		// Collect types annotated with @Generated if the annotation is imported
		if (imports.contains("javax.annotation.Generated")) {
			this.generatedClasses.addAll(getGeneratedClasses(cu));
		}
	}

	Set<String> getImportedClasses(CompilationUnit cu) {
		return JavaParserImports.getImportedClasses(cu);
	}

	void doAnalyze(CompilationUnit cu) {
		for (TypeDeclaration<?> type : cu.getTypes()) {
			String name = JavaParserTools.getQualifiedName(type);
			this.parsedClasses.add(name);
		}
	}

	Set<String> getGeneratedClasses(CompilationUnit cu) {
		List<TypeDeclaration<?>> types = JavaParserTools.getTypes(cu);
		return getGeneratedClasses(types);
	}

	Set<String> getGeneratedClasses(List<TypeDeclaration<?>> types) {
		String generated = ClassTools.getLocalNameByDot("javax.annotation.Generated");
		Set<String> clazzes = new HashSet<>();
		for (TypeDeclaration<?> type : types) {
			if (type.getAnnotationByName(generated).isPresent()) {
				Optional<String> qname = type.getFullyQualifiedName();
				if (qname.isPresent()) {
					clazzes.add(qname.get());
				}
			}
		}
		return clazzes;
	}
}
