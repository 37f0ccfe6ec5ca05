package org.zalsario.brownies.javassist.analyzer;

import com.github.javaparser.ast.CompilationUnit;

import org.zalsario.brownies.core.files.FilePath;

/**
 * This class represents a source resource.
 */
public class SourceResourceDef extends ResourceDef {

	/**
	 * Stays null until setCompilationUnit is called; nothing here parses on demand.
	 */
	CompilationUnit compilationUnit;
	
	/**
	 * Package constructor.
	 * 
	 * @param resourcePath
	 *            resource path
	 * @param path
	 *            full path
	 */
	SourceResourceDef(String resourcePath, FilePath path) {
		super(resourcePath, path);
	}

	@Override
	public String getTypeName() {
		return "source";
	}

	public CompilationUnit getCompilationUnit() {
		return compilationUnit;
	}

	/**
	 * Returns this so that calls can be chained after construction.
	 */
	public SourceResourceDef setCompilationUnit(CompilationUnit compilationUnit) {
		this.compilationUnit = compilationUnit;
		return this;
	}

	@Override
	public String toString() {
		return "Source " + getName();
	}
	
}
