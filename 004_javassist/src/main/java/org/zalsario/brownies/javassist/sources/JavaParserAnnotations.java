package org.zalsario.brownies.javassist.sources;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.ArrayInitializerExpr;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.BooleanLiteralExpr;
import com.github.javaparser.ast.expr.CharLiteralExpr;
import com.github.javaparser.ast.expr.ClassExpr;
import com.github.javaparser.ast.expr.DoubleLiteralExpr;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.IntegerLiteralExpr;
import com.github.javaparser.ast.expr.LiteralExpr;
import com.github.javaparser.ast.expr.LongLiteralExpr;
import com.github.javaparser.ast.expr.MarkerAnnotationExpr;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.NullLiteralExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.expr.TextBlockLiteralExpr;
import com.github.javaparser.ast.expr.UnaryExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithAnnotations;
import com.github.javaparser.resolution.UnsolvedSymbolException;
import com.github.javaparser.resolution.declarations.ResolvedAnnotationDeclaration;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.MathTools;
import org.zalsario.brownies.core.objects.Array;
import org.zalsario.brownies.core.objects.IArray;
import org.zalsario.brownies.core.reflect.ReflectAnnotations.AnnotationParameterRef;
import org.zalsario.brownies.core.reflect.ReflectAnnotations.IAnnotationParameter;
import org.zalsario.brownies.core.reflect.ReflectAnnotations.IAnnotationVal;
import org.zalsario.brownies.javassist.JavassistAnnotations.AnnotationSetCt;
import org.zalsario.brownies.javassist.JavassistAnnotations.AnnotationValCt;
import org.zalsario.brownies.javassist.JavassistReflection.ReferencedCtClass;

/**
 * Converts JavaParser annotation nodes into the Javassist-style AnnotationSetCt and
 * AnnotationValCt values.
 */
public class JavaParserAnnotations
{
	public static AnnotationSetCt getAnnotations(NodeWithAnnotations<?> node, ResolveMode resolve)
	{
		return getAnnotationSet(node.getAnnotations(), resolve);
	}

	public static AnnotationSetCt getAnnotations(Node node, ResolveMode resolve)
	{
		// Every variable of `@A int a, b;` shares the annotations of its one FieldDeclaration.
		if (node instanceof VariableDeclarator) {
			// Annotations of a field are stored on its `FieldDeclaration`
			node = JavaParserTools.getFieldDeclaration((VariableDeclarator)node);
		}

		if (node instanceof NodeWithAnnotations) {
			return getAnnotations((NodeWithAnnotations)node, resolve);
		}

		// Node has no annotations (might be an anonymous class for example)
		if (JavaParserTools.isAnonymousClass(node)) {
			return new AnnotationSetCt();
		}

		return null;
	}

	public static AnnotationSetCt getMethodParametersAnnotations(Parameter p, ResolveMode resolve)
	{
		AnnotationSetCt an = getAnnotationSet(p.getAnnotations(), resolve);
		return an;
	}

	public static IList<AnnotationSetCt> getMethodParametersAnnotations(CallableDeclaration<?> callable, ResolveMode resolve)
	{
		NodeList<Parameter> params = callable.getParameters();
		int size = params.size();
		// Holds one entry per parameter in declaration order; an unannotated parameter gets an
		// empty set, never null.
		IList<AnnotationSetCt> ans = new GapList<>(size);
		for(int i = 0; i < size; i++) {
			AnnotationSetCt an = getMethodParametersAnnotations(params.get(i), resolve);
			ans.add(an);
		}
		return ans;
	}

	/**
	 * MUST_RESOLVE rethrows an unresolved name, TRY_RESOLVE falls back to the name as written, and
	 * DONT_RESOLVE never calls the resolver.
	 */
	public enum ResolveMode
	{
		MUST_RESOLVE,
		TRY_RESOLVE,
		DONT_RESOLVE,
	}

	public static AnnotationSetCt getAnnotationSet(NodeList<AnnotationExpr> ans, ResolveMode resolveMode)
	{
		// Holds one entry per annotation in source order; an empty list gives an empty set.
		AnnotationSetCt as = new AnnotationSetCt();
		for(AnnotationExpr an : ans) {
			IAnnotationVal av = getAnnotationVal(an, resolveMode);
			as.getAnnotations().add(av);
		}
		return as;
	}

	static String getResolvedName(AnnotationExpr ae, ResolveMode mode)
	{
		try {
			// Only UnsolvedSymbolException is caught, so other failures from resolve() propagate
			// even in TRY_RESOLVE.
			if (mode == ResolveMode.MUST_RESOLVE || mode == ResolveMode.TRY_RESOLVE) {
				ResolvedAnnotationDeclaration ref = ae.resolve();
				return ref.getQualifiedName();
			}
		} catch (UnsolvedSymbolException e) {
			if (mode == ResolveMode.MUST_RESOLVE) {
				throw e;
			}
		}
		// The fallback name is the source text, e.g. `@Foo` gives "Foo" and `@a.b.Foo` gives
		// "a.b.Foo".
		return ae.getNameAsString();
	}

