package org.zalsario.brownies.javassist.sources;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.ThisExpr;
import com.github.javaparser.ast.stmt.AssertStmt;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.stmt.Statement;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.FuncTools;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.slf4j.Logger;

/**
 * Recognizes getter and setter methods purely by the shape of their body; the method name is never
 * checked, and a property name is returned only when the shape matches.
 */
public class JavaParserAnalyzer
{
	static final Logger LOG = LogbackTools.getLogger();


	/**
	 * Analyze a method and try to detect various method types.
	 */
	public void analyze(CallableDeclaration<?> md)
	{
		// Only logs; each result is a property name or null.
		LOG.info("{}", md.getNameAsString());
		LOG.info("- getter: {}", getGetterMethod(md));
		LOG.info("- setter: {}", getSetterMethod(md, false));
		LOG.info("- setter-fluent: {}", getSetterMethod(md, true));
	}

	/**
	 * Returns the property for a getter method.
	 * A getter method has the form:{@code X getXxx() { return xxx; } } or {@code X isXxx() { return xxx] }}.
	 * 
	 * @param md	method to analyze
	 * @return		property name or {@code null} if no getter method
	 */
	public String getGetterMethod(CallableDeclaration<?> md)
	{
		// getter method has returntype others that void
		String rt = JavaParserTools.getMethodReturnType(md);
		if ("void".equals(rt)) {
			return null;
		}

		// getter method has a single statement which is a return statement with a name-expression
		BlockStmt body = JavaParserTools.getMethodBody(md);
		if (body == null) {
			return null;
		}
		// Assert statements are dropped first, so a body like `assert x != null; return x;` still
		// counts as a single statement.
		IList<Statement> stmts = getStatements(body);
		if (stmts.size() != 1) {
			return null;
		}
		ReturnStmt rs = FuncTools.castIf(stmts.get(0), ReturnStmt.class);
		if (rs == null) {
			return null;
		}
		// A bare `return;` has no expression and is rejected here; the property is the returned
		// name, e.g. `return count;` gives "count".
		NameExpr ne = FuncTools.castIf(rs.getExpression().orElse(null), NameExpr.class);
		if (ne == null) {
			return null;
		}
		String property = ne.getNameAsString();

		return property;
	}

	/**
	 * Returns the property for a setter method.
	 * A setter method has one of the following forms:
	 * <ul>
	 * <li> {@code void setXxx(X xxx] { this.xxx = xxx) } or
	 * <li> {@code Foo setXxx(X xxx] { this.xxx = xxx); return this; } } (if allowFluent is {@code true})
	 * </ul>
	 * 
	 * @param md	method to analyze
	 * @return		property name or {@code null} if no setter method
	 */
	public String getSetterMethod(CallableDeclaration<?> md, boolean allowFluent)
	{
		// setter method has returntype void unless fluent setters are allowed
		String rt = JavaParserTools.getMethodReturnType(md);
		// With allowFluent a void method also passes here, but the two-statement check below then
		// requires `return this`. So fluent mode never matches a plain one-statement setter.
		if (!"void".equals(rt)) {
			if (!allowFluent) {
				return null;
			}
		}

		// setter method has one statement, or two statements if fluent
		BlockStmt body = JavaParserTools.getMethodBody(md);
		if (body == null) {
			return null;
		}
		IList<Statement> stmts = getStatements(body);
		int numStmts = allowFluent ? 2 : 1;
		if (stmts.size() != numStmts) {
			return null;
		}

		// first statement is an assign expression where a field is set
		ExpressionStmt rs = FuncTools.castIf(stmts.get(0), ExpressionStmt.class);
		if (rs == null) {
			return null;
		}
		AssignExpr ne = FuncTools.castIf(rs.getExpression(), AssignExpr.class);
		if (ne == null) {
			return null;
		}
		// Only a dotted target like `this.x = ...` qualifies; a bare `x = ...` is a NameExpr and
		// is rejected. The assigned value and the operator are not checked.
		FieldAccessExpr fae = FuncTools.castIf(ne.getTarget(), FieldAccessExpr.class);
		if (fae == null) {
			return null;
		}
		String property = fae.getNameAsString();

		if (allowFluent) {
			// second statement is return statement with a this-expression
			ReturnStmt rs2 = FuncTools.castIf(stmts.get(1), ReturnStmt.class);
			if (rs2 == null) {
				return null;
			}
			ThisExpr ex2 = FuncTools.castIf(rs2.getExpression().orElse(null), ThisExpr.class);
			if (ex2 == null) {
				return null;
			}
		}

		return property;
	}

	/**
	 * Returns the statements of the specified body, not including assert statements.
	 * 
	 * @param body	body to parse
	 * @return		list with statements
	 */
	IList<Statement> getStatements(BlockStmt body)
	{
		// Without this filtering, asserts would change the statement counts that the getter and
		// setter checks compare against.
		IList<Statement> stmts = GapList.create(body.getStatements());
		// remove assert statements
		stmts.removeIf(s -> s instanceof AssertStmt);
		return stmts;
	}

	void printAst(Node node)
	{
		JavaParserReader jpr = new JavaParserReader();
		String str = jpr.printAst(node);
		LOG.info("{}", str);
	}

}
