package org.zalsario.brownies.javassist.sources;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithSimpleName;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.TypeParameter;

import java.util.HashMap;
import java.util.Map;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.FuncTools;
import org.zalsario.brownies.core.StringTools;
import org.zalsario.brownies.core.expr.TemplateEvaluator;
import org.zalsario.brownies.core.function.Operators;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.reflect.ClassTools;
import org.zalsario.brownies.core.reflect.ReflectTypes;
import org.slf4j.Logger;

/**
 * Analyze method calls for a method.
 * Special support is provided for static method imports, type parameters (generics),
 * this/super method calls, anonymous classes and instances of inner classes.
 * @TODO: visitor allows only return type T. We would need return type Void => better implement Visitor directly
 */
@SuppressWarnings({ "nls", "null" })
public class MethodCallAnalyzer extends ParserVisitor<Void> { // NO_UCD

	abstract static class Call {
		Node typeDecl;
		CallableDeclaration<?> methodDecl;
		IList<String> callTypes = GapList.create();
		String callName;

		public Call(Node typeDecl, CallableDeclaration<?> methodDecl) {
			this.typeDecl = typeDecl;
			this.methodDecl = methodDecl;
		}

		/**
		 * @return name of called method or field.
		 *  If field access is not a simple field name (and contains type scope or qualified field name),
		 *  null is returned.
		 */
		public String getCallName() {
			return this.callName; // NO_UCD
		}

		/**
		 * @return list of types for the called method or field, first entry is most specific
		 */
		public IList<String> getCallTypes() {
			return this.callTypes; // NO_UCD
		}

		public String getSource() {
			String src = methodDecl != null ? JavaParserTools.getQualifiedName(methodDecl)
					: JavaParserTools.getQualifiedName(typeDecl);
			return src;
		}

	}

	public static class FieldCall extends Call {
		// Expression may be a NameExpr or a FieldAccessExpr
		Expression fieldAccess;
		boolean read;

		public FieldCall(Node typeDecl, CallableDeclaration<?> methodDecl, Expression fieldAccess) {
			super(typeDecl, methodDecl);
			this.fieldAccess = fieldAccess;
		}

		/**
		 * @return field access
		 */
		public Expression getFieldAccess() {
			return this.fieldAccess; // NO_UCD
		}

		@Override
		public String toString() {
			String src = getSource();
			String access = read ? "reads" : "writes";
			return src + " " + access + " " + this.callName + " of " + this.callTypes //
					+ " (line " + JavaParserSource.getLineStart(this.fieldAccess) + ")"; //
		}

	}

	public static class MethodCall extends Call {
		Expression methodCall;
		NodeList<Expression> callArguments;

		public MethodCall(Node typeDecl, CallableDeclaration<?> methodDecl, Expression methodCall) {
			super(typeDecl, methodDecl);
			this.methodCall = methodCall;
		}

		/**
		 * @return type declaration for enclosing type
		 */
		public Node getTypeDecl() {
			return typeDecl; // NO_UCD
		}

		/**
		 * @return method declaration where method call was found
		 */
		public CallableDeclaration<?> getMethodDecl() {
			return methodDecl; // NO_UCD
		}

		/**
		 * @return method call
		 */
		public Expression getMethodCall() {
			return this.methodCall; // NO_UCD
		}

		/**
		 * @return name of called method or field.
		 *  If method call is not a simple method name (and contains type scope or qualified method name),
		 *  null is returned.
		 */
		@Override
		public String getCallName() {
			return this.callName; // NO_UCD
		}

		/**
		 * @return list of call arguments
		 */
		public NodeList<Expression> getCallArguments() {
			return this.callArguments; // NO_UCD
		}

		@Override
		public String toString() {
			String src = getSource();
			String name = this.callName != null ? this.callName : "constructor";
			return src + " calls " + name + " of " + this.callTypes //
					+ " (line " + JavaParserSource.getLineStart(this.methodCall) + ")";
		}

	}

	// TODO: support enclosing (outer) classes with type parameters
	static class TypeParameterEvaluator extends TemplateEvaluator<String, String, String, Void> {
		@Override
		protected IList<String> getVariablesFromTemplate(String expr) {
			return GapList.create(expr);
		}

		@Override
		protected String applyValuesToTemplate(String template, Map<String, String> variableResultMap) {
			return variableResultMap.get(template);
		}
	}