	/**
	 * Creates a Javassist-like annotation for the parsed annotation.
	 * The value of a single member annotation is stored as parameter with name "value".
	 * 
	 * @param annotationExpr	parsed annotation
	 * @param resolveMode	whether annotation names are resolved to their fully-qualified name
	 * @return annotation as used by Javassist
	 */
	public static IAnnotationVal getAnnotationVal(AnnotationExpr annotationExpr, ResolveMode resolveMode)
	{
		// We return a dummy class, but the only relevant information is the name.
		String name = getResolvedName(annotationExpr, resolveMode);
		AnnotationValCt an = new AnnotationValCt(new ReferencedCtClass(name));

		// A `MarkerAnnotationExpr` has no arguments
		if (annotationExpr.isMarkerAnnotationExpr()) {
			MarkerAnnotationExpr markerAnnotationExpr = annotationExpr.asMarkerAnnotationExpr();
		}
		else if (annotationExpr.isSingleMemberAnnotationExpr()) {
			SingleMemberAnnotationExpr singleMemberAnnotationExpr = annotationExpr.asSingleMemberAnnotationExpr();
			Expression expr = singleMemberAnnotationExpr.getMemberValue();
			// `@A(5)` is stored exactly like `@A(value = 5)`.
			IAnnotationParameter ap = createAnnotationParameter("value", expr, resolveMode);
			an.getParameters().add(ap);
		}
		else if (annotationExpr.isNormalAnnotationExpr()) {
			NormalAnnotationExpr normalAnnotationExpr = annotationExpr.asNormalAnnotationExpr();
			NodeList<MemberValuePair> pairs = normalAnnotationExpr.getPairs();
			for(MemberValuePair pair : pairs) {
				String key = pair.getNameAsString();
				Expression expr = pair.getValue();
				IAnnotationParameter ap = createAnnotationParameter(key, expr, resolveMode);
				an.getParameters().add(ap);
			}
		}
		else {
			// Reached only for an AnnotationExpr subtype other than the three handled above.
			throw new IllegalArgumentException("Unknown type of annotation");
		}
		return an;
	}

	static IAnnotationParameter createAnnotationParameter(String name, Expression expr, ResolveMode resolveMode)
	{
		String type;
		Object val;

		// A nested annotation recurses; its parameter type is the nested annotation's class name.
		if (expr instanceof AnnotationExpr) {
			IAnnotationVal av = getAnnotationVal(expr.asAnnotationExpr(), resolveMode);
			type = av.getType().getClassName();
			val = av;
		}
		else if (expr instanceof ArrayInitializerExpr) {
			// value of an array is an array of the corresponding values
			IArray<?> arr = getValueFromArrayInitializerExpr(expr.asArrayInitializerExpr(), resolveMode);
			type = getTypeFromArray(expr.asArrayInitializerExpr(), arr);
			val = arr;
		}
		else {
			// Only one level of parentheses is stripped, so `((1))` still reaches the literal
			// handlers as an EnclosedExpr.
			if (expr instanceof EnclosedExpr) {
				expr = ((EnclosedExpr)expr).getInner();
			}

			val = getValueFromLiteralExpr(expr);
			type = getTypeFromLiteralExpr(expr);
		}
		IAnnotationParameter ap = new AnnotationParameterRef(name, type, val);
		return ap;
	}

	static String getTypeFromArray(ArrayInitializerExpr aie, IArray<?> arr)
	{
		// An empty initializer `{}` has no element to inspect, so it is typed as String.
		if (arr.size() == 0) {
			return "java.lang.String";
		}
		Object val = arr.get(0);
		if (val instanceof IAnnotationVal) {
			IAnnotationVal av = (IAnnotationVal)val;
			return av.getType().getClassName();
		}
		else {
			// The type comes from the first element only, e.g. `{1, 2L}` is typed "int".
			Expression expr = aie.getValues().get(0);
			return getTypeFromLiteralExpr(expr);
		}
	}

	static String getTypeFromLiteralExpr(Expression expr)
	{
		// A unary operator is unwrapped here as well, so its type matches the value computed in
		// getValueFromLiteralExpr.
		if (expr instanceof UnaryExpr) {
			// Type of unary operator is the same as the type of its operand
			UnaryExpr ue = (UnaryExpr)expr;
			expr = ue.getExpression();
		}

		if (expr instanceof StringLiteralExpr || expr instanceof TextBlockLiteralExpr) {
			return "java.lang.String";
		}
		else if (expr instanceof IntegerLiteralExpr) {
			return "int";
		}
		else if (expr instanceof LongLiteralExpr) {
			return "long";
		}
		else if (expr instanceof DoubleLiteralExpr) {
			return "double";
		}
		else if (expr instanceof BooleanLiteralExpr) {
			return "boolean";
		}
		else if (expr instanceof CharLiteralExpr) {
			return "char";
		}
		else if (expr instanceof NullLiteralExpr) {
			return "void";
		}
		else if (expr instanceof FieldAccessExpr) {
			// Assume field reference is used to specify an enum constant
			return "java.lang.Enum";
		}
		else if (expr instanceof NameExpr) {
			// Assume field reference is used to specify an enum constant
			// Imported static type or constant referenced in simple form
			return "java.lang.Enum";
		}
		else if (expr instanceof ClassExpr) {
			return "java.lang.Class";
		}
		else if (expr instanceof BinaryExpr) {
			BinaryExpr be = (BinaryExpr)expr;
			// `1 + 2` is also typed String, and its value is the source text "1 + 2", not 3.
			return getTypeFromBinaryExpr(be);
		}
		else {
			// TODO: support more
			throw new AssertionError(expr);
		}
	}

