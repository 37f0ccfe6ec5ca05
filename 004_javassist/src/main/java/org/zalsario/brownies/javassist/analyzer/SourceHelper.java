/*
 * Links JavaParser nodes to the bytecode-derived ClassDef, FieldDef and MethodDef model in both
 * directions. Types, fields and annotation members are matched by name. Methods and constructors
 * are matched by a parameter score: each parameter scores 1 to 4, the scores add up, and a 0
 * anywhere rejects the whole signature. Source type names may be unqualified or type variables, so
 * suffixes are compared and type variables are replaced by a bound taken from the method first,
 * then the enclosing class. Constructors of bytecode-defined enums and inner classes get a second
 * try without the leading parameters the compiler adds.
 */
package org.zalsario.brownies.javassist.analyzer;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.AnnotationDeclaration;
import com.github.javaparser.ast.body.AnnotationMemberDeclaration;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.nodeTypes.NodeWithSimpleName;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.ast.type.TypeParameter;

import java.util.List;

import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.reflect.ClassTools;
import org.zalsario.brownies.javassist.sources.JavaParserTools;
import org.slf4j.Logger;

/**
 * Helper methods.
 * 
 */
public class SourceHelper {

	static final Logger LOG = LogbackTools.getLogger();

	public static TypeDeclaration<?> getTypeDeclaration(CompilationUnit cu, ClassDef cd) {
		return JavaParserTools.getType(cu, cd.getSimpleName());
	}

	public static ClassDef getClassDef(ApplicationDef app, String name) {
		return app.getClassDef(name);
	}

	// ------------------------------------------------------------------------

	public static VariableDeclarator getFieldDeclaration(ClassOrInterfaceDeclaration ce, FieldDef fd) {
		return JavaParserTools.getField(ce, fd.getName());
	}

	public static FieldDef getFieldDef(ClassDef cd, VariableDeclarator fe) {
		return cd.getDeclaredFields().getIf(fd -> matchName(fe, fd));
	}

	/**
	 * Returns the field of a field node, a variable declarator or an enum constant, matched by name.
	 */
	public static FieldDef getFieldDef(ClassDef cd, Node fe) {
		// Only the first variable of a field declaration is used, so for "int a, b;" the result is
		// the FieldDef named a. Any other node must carry a simple name, or the cast below throws
		// ClassCastException.
		Node n = fe instanceof FieldDeclaration ? ((FieldDeclaration) fe).getVariables().get(0) : fe;
		String name = ((NodeWithSimpleName<?>) n).getNameAsString();
		return cd.getDeclaredFields().getIf(fd -> fd.getName().equals(name));
	}

	static boolean matchName(VariableDeclarator fe, FieldDef fd) {
		return ObjectTools.equals(JavaParserTools.getFieldName(fe), fd.getName());
	}

	// ------------------------------------------------------------------------

	/**
	 * Returns the name of a method as written in the source: the simple class name for a
	 * constructor, the method name otherwise.
	 */
	public static String getName(MethodDef md) {
		return md.isConstructor() ? ClassTools.getLocalNameByDotOrDollar(md.getDeclaringClass().getName()) : md.getName();
	}

	public static MethodDef getMethodDef(ClassDef cd, AnnotationMemberDeclaration amd) {
		return cd.getDeclaredMethods().getIf(md -> matchName(amd, md));
	}

	static boolean matchName(AnnotationMemberDeclaration amd, MethodDef md) {
		return ObjectTools.equals(JavaParserTools.getMethodName(amd), md.getName());
	}

	public static AnnotationMemberDeclaration getAnnotationMemberDeclaration(AnnotationDeclaration ad, MethodDef md) {
		IList<AnnotationMemberDeclaration> mes = JavaParserTools.getAnnotationMethods(ad);
		mes = mes.filteredList(me -> matchName(me, md));
		return mes.getSingleOrEmpty();
	}

	/**
	 * Annotation types declare members rather than callables and are matched by name through
	 * getAnnotationMemberDeclaration, which getBodyDeclaration routes them to; passing one here
	 * fails the check.
	 */
	public static CallableDeclaration<?> getCallableDeclaration(TypeDeclaration<?> ce, MethodDef md) {
		// Handled separately
		CheckTools.check(!(ce instanceof AnnotationDeclaration));
		IList<CallableDeclaration<?>> mes = JavaParserTools.getMethods(ce, md.getName());
		// Among same-named declarations, only those with a positive parameter score remain,
		// including those accepted by the enum and inner-class constructor retries.
		mes = mes.filteredList(me -> matchParameters(me, md) > 0);
		return (CallableDeclaration) mes.getSingleOrEmpty();
	}