	static class NodeScope extends ParserVisitor.NodeInfo<Node> {
		boolean type;
		String qname;
		Map<String, String> genericTypeMap = new HashMap<>();
		// TODO: we should use a multi-map here!?
		Map<String, String> nameTypeMap = new HashMap<>();

		public NodeScope(Node node, boolean type) {
			super(node);
			this.type = type;
		}

		@Override
		public String toString() {
			return qname;
		}

	}

	// -----------------------------------------------------------------------------------------------------------------

	static final Logger LOG = LogbackTools.getLogger();

	String packageName;
	JavaParserImports.ImportSolver importSolver;
	IList<NodeScope> nodeScopes;
	IList<MethodCall> methodCalls;
	IList<FieldCall> fieldCalls;

	// Ordered list of expressions to be evaluated
	IList<Expression> exprStack;

	// -----------------------------------------------------------------------------------------------------------------

	public void analyze(Node node) {
		CompilationUnit cu = JavaParserTools.getDeclaringCompilationUnit(node);
		this.packageName = JavaParserTools.getPackageName(cu);
		this.importSolver = new JavaParserImports.ImportSolver(cu);

		this.nodeScopes = GapList.create();
		this.methodCalls = GapList.create();
		this.fieldCalls = GapList.create();
		this.exprStack = GapList.create();
		// A method declaration needs the scopes of its enclosing types, outermost first
		IList<Node> outerTypes = GapList.create();
		if (node instanceof CallableDeclaration) {
			Node p = node.getParentNode().orElse(null);
			while (p != null) {
				if (p instanceof TypeDeclaration
						|| (p instanceof ObjectCreationExpr oce && oce.getAnonymousClassBody().isPresent())) {
					outerTypes.addFirst(p);
				}
				p = p.getParentNode().orElse(null);
			}
		}
		for (Node t : outerTypes) {
			if (t instanceof TypeDeclaration) {
				beginType((TypeDeclaration<?>) t);
			} else {
				beginType((ObjectCreationExpr) t);
			}
		}
		node.accept(this, null);
		for (int i = 0; i < outerTypes.size(); i++) {
			endType();
		}
		// Every beginType/beginMethodDeclaration must be matched by an end call, so all scopes are
		// popped after the visit.
		assert nodeScopes.isEmpty();
	}

	public IList<MethodCall> getMethodCalls() {
		return this.methodCalls;
	}

	public IList<FieldCall> getFieldCalls() {
		return this.fieldCalls;
	}

	// -----------------------------------------------------------------------------------------------------------------

	@Override
	public void visit(TypeDeclaration<?> node, Void arg) {
		beginType(node);
		super.visit(node, arg);
		endType();
	}

	@Override
	public void visitAnonymousClass(ObjectCreationExpr node, Void arg) {
		beginType(node);
		super.visitAnonymousClass(node, arg);
		endType();
	}

	@Override
	public void visitNewCall(ObjectCreationExpr node, Void arg) {
		handleMethodCall(node);
		super.visitNewCall(node, arg);
	}

	@Override
	public void visit(CallableDeclaration<?> node, Void arg) {
		beginMethodDeclaration(node);
		super.visit(node, arg);
		endMethodDeclaration();
	}

	@Override
	public void visit(BlockStmt node, Void arg) {
		super.visit(node, arg);
	}

	@Override
	public void visit(VariableDeclarationExpr node, Void arg) {
		for (VariableDeclarator vd : node.getVariables()) {
			handleVariableDeclarator(vd);
		}
		super.visit(node, arg);
	}

	@Override
	public void visit(VariableDeclarator node, Void arg) {
		handleVariableDeclarator(node);
		super.visit(node, arg);
	}

	@Override
	public void visit(MethodCallExpr node, Void arg) {
		// The call is pushed before its children are visited, so scope expressions visited later
		// end up in front of it and the stack is processed innermost first.
		this.exprStack.addFirst(node);
		super.visit(node, arg);

		// Call handleExprStack() to handle case when MethodCallExpr is sole expression in VariableDeclarator
		// Example:
		//  var dateTime = LocalDateTime.now();
		if (!this.exprStack.isEmpty()) {
			// A NameExpr inside the call's scope or arguments has usually already flushed and
			// cleared the stack; this only runs when nothing else did, e.g. a call with no scope
			// and no name arguments.
			handleExprStack();
		}
	}

