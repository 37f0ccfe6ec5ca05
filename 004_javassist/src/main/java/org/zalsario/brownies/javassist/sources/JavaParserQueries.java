/*
 * Gathers JavaParser declaration nodes from a set of compilation units. The units must be set
 * first with setCompilationUnits or setCompilationUnit; each query then walks every unit and
 * returns a fresh list of matching nodes.
 */
package org.zalsario.brownies.javassist.sources;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;

public class JavaParserQueries {
	IList<CompilationUnit> cus;
	IList<TypeDeclaration<?>> tds;

	JavaParserQueries setCompilationUnits(IList<CompilationUnit> cus) {
		this.cus = cus;
		return this;
	}

	JavaParserQueries setCompilationUnit(CompilationUnit cu) {
		// Replaces any units set before with a new list holding only this one.
		this.cus = GapList.create(cu);
		return this;
	}

	IList<CompilationUnit> getCompilationUnits() {
		return cus;
	}

	IList<CallableDeclaration<?>> getCallableDeclarations() {
		IList<CallableDeclaration<?>> list = GapList.create();
		// walk visits every descendant node, so callables in nested and anonymous classes are
		// included, constructors as well as methods.
		cus.forEach(cu -> cu.walk(CallableDeclaration.class, list::add));
		return list;
	}

	IList<MethodDeclaration> getMethodDeclarations() {
		return findAll(MethodDeclaration.class);
	}

	IList<ConstructorDeclaration> getConstructorDeclarations() {
		return findAll(ConstructorDeclaration.class);
	}

	IList<FieldDeclaration> getFieldDeclarations() {
		return findAll(FieldDeclaration.class);
	}

	/** Returns the nodes of the given type in all compilation units, in source order */
	<T extends Node> IList<T> findAll(Class<T> type) {
		IList<T> list = GapList.create();
		// Results are appended unit by unit, in the order the units are listed.
		cus.forEach(cu -> list.addAll(cu.findAll(type)));
		return list;
	}
}