	public static BodyDeclaration<?> getBodyDeclaration(TypeDeclaration<?> td, MethodDef md) {
		if (td instanceof AnnotationDeclaration) {
			return (BodyDeclaration) getAnnotationMemberDeclaration(((AnnotationDeclaration) td), md);
		} else {
			return getCallableDeclaration(td, md);
		}
	}

	static int matchParameters(CallableDeclaration<?> me, MethodDef md) {
		// The direct positional comparison comes first, so the special constructor forms are
		// considered only when it scores 0.
		int match = doMatchParameters(me, md);
		if (match > 0) {
			return match;
		}
		return matchSpecialMethods(me, md);
	}

	static int doMatchParameters(CallableDeclaration<?> me, MethodDef md) {
		List<ParameterDef> pds = md.getParams();
		List<Parameter> pes = me.getParameters();
		return matchParameters(pds, pes);
	}

	static int matchSpecialMethods(CallableDeclaration<?> me, MethodDef md) {
		ClassDef cd = md.getDeclaringClass();
		boolean b = cd.isBytecodeDefined();
		// Only constructors of classes read from bytecode carry extra leading parameters, so every
		// other case reports no match.
		if (!b) {
			return 0;
		}

		if (!md.isConstructor()) {
			return 0;
		}

		// Handle enum constructor
		int match = matchSpecialConstructorEnum(me, md);
		if (match > 0) {
			return match;
		}

		// Handle nested class constructor
		match = matchSpecialConstructorNestedClass(me, md);
		if (match > 0) {
			return match;
		}

		return 0;
	}

	static int matchSpecialConstructorEnum(CallableDeclaration<?> me, MethodDef md) {
		IList<ParameterDef> pds = md.getParams();
		// Enum constructors in bytecode start with the constant name and ordinal. For bytecode
		// (String, int, double) against source (double), the first two are dropped and (double) is
		// compared with (double).
		if (pds.size() >= 2 && pds.get(0).getParamType().getName().equals("java.lang.String")
				&& pds.get(1).getParamType().getName().equals("int")) {
			pds = pds.getAll(2, pds.size() - 2);
			return matchParameters(pds, me.getParameters());
		}
		return 0;
	}

	static int matchSpecialConstructorNestedClass(CallableDeclaration<?> me, MethodDef md) {
		ClassDef cd = md.getDeclaringClass();
		// A non-static nested class constructor takes the enclosing instance first. For bytecode
		// (Outer, String) against source (String), the Outer parameter is dropped when its type
		// equals the declaring ClassDef.
		if (!cd.getNestedClassType().isStatic()) {
			ClassDef parent = (ClassDef) cd.getDeclaring();
			IList<ParameterDef> pds = md.getParams();
			if (pds.size() >= 1 && pds.get(0).getParamType().equals(parent)) {
				pds = pds.getAll(1, pds.size() - 1);
				return matchParameters(pds, me.getParameters());
			}
		}
		return 0;
	}

	static boolean matchName(CallableDeclaration<?> me, MethodDef md) {
		return ObjectTools.equals(JavaParserTools.getMethodName(me), md.getName());
	}

	// -----------------------------------------------------------------------

	static int matchParameters(List<ParameterDef> pds, List<Parameter> pes) {
		// Different counts never match; two empty lists score 1 so that a parameterless method
		// still counts as found.
		if (pds.size() != pes.size()) {
			return 0;
		}
		if (pds.isEmpty()) {
			// No parameters => found
			return 1;
		}

		// Each parameter scores 3 or 4 on a raw type match and at most 2 after type variable
		// substitution, so qualified names outrank simple ones. For example, bytecode
		// (java.util.List, int) against source (List, int) gives 3 + 4 = 7.
		int match = 0;
		for (int i = 0; i < pds.size(); i++) {
			ParameterDef pd = pds.get(i);
			Parameter pe = pes.get(i);
			int m = matchParameter(pd, pe);
			if (m == 0) {
				return 0;
			}
			match += m;
		}
		return match;
	}