	@Override
	public void visit(NameExpr node, Void arg) {
		this.exprStack.addFirst(node);
		// A NameExpr is the innermost element of a scope chain, so the chain collected so far is
		// complete here and is resolved before any children are visited.
		handleExprStack();
		super.visit(node, arg);
	}

	@Override
	public void visit(FieldAccessExpr node, Void arg) {
		this.exprStack.addFirst(node);
		// The FieldAccessExpr waits on the stack until the NameExpr at the root of its scope is
		// visited and triggers handleExprStack(); without such a NameExpr it is flushed here.
		super.visit(node, arg);
		if (!this.exprStack.isEmpty()) {
			handleExprStack();
		}
	}

	// -----------------------------------------------------------------------------------------------------------------

	String getSuperScope() {
		Node node = getTypeScope().getNode();
		if (node instanceof TypeDeclaration) {
			return JavaParserTools.getSuperclass((TypeDeclaration<?>) node, false);
		} else {
			return ((ObjectCreationExpr) node).getTypeAsString();
		}
	}

	// Return enclosing scopes (up to 'this')
	IList<String> getEnclosingScopes() {
		IList<String> types = GapList.create();
		for (int i = this.nodeScopes.size() - 1; i >= 0; i--) {
			NodeScope ts = this.nodeScopes.get(i);
			if (ts.type) {
				types.add(ts.qname);
			}
		}
		return types;
	}

	String getThisScope() {
		return getTypeScope().qname;
	}

	// Assumes at most one method scope sits above the innermost type scope; with an empty stack or
	// two stacked method scopes this fails or returns a method scope.
	NodeScope getTypeScope() {
		int size = this.nodeScopes.size();
		NodeScope ts = this.nodeScopes.get(size - 1);
		if (ts.type) {
			return ts;
		}
		// Requires at least two scopes here, which holds because a method scope is always pushed
		// inside a type scope.
		return this.nodeScopes.get(size - 2);
	}

	NodeScope getMethodScope() {
		NodeScope ns = getNodeScope();
		// Null when the innermost scope is a type, e.g. for a field initializer; the Call then has
		// no method declaration.
		return !ns.type ? ns : null;
	}

	NodeScope getNodeScope() {
		return this.nodeScopes.getLast();
	}

	void beginType(TypeDeclaration<?> td) {
		String type = td.getNameAsString();
		addType(td, type);
		if (td instanceof ClassOrInterfaceDeclaration) {
			ClassOrInterfaceDeclaration cid = (ClassOrInterfaceDeclaration) td;
			handleTypeParameters(cid.getTypeParameters(), true);
		}
		for (FieldDeclaration fd : td.getFields()) {
			for (VariableDeclarator vd : fd.getVariables()) {
				handleVariableDeclarator(vd);
			}
		}
		// Extract method names (this method might be called using an implicit 'this')
		for (MethodDeclaration md : td.getMethods()) {
			handleMethodDeclaration(md);
		}
	}

	void beginType(ObjectCreationExpr oce) {
		String type = oce.getTypeAsString();
		addType(oce, type);
	}

	void addType(Node node, String type) {
		NodeScope ts = new NodeScope(node, true);
		ts.qname = getTypeName(type);
		this.nodeScopes.add(ts);
		LOG.debug("Begin type {}", ts.qname);
	}

	// Top level types get the package prefix, nested ones "$" plus the outer name, e.g. package p
	// with A inside B gives p.B$A. An empty package gives just the name.
	String getTypeName(String type) {
		if (this.nodeScopes.isEmpty()) {
			return this.packageName.isEmpty() ? type : this.packageName + "." + type;
		} else {
			return getThisScope() + "$" + type;
		}
	}

	void endType() {
		NodeScope ts = this.nodeScopes.removeLast();
		LOG.debug("End type {}", ts.qname);
	}

