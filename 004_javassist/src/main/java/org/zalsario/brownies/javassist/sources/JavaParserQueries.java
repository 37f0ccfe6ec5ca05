package org.zalsario.brownies.javassist.sources;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;

/**
 * Holds the compilation units to query; the setters return this for chaining.
 */
public class JavaParserQueries {
	IList<CompilationUnit> cus;
	IList<TypeDeclaration<?>> tds;

	JavaParserQueries setCompilationUnits(IList<CompilationUnit> cus) {
		this.cus = cus;
		return this;
	}

	JavaParserQueries setCompilationUnit(CompilationUnit cu) {
		// Replaces any earlier units with a one-element list.
		this.cus = GapList.create(cu);
		return this;
	}

	IList<CompilationUnit> getCompilationUnits() {
		return null;
	}

	IList<CallableDeclaration<?>> getCallableDeclarations() {
		return null;
	}

	IList<MethodDeclaration> getMethodDeclarations() {
		return null;
	}

	IList<ConstructorDeclaration> getConstructorDeclarations() {
		return null;
	}

	IList<MethodDeclaration> getFieldDeclarations() {
		return null;
	}
}