	static int matchParameter(ParameterDef pd, Parameter pe) {
		String td = pd.getParamType().getName();
		// Bytecode separates nested classes with '$' and source with '.', so "a.Outer$Inner"
		// becomes "a.Outer.Inner" and then matches both "Inner" and "Outer.Inner".
		td = td.replace('$', '.');

		String te1 = JavaParserTools.getTypeName(pe.getType());
		String te3 = te1;
		// A varargs parameter's type is the element type, e.g. String for "String... args", while
		// bytecode sees String[]; appending "[]" lines them up.
		if (pe.isVarArgs()) {
			te3 += "[]";
		}

		// Check raw type match
		int match = matchTypeName(td, te3);
		// Adding 2 keeps any raw match above any type variable match, which scores at most 2.
		if (match != 0) {
			return 2 + match;
		}

		// Check generic type
		String te2 = ClassTools.getBaseName(te1);
		// The base name is looked up as a type variable. Null means it is not one of the method's
		// or enclosing class's type variables, and the parameter fails.
		String te = matchParameterType(pe, te2);
		if (te == null) {
			return 0;
		}
		// The array suffix stripped for the lookup is put back after the bound replaces the
		// variable, so an unbounded T[] is compared as Object[].
		if (!te2.equals(te1)) {
			te += ClassTools.getArrayDimensions(te1);
		}
		if (pe.isVarArgs()) {
			te += "[]";
		}
		return matchTypeName(td, te);
	}

	/**
	 * Check if full type matches partial type.
	 * 
	 * <pre>
	 * "java.util.List",  "java.util.List" =&gt; 2
	 * "java.util.List",  "List" =&gt; 1
	 * "java.util.List",  "Object" =&gt; 0
	 * "java.util.List",  "Xyz" =&gt; 0
	 * </pre>
	 * 
	 * @param fullType
	 *            full type
	 * @param partType
	 *            partial type
	 * @return number of type name elements matching (last elements to be compared only)
	 */
	static int matchTypeName(String fullType, String partType) {
		if (partType.equals(fullType)) {
			return 2;
		}
		// The leading dot stops partial words from matching: "java.util.ArrayList" against "List"
		// scores 0, since it does not end with ".List".
		if (fullType.endsWith("." + partType)) {
			return 1;
		}
		return 0;
	}

	static String matchParameterType(Parameter pe, String baseType) {
		CallableDeclaration<?> me = JavaParserTools.getDeclaringMethod(pe);
		// Method type parameters are checked before class ones because they shadow them. Only
		// class or interface declarations are searched next; other enclosing kinds, such as enums,
		// yield null.
		String t = matchParameterType(me, baseType);
		if (t != null) {
			return t;
		}

		// Search in surrounding types
		TypeDeclaration<?> td = JavaParserTools.getDeclaringType(me);
		if (td instanceof ClassOrInterfaceDeclaration) {
			return matchParameterType((ClassOrInterfaceDeclaration) td, baseType);
		}
		return null;
	}

	static String matchParameterType(CallableDeclaration<?> me, String baseType) {
		// Handle parameterized method
		NodeList<TypeParameter> tps = me.getTypeParameters();
		for (TypeParameter tp : tps) {
			if (tp.getNameAsString().equals(baseType)) {
				return getBoundType(tp);
			}
		}
		return null;
	}

	static String matchParameterType(ClassOrInterfaceDeclaration me, String baseType) {
		// Handle parameterized class
		NodeList<TypeParameter> tps = me.getTypeParameters();
		for (TypeParameter tp : tps) {
			if (tp.getNameAsString().equals(baseType)) {
				return getBoundType(tp);
			}
		}

		// Search in implementing interfaces
		NodeList<ClassOrInterfaceType> its = me.getImplementedTypes();
		for (ClassOrInterfaceType it : its) {
			// Type arguments of implemented interfaces are scanned too. An argument equal to the
			// class's own name, as in "class Foo implements Comparable<Foo>", is returned as is;
			// any other matching argument goes through getBoundType(Type).
			NodeList<Type> tas = it.getTypeArguments().orElse(null);
			if (tas != null) {
				for (Type ta : tas) {
					String ts = ta.asString();
					if (ts.equals(baseType)) {
						if (ts.equals(me.getNameAsString())) {
							return ts;
						} else {
							return getBoundType(ta);
						}
					}
				}
			}
		}
		return null;
	}

	static String getBoundType(TypeParameter tp) {
		NodeList<ClassOrInterfaceType> bounds = tp.getTypeBound();
		// No bound and an intersection bound such as "T extends A & B" both give "Object". A
		// single bound gives its simple name, so "T extends Number" yields "Number", which matches
		// "java.lang.Number" with score 1.
		if (bounds.size() != 1) {
			return "Object";
		}
		ClassOrInterfaceType bound = bounds.get(0);
		return bound.getNameAsString();
	}

	static String getBoundType(Type t) {
		String s = t.asString();
		// Qualified text is returned as written; anything unqualified falls back to "Object".
		if (s.contains(".")) {
			return s;
		} else {
			return "Object";
		}
	}

}