	void beginMethodDeclaration(CallableDeclaration<?> node) {
		LOG.debug("Begin method {}", node.getNameAsString());
		NodeScope ts = new NodeScope(node, false);
		// Method scopes use the same naming as types, e.g. p.A$foo, so toString of a method scope
		// shows that form.
		ts.qname = getTypeName(node.getNameAsString());
		this.nodeScopes.add(ts);
		boolean isStatic = JavaParserTools.getMethodKeywords(node).contains(Modifier.Keyword.STATIC);
		// Static methods cannot see class type parameters, so the parent mappings are copied only
		// for instance members.
		handleTypeParameters(node.getTypeParameters(), !isStatic);
		for (Parameter pd : node.getParameters()) {
			addTypeVariable(pd.getNameAsString(), pd.getTypeAsString());
		}
	}

	void endMethodDeclaration() {
		NodeScope ts = this.nodeScopes.removeLast();
		LOG.debug("End method {}", ts);
	}

	/**
	 * Handle list of type parameters.
	 * @param tps list of type parameters
	 * @param useParentTypes use parent type parameters
	 */
	void handleTypeParameters(NodeList<TypeParameter> tps, boolean useParentTypes) {
		TemplateEvaluator<String, String, String, Void> tpe = new TypeParameterEvaluator()
				.setVariableResultConverter(Operators.identity());
		for (TypeParameter tp : tps) {
			String name = tp.getNameAsString();
			String type = getTypeParameter(tp);
			tpe.add(name, type);
		}

		// Initialize with parent/outer type parameters
		if (useParentTypes) {
			Map<String, String> ptps = getParentTypeParameters();
			for (var ptp : ptps.entrySet()) {
				String name = ptp.getKey();
				String type = ptp.getValue();
				// A local type parameter shadows an outer one with the same name, so the outer one
				// is only added when no local one exists.
				if (!tpe.getVariableTemplateMap().containsKey(name)) {
					tpe.add(name, type);
				}
				// Outer parameters are copied into the current scope because
				// getTypeParameter(String) looks only at the innermost scope.
				addTypeParameter(name, type);
			}
		}

		// And now evaluate type parameters, but take new names into account (might override parent)
		for (TypeParameter tp : tps) {
			String name = tp.getNameAsString();
			String type = tpe.get(name);
			// TODO: check, if type can be null! => programming error
			if (type == null) {
				type = "java.lang.Object";
			}
			addTypeParameter(name, type);
		}
	}

	Map<String, String> getParentTypeParameters() {
		Map<String, String> tps = new HashMap<>();
		for (NodeScope ts : this.nodeScopes) {
			tps.putAll(ts.genericTypeMap);
		}
		return tps;
	}

	// Only a single bound is kept; no bound or an intersection bound such as <T extends A & B>
	// falls back to java.lang.Object. The bound name is kept without package.
	String getTypeParameter(TypeParameter node) {
		NodeList<ClassOrInterfaceType> ts = node.getTypeBound();

		String type;
		if (ts.isEmpty()) {
			type = "java.lang.Object";
		} else if (ts.size() > 1) {
			type = "java.lang.Object";
		} else {
			ClassOrInterfaceType t = ts.get(0);
			type = t.getNameAsString();
		}
		return type;
	}

	void addTypeParameter(String name, String type) {
		LOG.debug("Add type parameter {}: {}", name, type);
		getNodeScope().genericTypeMap.put(name, type);
	}

	String getTypeParameter(String name) {
		return getNodeScope().genericTypeMap.get(name);
	}

	// Generic arguments are stripped first, so "List<T>" is stored as List; a plain type parameter
	// name is replaced by its bound.
	void addTypeVariable(String name, String type) {
		type = removeGenerics(type);
		String t = getTypeParameter(type);
		if (t != null) {
			type = t;
		}
		LOG.debug("Add type variable {}: {}", name, type);
		getNodeScope().nameTypeMap.put(name, type);
	}

	// Looks only at the innermost scope, unlike getTypeVariable which walks out to the enclosing
	// scopes.
	String getTypeVariable2(String name) {
		if (nodeScopes.isEmpty()) {
			return null;
		}
		NodeScope ns = nodeScopes.getLast();
		String type = ns.nameTypeMap.get(name);
		if (type != null) {
			return type;
		}
		return null;
	}

	String getTypeVariable(String name) {
		for (int i = this.nodeScopes.size() - 1; i >= 0; i--) {
			NodeScope ns = this.nodeScopes.get(i);
			String type = ns.nameTypeMap.get(name);
			if (type != null) {
				return type;
			}
		}
		return null;
	}