	static String getTypeFromBinaryExpr(BinaryExpr be)
	{
		// Binary expressions are treated as string expressions
		return "java.lang.String";
	}

	static Object getValueFromLiteralExpr(Expression expr)
	{
		boolean minus = false;
		if (expr instanceof UnaryExpr) {
			UnaryExpr ue = (UnaryExpr)expr;
			// Only MINUS changes the value, e.g. `-5` yields -5; other unary operators return the
			// operand's value as is.
			minus = ue.getOperator() == UnaryExpr.Operator.MINUS;
			expr = ue.getExpression();
		}

		if (expr instanceof StringLiteralExpr) {
			return ((StringLiteralExpr)expr).asString();
		}
		else if (expr instanceof TextBlockLiteralExpr) {
			return ((TextBlockLiteralExpr)expr).asString();
		}
		else if (expr instanceof IntegerLiteralExpr) {
			Number n = ((IntegerLiteralExpr)expr).asNumber();
			return minus ? MathTools.negate(n) : n;
		}
		else if (expr instanceof LongLiteralExpr) {
			Number n = ((LongLiteralExpr)expr).asNumber();
			return minus ? MathTools.negate(n) : n;
		}
		else if (expr instanceof DoubleLiteralExpr) {
			Number n = ((DoubleLiteralExpr)expr).asDouble();
			return minus ? MathTools.negate(n) : n;
		}
		else if (expr instanceof BooleanLiteralExpr) {
			// Unary operation not supported
			return ((BooleanLiteralExpr)expr).getValue();
		}
		else if (expr instanceof CharLiteralExpr) {
			return ((CharLiteralExpr)expr).asChar();
		}
		else if (expr instanceof NullLiteralExpr) {
			// Typed "void" in getTypeFromLiteralExpr, so a null literal yields type "void" and
			// value null.
			return null;
		}
		else if (expr instanceof FieldAccessExpr) {
			// Allow a static field reference - without resolving it we can just return the textual representation
			return expr.toString();
		}
		else if (expr instanceof NameExpr) {
			// Allow a constant field reference - without resolving it we can just return the textual representation
			// Imported static type or constant referenced in simple form
			return expr.toString();
		}
		else if (expr instanceof ClassExpr) {
			// Allow a class reference - without resolving it we can just return the textual representation
			return expr.toString();
		}
		else if (expr instanceof BinaryExpr) {
			// Allow a constant expression - without resolving it we can just return the textual representation
			return expr.toString();
		}
		else {
			throw new AssertionError(expr);
		}
	}

	static IArray<?> getValueFromArrayInitializerExpr(ArrayInitializerExpr aie, ResolveMode resolveMode)
	{
		NodeList<Expression> values = aie.getValues();
		int size = values.size();
		Array array = new Array(size);
		for(int i = 0; i < size; i++) {
			Expression expr = values.get(i);

			Object val;
			if (expr instanceof AnnotationExpr) {
				val = getAnnotationVal((AnnotationExpr)expr, resolveMode);
			}
			else if (expr instanceof LiteralExpr || (expr instanceof UnaryExpr && ((UnaryExpr)expr).getExpression() instanceof LiteralExpr)) {
				// Literal elements get the same value as a single literal, matching the type
				// reported by getTypeFromArray.
				val = getValueFromLiteralExpr(expr);
			}
			else {
				// Other non-annotation elements become source text.
				val = getAnnotationSingleValue(expr);
			}
			array.set(i, val);
		}
		return array;
	}

	/**
	 * The type is only "java.lang.Class" or "java.lang.Class[]", decided by whether val is an
	 * IArray; the value itself is not inspected.
	 */
	static IAnnotationParameter createAnnotationParameter(String name, Object val)
	{
		String valType;
		if (val instanceof IArray) {
			valType = "java.lang.Class[]";
		}
		else {
			valType = "java.lang.Class";
		}
		IAnnotationParameter ap = new AnnotationParameterRef(name, valType, val);
		return ap;
	}

	static Object getAnnotationSingleValue(Expression expr)
	{
		Object val;
		if (expr instanceof StringLiteralExpr) {
			val = ((StringLiteralExpr)expr).asString();
		}
		else {
			// TODO: support more
			val = expr.toString();
		}
		return val;
	}

}
