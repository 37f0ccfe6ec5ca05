/*
 * Routes JavaParser's per-kind visit callbacks into a few wider hooks that subclasses override.
 * Each class, interface, enum, annotation or record declaration goes through one
 * visit(TypeDeclaration) hook, and each method or constructor goes through one
 * visit(CallableDeclaration) hook. Object creations are split into anonymous-class and plain
 * new-call hooks. Each hook then calls the adapter's kind-specific super.visit, so traversal into
 * children goes on after a subclass has done its work.
 */
package org.zalsario.brownies.javassist.sources;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.AnnotationDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.RecordDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

/**
 * Wrapper of JavaParser visitors.
 */
public class ParserVisitor<T> extends VoidVisitorAdapter<T> {

	/**
	 * Carries the node for a scope or record; subclasses add their own per-node data.
	 */
	public static class NodeInfo<T extends Node> {
		T node;

		NodeInfo(T node) {
			this.node = node;
		}

		public T getNode() {
			return this.node;
		}

		@Override
		public String toString() {
			// Yields only the node's kind, e.g. "MethodDeclaration", not its name.
			return this.node.getClass().getSimpleName();
		}
	}

	/**
	 * Must call super.visit, not this.visit: the kind-specific overrides below call back into this
	 * method, so that would recurse without end. A kind not listed visits no children, and fails
	 * only when assertions are enabled.
	 */
	public void visit(TypeDeclaration<?> node, T arg) {
		if (node instanceof ClassOrInterfaceDeclaration) {
			super.visit((ClassOrInterfaceDeclaration) node, arg);
		} else if (node instanceof EnumDeclaration) {
			super.visit((EnumDeclaration) node, arg);
		} else if (node instanceof AnnotationDeclaration) {
			super.visit((AnnotationDeclaration) node, arg);
		} else if (node instanceof RecordDeclaration) {
			super.visit((RecordDeclaration) node, arg);
		} else {
			assert false : "Unexpected class: " + node.getClass();
		}
	}

	@Override
	public void visit(AnnotationDeclaration node, T arg) {
		visit((TypeDeclaration<?>) node, arg);
	}

	@Override
	public void visit(ClassOrInterfaceDeclaration node, T arg) {
		visit((TypeDeclaration<?>) node, arg);
	}

	@Override
	public void visit(EnumDeclaration node, T arg) {
		visit((TypeDeclaration<?>) node, arg);
	}

	@Override
	public void visit(RecordDeclaration node, T arg) {
		visit((TypeDeclaration<?>) node, arg);
	}

	/**
	 * The anonymous-class check decides which hook runs, so a given creation expression reaches
	 * exactly one of the two.
	 */
	@Override
	public void visit(ObjectCreationExpr node, T arg) {
		if (JavaParserTools.isAnonymousClass(node)) {
			visitAnonymousClass(node, arg);
		} else {
			visitNewCall(node, arg);
		}
	}

	public void visitNewCall(ObjectCreationExpr node, T arg) {
		super.visit(node, arg);
	}

	public void visitAnonymousClass(ObjectCreationExpr node, T arg) {
		super.visit(node, arg);
	}

	// TODO: needed?
	protected void superVisit(ObjectCreationExpr node, T arg) {
		super.visit(node, arg);
	}

	/**
	 * Same round trip as for types: the method and constructor overrides below land here first.
	 */
	public void visit(CallableDeclaration<?> node, T arg) {
		if (node instanceof MethodDeclaration) {
			super.visit((MethodDeclaration) node, arg);
		} else if (node instanceof ConstructorDeclaration) {
			super.visit((ConstructorDeclaration) node, arg);
		} else {
			assert false : "Unexpected class: " + node.getClass();
		}
	}

	@Override
	public void visit(MethodDeclaration node, T arg) {
		visit((CallableDeclaration<?>) node, arg);
	}

	@Override
	public void visit(ConstructorDeclaration node, T arg) {
		visit((CallableDeclaration<?>) node, arg);
	}

}
