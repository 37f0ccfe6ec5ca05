package org.zalsario.brownies.javassist.analyzer;

import com.github.javaparser.ast.CompilationUnit;

import java.util.Map;


/**
 * A Java source file in a source module. Text and parsed compilation unit are cached as the
 * configured {@link JavaAnalyzer.SourceLoadMode} allows.
 */
public class SourceDef extends ApplicationFileDef implements IApplicationFile {

	/** Source text, null if not cached. */
	String sourceText;
	/** Parsed source, null if not cached. */
	CompilationUnit compilationUnit;
	/** For each source property whether the source text must be parsed to check it. */
	Map<String, Boolean> sourcePropertyMap;

	SourceDef(SourceModuleDef module, String relativePath) {
		super(module, relativePath);
	}

	@Override
	public String getTypeName() {
		return "source";
	}

	@Override
	public SourceModuleDef getModule() {
		return (SourceModuleDef) module;
	}

	/** Returns the parsed source, parsing it if it is not cached. */
	public CompilationUnit getCompilationUnit() {
		if (compilationUnit != null) {
			return compilationUnit;
		}
		return getApplicationSourceLoader().getCompilationUnit(this);
	}

	/**
	 * Returns for each registered source property whether the source text must be parsed to check
	 * it, null if the text was not cached.
	 */
	public Map<String, Boolean> getSourcePropertyMap() {
		return sourcePropertyMap;
	}
}