	FieldCall createFieldCall(Expression fieldCall) {
		Node typeNode = getTypeScope().getNode();
		CallableDeclaration<?> methodNode = (CallableDeclaration<?>) FuncTools // NO_UCD (use UCDetector)
				.get(getMethodScope(), NodeInfo::getNode);
		FieldCall fc = new FieldCall(typeNode, methodNode, fieldCall);
		fc.callName = (fieldCall instanceof NameExpr) ? ((NameExpr) fieldCall).getNameAsString() : null;
		this.fieldCalls.add(fc);
		return fc;
	}

	MethodCall createMethodCall(Expression methodCall) {
		Node typeNode = getTypeScope().getNode();
		CallableDeclaration<?> methodNode = (CallableDeclaration<?>) FuncTools // NO_UCD (use UCDetector)
				.get(getMethodScope(), NodeInfo::getNode);
		MethodCall mc = new MethodCall(typeNode, methodNode, methodCall);
		mc.callName = (methodCall instanceof MethodCallExpr) ? ((MethodCallExpr) methodCall).getNameAsString() : null;
		mc.callArguments = JavaParserTools.getMethodCallArguments(methodCall);
		this.methodCalls.add(mc);
		return mc;
	}

	// Only names ending with '>' are cut, e.g. "Map<K, V>" gives Map; array types such as
	// "List<T>[]" are returned unchanged.
	String removeGenerics(String name) {
		// TODO: better trim directly up to '<'?
		if (StringTools.lastChar(name) == '>') {
			int index = name.indexOf('<');
			return name.substring(0, index);
		} else {
			return name;
		}
	}

	void handleMethodDeclaration(MethodDeclaration md) {
		addTypeVariable(getMethodName(md), md.getTypeAsString());
	}

	String getMethodName(NodeWithSimpleName<?> name) {
		// Name is used to distinguish method from variable
		return name.getNameAsString() + "()";
	}

	void handleVariableDeclarator(VariableDeclarator vd) {
		addTypeVariable(vd.getNameAsString(), vd.getTypeAsString());
	}

	void handleMethodCall(ObjectCreationExpr node) {
		String type = node.getTypeAsString();
		type = removeGenerics(type);
		String t = findType(type);
		// Relies on the import solver resolving every instantiated type name.
		assert t != null;
		MethodCall mc = createMethodCall(node);
		mc.callTypes.add(t);
		LOG.debug("{}", mc);
	}

	// Handle method call (may use values from most inner call)
	void handleMethodCall(MethodCallExpr node) {
		// For nested calls we proceed from most inner to most outer call
		IList<MethodCallExpr> calls = GapList.create(node);
		MethodCallExpr call = node;
		while (true) {
			Expression scope = call.getScope().orElse(null);
			if (scope instanceof MethodCallExpr) {
				call = (MethodCallExpr) scope;
				calls.addFirst(call);
			} else {
				break;
			}
		}
		MethodCall p = null;
		for (MethodCallExpr c : calls) {
			p = doHandleMethodCall(c, p);
		}
	}

	/**
	 * Handle expression stack
	 */
	void handleExprStack() {
		Call p = null;
		Expression lastExpr = null;
		// Entries run from innermost scope to outermost access; each step may fall back on the
		// types resolved for the previous one.
		for (Expression expr : this.exprStack) {
			if (expr instanceof MethodCallExpr) {
				p = doHandleMethodCall((MethodCallExpr) expr, p);
			} else {
				p = doHandleFieldCall((NodeWithSimpleName<?>) expr, p);
			}
			lastExpr = expr;
		}
		// Only the outermost access decides read or write, e.g. in "a.b = 1" the FieldCall for b
		// is marked as written while a stays read.
		if (p instanceof FieldCall) {
			// Assumes the last expression has a parent; a stack entry always comes from a visited
			// node inside a tree, not a root.
			boolean write = lastExpr.getParentNode().get() instanceof AssignExpr ae && ae.getTarget() == lastExpr;
			((FieldCall) p).read = !write;
		}
		// The stack must be empty before the next chain starts, otherwise unrelated expressions
		// would be chained together.
		this.exprStack.clear();
	}

