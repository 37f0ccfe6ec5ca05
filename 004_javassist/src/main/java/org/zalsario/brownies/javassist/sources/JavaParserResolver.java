/*
 * Builds textual signatures for type, field and method declarations by running JavaParser symbol
 * resolution on them, so type names come out fully qualified. Type signatures append the declared
 * type parameters in angle brackets. Field signatures use the resolved type's description. Method
 * signatures join the method name with a parenthesised list of resolved parameter types. All
 * methods are static and need resolvable nodes, which in JavaParser requires a configured symbol
 * solver.
 */
package org.zalsario.brownies.javassist.sources;

import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.resolution.declarations.ResolvedTypeParameterDeclaration;
import com.github.javaparser.resolution.types.ResolvedArrayType;
import com.github.javaparser.resolution.types.ResolvedReferenceType;
import com.github.javaparser.resolution.types.ResolvedType;
import com.github.javaparser.resolution.types.ResolvedWildcard;
import com.github.javaparser.symbolsolver.javaparsermodel.declarations.JavaParserClassDeclaration;
import com.github.javaparser.symbolsolver.javaparsermodel.declarations.JavaParserFieldDeclaration;
import com.github.javaparser.symbolsolver.javaparsermodel.declarations.JavaParserTypeParameter;
import com.github.javaparser.utils.Pair;

import java.util.List;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.StringTools;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.strings.StringPrinter;
import org.slf4j.Logger;

public class JavaParserResolver {
	static final Logger LOG = LogbackTools.getLogger();

	public static String getResolvedName(TypeDeclaration<?> type) {
		// The cast assumes the declaration resolves to a class or interface parsed from source,
		// not a library or reflection-based one.
		JavaParserClassDeclaration refType = (JavaParserClassDeclaration) type.resolve();
		List<ResolvedTypeParameterDeclaration> tps = refType.getTypeParameters();

		// The markers wrap the parameter list in angle brackets with comma separators, appended to
		// the qualified name.
		StringPrinter generics = new StringPrinter().setMarkers("<", ",", ">");
		for (ResolvedTypeParameterDeclaration t : tps) {
			if (t instanceof ResolvedReferenceType) {
				ResolvedReferenceType rrt = (ResolvedReferenceType) t;
				generics.add(rrt.describe());
			} else if (t instanceof ResolvedWildcard) {
				ResolvedWildcard rw = (ResolvedWildcard) t;
				generics.add(rw.describe());
			} else if (t instanceof JavaParserTypeParameter) {
				JavaParserTypeParameter jptp = (JavaParserTypeParameter) t;
				generics.add(describe(jptp));
			} else {
				CheckTools.error("Invalid class: {}", t.getClass());
			}
		}
		return refType.getQualifiedName() + generics;
	}

	/** Describe type parameter, expecting at most one bound */
	static String describe(JavaParserTypeParameter jptp) {
		// An unbounded parameter prints its bare name, such as "T". One with a single bound prints
		// in wildcard form, such as "? extends java.lang.Number" or "? super java.lang.Integer".
		if (!jptp.hasBound()) {
			return jptp.getName();
		} else {
			assert jptp.getBounds().size() == 1;
			if (jptp.hasLowerBound()) {
				assert !jptp.hasUpperBound();
				return "? super " + jptp.getLowerBound().describe();
			} else {
				assert jptp.hasUpperBound();
				return "? extends " + jptp.getUpperBound().describe();
			}
		}
	}

	public static String getResolvedName(VariableDeclarator fd) {
		// The cast assumes the declarator belongs to a field, not a local variable or parameter.
		JavaParserFieldDeclaration refType = ((JavaParserFieldDeclaration) fd.resolve());
		// The field type, of any kind, is described as resolved.
		ResolvedType t = refType.getType();
		return t.describe();
	}

	public static String getResolvedName(CallableDeclaration<?> md) {
		String name = JavaParserTools.getMethodName(md);
		StringPrinter params = new StringPrinter().setMarkers("(", ",", ")");
		// Each parameter becomes its qualified type name plus one "[]" per array dimension, e.g.
		// String[][] gives "java.lang.String[][]". Primitive types and type variables are described
		// as resolved.
		params.addAll(JavaParserTools.getMethodParameters(md).stream().map(p -> {
			Type type = p.getType();
			ResolvedType rt = type.resolve();

			ResolvedReferenceType refType;
			String array = "";
			if (rt instanceof ResolvedArrayType) {
				// Array, e.g. String[]
				ResolvedArrayType rat = (ResolvedArrayType) rt;
				ResolvedType ct = rat.getComponentType();
				// Nested component types are unwrapped to the innermost element while arrayLevel
				// counts every dimension: int[][] gives "int" plus "[][]", and being primitive
				// returns "int[][]" at once.
				while (ct.isArray()) {
					ct = ct.asArrayType().getComponentType();
				}
				array = StringTools.repeat("[]", rat.arrayLevel());
				if (!ct.isReferenceType()) {
					return ct.describe() + array;
				}
				refType = ct.asReferenceType();
			} else if (!rt.isReferenceType()) {
				return rt.describe();
			} else {
				refType = (ResolvedReferenceType) rt;
			}

			String tn = refType.getQualifiedName();
			List<Pair<ResolvedTypeParameterDeclaration, ResolvedType>> pms = refType.getTypeParametersMap();
			// Type arguments of a parameterized parameter type are appended in resolved form, such
			// as java.util.List<java.lang.String> for a List<String> parameter.
			if (!pms.isEmpty()) {
				// Generic classes
				StringPrinter generics = new StringPrinter().setMarkers("<", ",", ">");
				for (Pair<ResolvedTypeParameterDeclaration, ResolvedType> pm : pms) {
					ResolvedType t = pm.b;
					if (t instanceof ResolvedReferenceType) {
						ResolvedReferenceType rrt = (ResolvedReferenceType) t;
						generics.add(rrt.describe());
					} else if (t instanceof ResolvedWildcard) {
						ResolvedWildcard rw = (ResolvedWildcard) t;
						generics.add(rw.describe());
					} else {
						CheckTools.error("Invalid class: {}", t.getClass());
					}

				}
				tn += generics;
			}
			return tn + array;
		}));
		// For a method foo(String[] a, int b) the result is the name from getMethodName followed
		// by "(java.lang.String[],int)".
		return name + params;
	}

	static String getResolvedWildcard(ResolvedWildcard rw) {
		return rw.describe();
	}

}