	MethodCall doHandleMethodCall(MethodCallExpr node, Call parent) {
		IList<String> types = GapList.create();
		String scope = getMethodScope(node);
		types.addAll(getTypesFromScope(node, scope));

		// use types from scope of previous element as call type
		if (types.isEmpty() && parent != null) {
			for (String s : parent.callTypes) {
				IList<String> ts = getTypesFromScope(node, s);
				types.addAll(ts);
			}
		}
		MethodCall mc = createMethodCall(node);
		mc.callTypes.addAll(types);
		LOG.debug("{}", mc);
		return mc;
	}

	FieldCall doHandleFieldCall(NodeWithSimpleName<?> node, Call parent) {
		IList<String> types = GapList.create();

		String callName = node.getNameAsString();
		// Only a simple name can be a variable, e.g. "this.x" always is a field
		String tv = (node instanceof NameExpr) ? getTypeVariable2(callName) : null;
		// A variable visible in the innermost scope gives the type directly, without any scope
		// lookup.
		if (tv != null) {
			types.add(tv);
		} else {
			String scope = getFieldScope(node);
			types.addAll(getTypesFromScope(node, scope));
			// use types from scope of previous element as call type
			if (types.isEmpty() && parent != null) {
				for (String s : parent.callTypes) {
					IList<String> ts = getTypesFromScope(node, s);
					types.addAll(ts);
				}
			}
		}

		FieldCall fc = createFieldCall((Expression) node);
		fc.callName = callName;
		fc.read = true;
		fc.callTypes.addAll(types);
		LOG.debug("{}", fc);
		return fc;
	}

	String getFieldScope(NodeWithSimpleName<?> node) {
		String scope = null;

		// For field(-like) access, only FieldAccessExpr is relevant (scope), not NameExpr itself
		if (node instanceof FieldAccessExpr) {
			scope = ((FieldAccessExpr) node).getScope().toString();
		}
		if (scope != null) {
			String t = getTypeVariable(scope);
			if (t != null) {
				scope = t;
			}
		}
		return scope;
	}

	String getMethodScope(MethodCallExpr node) {
		Expression expr = node.getScope().orElse(null);
		String scope = null;
		if (expr instanceof StringLiteralExpr) {
			// In special case a direct use of a string constant, find corresponding type explicitly
			scope = "java.lang.String";
		} else {
			if (expr != null) {
				if (expr instanceof MethodCallExpr) {
					// A call scope is looked up as "name()" so the return type registered by
					// handleMethodDeclaration is found.
					scope = getMethodName((MethodCallExpr) expr);
				} else {
					scope = expr.toString();
				}
			}
			if (scope != null) {
				String t = getTypeVariable(scope);
				if (t != null) {
					scope = t;
				}
			}
		}
		return scope;
	}

	/**
	 * Get possible types from scope.
	 * @param scope scope
	 * @return possible types
	 */
	IList<String> getTypesFromScope(NodeWithSimpleName<?> node, String scope) {
		IList<String> types = getTypesFromScope(scope);
		// Without a scope the name may be a statically imported member; its declaring type is
		// added after the enclosing types.
		if (scope == null) {
			String name = node.getNameAsString();
			String member = this.importSolver.getQualifiedMemberName(name);
			if (member != null) {
				String type = ClassTools.getParentNameByDot(member);
				types.add(type);
			}
		}
		return types;
	}

	/**
	 * Get possible types from scope.
	 * @param scope scope
	 * @return possible types
	 */
	IList<String> getTypesFromScope(String scope) {
		IList<String> types = GapList.create();
		if (scope == null) {
			// An unqualified name may belong to any enclosing type, so all of them are candidates.
			types.addAll(getEnclosingScopes());
		} else if (scope.equals("this")) {
			types.add(getThisScope());
		} else if (scope.equals("super")) {
			types.add(getSuperScope());
		} else if (scope.endsWith(".this")) {
			String name = StringTools.removeTail(scope, ".this");
			types.add(findType(name));
		} else {
			// Unresolved names add nothing, leaving the list empty so the caller can fall back on
			// the parent's types.
			String type = findType(scope);
			if (type != null) {
				types.add(type);
			}
		}
		return types;
	}

	String findType(String name) {
		return this.importSolver.getQualifiedTypeName(name);
	}

	// Only valid value if the type is a java.lang type
	String getJavaLangType(String name) {
		String type = "java.lang." + name;
		if (ReflectTypes.getJavaLangTypes().contains(type)) {
			return type;
		} else {
			return null;
		}
	}

}
