package org.zalsario.brownies.javassist.sources;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.Problem;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.AnnotationDeclaration;
import com.github.javaparser.ast.body.AnnotationMemberDeclaration;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.EnumConstantDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.RecordDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithArguments;
import com.github.javaparser.ast.nodeTypes.NodeWithModifiers;
import com.github.javaparser.ast.nodeTypes.NodeWithSimpleName;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.type.ArrayType;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.symbolsolver.JavaSymbolSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.ReflectionTypeSolver;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.reflect.Access;
import org.zalsario.brownies.core.reflect.NestedClassType;
import org.zalsario.brownies.javassist.JavassistAnnotations.AnnotationSetCt;

/**
 * Static helpers for JavaParser: parsing, navigation between nodes, and names of types and members.
 * <p>
 * Types are named as the compiler names their class files, e.g. "a.B$C" for a member, "a.B$1" for the first anonymous
 * class and "a.B$1Local" for the first local class "Local" in B. Anonymous classes also include enum constants with a
 * body.
 */
public class JavaParserTools {

	// -----------------------------------------------------------------------
	// Parsing
	// -----------------------------------------------------------------------

	/**
	 * Returns a parser for Java 17 sources; names are resolved against the classes of the class path.
	 */
	public static JavaParser getParser() {
		ParserConfiguration config = new ParserConfiguration()
				.setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17)
				.setSymbolResolver(new JavaSymbolSolver(new ReflectionTypeSolver(false)));
		return new JavaParser(config);
	}

	/**
	 * Parses a compilation unit, an error lists the problems if the source cannot be parsed.
	 */
	public static CompilationUnit parseCompilationUnit(JavaParser parser, String src) {
		ParseResult<CompilationUnit> result = parser.parse(src);
		if (!result.isSuccessful() || !result.getResult().isPresent()) {
			throw CheckTools.error("Cannot parse source: {}", result.getProblems().stream().map(Problem::getVerboseMessage).collect(Collectors.joining("; ")));
		}
		return result.getResult().get();
	}

	// -----------------------------------------------------------------------
	// Compilation unit
	// -----------------------------------------------------------------------

	/**
	 * Returns the package name, "" for the default package.
	 */
	public static String getPackageName(CompilationUnit cu) {
		return cu.getPackageDeclaration().map(PackageDeclaration::getNameAsString).orElse("");
	}

	/**
	 * Returns the package name, "" for the default package.
	 */
	public static String getPackage(CompilationUnit cu) {
		return getPackageName(cu);
	}

	/**
	 * Returns the package declaration, null for the default package.
	 */
	public static PackageDeclaration getPackageDeclaration(CompilationUnit cu) {
		return cu.getPackageDeclaration().orElse(null);
	}

	/**
	 * Returns all type declarations of the unit, nested and local ones included, in source order.
	 */
	public static List<TypeDeclaration<?>> getTypes(CompilationUnit cu) {
		IList<TypeDeclaration<?>> types = GapList.create();
		cu.walk(TypeDeclaration.class, types::add);
		return types;
	}

	/**
	 * Returns the first type declaration with the given simple name, null if there is none.
	 */
	public static TypeDeclaration<?> getType(CompilationUnit cu, String name) {
		for (TypeDeclaration<?> td : getTypes(cu)) {
			if (td.getNameAsString().equals(name)) {
				return td;
			}
		}
		return null;
	}

	/**
	 * Returns the public top level type, or the first top level type if none is public; null for a unit without types.
	 */
	public static TypeDeclaration<?> getDefaultType(CompilationUnit cu) {
		NodeList<TypeDeclaration<?>> types = cu.getTypes();
		for (TypeDeclaration<?> td : types) {
			if (td.isPublic()) {
				return td;
			}
		}
		return types.isEmpty() ? null : types.get(0);
	}

	/**
	 * Returns all types of the unit in source order: type declarations (top level, member and local), anonymous
	 * classes and enum constants with a body, each mapped to its class name.
	 */
	public static Map<Node, String> getAllTypesMap(CompilationUnit cu) {
		Map<Node, String> types = new IdentityLinkedMap<>();
		Map<String, Integer> counters = new HashMap<>();
		String pkg = getPackageName(cu);
		cu.walk(Node.class, node -> {
			if (!isTypeNode(node)) {
				return;
			}
			Node parent = getEnclosingType(node);
			String name;
			if (parent == null) {
				name = getFullName(pkg, ((TypeDeclaration<?>) node).getNameAsString());
			} else if (node instanceof TypeDeclaration && isMember(node, parent)) {
				name = types.get(parent) + "$" + ((TypeDeclaration<?>) node).getNameAsString();
			} else {
				// Local or anonymous class: numbered per enclosing class and simple name
				String local = (node instanceof TypeDeclaration) ? ((TypeDeclaration<?>) node).getNameAsString() : "";
				String prefix = types.get(parent) + "$";
				int index = counters.merge(prefix + local, 1, Integer::sum);
				name = prefix + index + local;
			}
			types.put(node, name);
		});
		return types;
	}

	/**
	 * Map with keys compared by identity (nodes are equal if they have the same structure) which keeps the order in
	 * which keys are added.
	 */
	static class IdentityLinkedMap<K, V> extends AbstractMap<K, V> {
		final Map<K, V> map = new IdentityHashMap<>();
		final IList<K> keys = GapList.create();

		@Override
		public V put(K key, V value) {
			if (!map.containsKey(key)) {
				keys.add(key);
			}
			return map.put(key, value);
		}

		@Override
		public V get(Object key) {
			return map.get(key);
		}

		@Override
		public Set<Map.Entry<K, V>> entrySet() {
			return new AbstractSet<Map.Entry<K, V>>() {
				@Override
				public Iterator<Map.Entry<K, V>> iterator() {
					Iterator<K> iter = keys.iterator();
					return new Iterator<Map.Entry<K, V>>() {
						@Override
						public boolean hasNext() {
							return iter.hasNext();
						}

						@Override
						public Map.Entry<K, V> next() {
							K key = iter.next();
							return new AbstractMap.SimpleEntry<K, V>(key, map.get(key)) {
								@Override
								public V setValue(V value) {
									map.put(key, value);
									return super.setValue(value);
								}
							};
						}
					};
				}

				@Override
				public int size() {
					return keys.size();
				}
			};
		}
	}

	static boolean isTypeNode(Node node) {
		return node instanceof TypeDeclaration || isAnonymousClass(node);
	}

	/** Returns the nearest enclosing type node (type declaration or anonymous class), null if there is none */
	static Node getEnclosingType(Node node) {
		Node n = node.getParentNode().orElse(null);
		while (n != null && !isTypeNode(n)) {
			n = n.getParentNode().orElse(null);
		}
		return n;
	}

	/** Returns true if node is declared directly in the body of the type node parent */
	static boolean isMember(Node node, Node parent) {
		return node.getParentNode().orElse(null) == parent;
	}

	static String getFullName(String pkg, String name) {
		return pkg.isEmpty() ? name : pkg + "." + name;
	}

	/**
	 * Returns the nested class type of a type declaration.
	 */
	public static NestedClassType getNestedClassType(TypeDeclaration<?> td) {
		if (td.isTopLevelType()) {
			return NestedClassType.TOP_LEVEL;
		}
		Node parent = getEnclosingType(td);
		if (parent == null || !isMember(td, parent)) {
			return NestedClassType.LOCAL_CLASS;
		}
		// Interfaces, enums, records and annotations are implicitly static, as are types declared in interfaces
		boolean isStatic = td.isStatic() || !(td instanceof ClassOrInterfaceDeclaration)
				|| ((ClassOrInterfaceDeclaration) td).isInterface()
				|| (parent instanceof ClassOrInterfaceDeclaration && ((ClassOrInterfaceDeclaration) parent).isInterface())
				|| parent instanceof AnnotationDeclaration;
		return isStatic ? NestedClassType.NESTED_CLASS : NestedClassType.INNER_CLASS;
	}

	/**
	 * Returns true for an anonymous class: an object creation with a class body or an enum constant with a body.
	 */
	public static boolean isAnonymousClass(Node node) {
		if (node instanceof ObjectCreationExpr) {
			return ((ObjectCreationExpr) node).getAnonymousClassBody().isPresent();
		} else if (node instanceof EnumConstantDeclaration) {
			return !((EnumConstantDeclaration) node).getClassBody().isEmpty();
		}
		return false;
	}

	/**
	 * Returns the simple name of a type.
	 */
	public static String getLocalName(TypeDeclaration<?> td) {
		return td.getNameAsString();
	}

	/**
	 * Returns the qualified name of the superclass of a type, java.lang.Object if a class has no extends clause or for
	 * an interface.
	 *
	 * @param resolve	if true, the name is resolved by the symbol solver, otherwise it is qualified using the imports
	 *					of the compilation unit
	 */
	public static String getSuperclass(TypeDeclaration<?> td, boolean resolve) {
		if (td instanceof EnumDeclaration) {
			return "java.lang.Enum";
		} else if (td instanceof RecordDeclaration) {
			return "java.lang.Record";
		} else if (!(td instanceof ClassOrInterfaceDeclaration) || ((ClassOrInterfaceDeclaration) td).isInterface()
				|| ((ClassOrInterfaceDeclaration) td).getExtendedTypes().isEmpty()) {
			return "java.lang.Object";
		}
		ClassOrInterfaceType type = ((ClassOrInterfaceDeclaration) td).getExtendedTypes(0);
		if (resolve) {
			return type.resolve().asReferenceType().getQualifiedName();
		}
		CompilationUnit cu = getDeclaringCompilationUnit(td);
		String name = type.getNameWithScope();
		return (cu != null) ? new JavaParserImports.ImportSolver(cu).getQualifiedTypeName(name) : name;
	}

	// -----------------------------------------------------------------------
	// Qualified names
	// -----------------------------------------------------------------------

	/**
	 * Returns the qualified name of a type, method, field (also enum constant) or annotation member, e.g. "a.B$C",
	 * "a.B.m(int, String)" or "a.B.f". Other nodes give their source text.
	 */
	public static String getQualifiedName(Node node) {
		if (node instanceof EnumConstantDeclaration) {
			return getDeclaringTypeName(node) + "." + ((EnumConstantDeclaration) node).getNameAsString();
		} else if (isTypeNode(node)) {
			return getTypeName(node);
		} else if (node instanceof CallableDeclaration) {
			return getDeclaringTypeName(node) + "." + ((CallableDeclaration<?>) node).getSignature().asString();
		} else if (node instanceof VariableDeclarator) {
			return getDeclaringTypeName(node) + "." + ((VariableDeclarator) node).getNameAsString();
		} else if (node instanceof AnnotationMemberDeclaration) {
			return getDeclaringTypeName(node) + "." + ((AnnotationMemberDeclaration) node).getNameAsString();
		}
		return node.toString();
	}

	static String getDeclaringTypeName(Node member) {
		Node type = getEnclosingType(member);
		return (type != null) ? getTypeName(type) : "";
	}

	/** Returns the class name of a type node */
	static String getTypeName(Node type) {
		if (type instanceof TypeDeclaration) {
			TypeDeclaration<?> td = (TypeDeclaration<?>) type;
			Node parent = getEnclosingType(td);
			if (parent == null) {
				CompilationUnit cu = getDeclaringCompilationUnit(td);
				return getFullName(cu != null ? getPackageName(cu) : "", td.getNameAsString());
			} else if (isMember(td, parent)) {
				return getTypeName(parent) + "$" + td.getNameAsString();
			}
		}
		// Local and anonymous classes are numbered by their position in the compilation unit
		CompilationUnit cu = getDeclaringCompilationUnit(type);
		String name = (cu != null) ? getAllTypesMap(cu).get(type) : null;
		return (name != null) ? name : type.toString();
	}

	// -----------------------------------------------------------------------
	// Fields
	// -----------------------------------------------------------------------

	/**
	 * Returns the fields declared by a type node in source order: variables of field declarations, enum constants and
	 * record components.
	 */
	public static IList<Node> getFields(Node type) {
		IList<Node> fields = GapList.create();
		if (type instanceof EnumDeclaration) {
			fields.addAll(((EnumDeclaration) type).getEntries());
		} else if (type instanceof RecordDeclaration) {
			fields.addAll(((RecordDeclaration) type).getParameters());
		}
		for (BodyDeclaration<?> bd : getMembers(type)) {
			if (bd instanceof FieldDeclaration) {
				fields.addAll(((FieldDeclaration) bd).getVariables());
			}
		}
		return fields;
	}

	/**
	 * Returns the variables of the field declarations of a type in source order.
	 */
	public static IList<VariableDeclarator> getFields(TypeDeclaration<?> type) {
		IList<VariableDeclarator> fields = GapList.create();
		for (FieldDeclaration fd : type.getFields()) {
			fields.addAll(fd.getVariables());
		}
		return fields;
	}

	/**
	 * Returns the field with the given name, null if there is none.
	 */
	public static VariableDeclarator getField(ClassOrInterfaceDeclaration cls, String name) {
		FieldDeclaration fd = cls.getFieldByName(name).orElse(null);
		if (fd == null) {
			return null;
		}
		return fd.getVariables().stream().filter(vd -> vd.getNameAsString().equals(name)).findFirst().orElse(null);
	}

	public static String getFieldName(VariableDeclarator vd) {
		return vd.getNameAsString();
	}

	/**
	 * Returns the field declaration holding the variable, null for a variable which is not a field.
	 */
	public static FieldDeclaration getFieldDeclaration(VariableDeclarator vd) {
		Node parent = vd.getParentNode().orElse(null);
		return (parent instanceof FieldDeclaration) ? (FieldDeclaration) parent : null;
	}

	// -----------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------

	/** Returns the members of a type declaration, an anonymous class or an enum constant */
	static NodeList<BodyDeclaration<?>> getMembers(Node type) {
		if (type instanceof TypeDeclaration) {
			return ((TypeDeclaration<?>) type).getMembers();
		} else if (type instanceof ObjectCreationExpr) {
			return ((ObjectCreationExpr) type).getAnonymousClassBody().orElse(new NodeList<>());
		} else if (type instanceof EnumConstantDeclaration) {
			return ((EnumConstantDeclaration) type).getClassBody();
		}
		return new NodeList<>();
	}

	/**
	 * Returns the methods and constructors declared by a type node in source order.
	 */
	public static IList<CallableDeclaration<?>> getCallableMethods(Node type) {
		IList<CallableDeclaration<?>> methods = GapList.create();
		for (BodyDeclaration<?> bd : getMembers(type)) {
			if (bd instanceof CallableDeclaration) {
				methods.add((CallableDeclaration<?>) bd);
			}
		}
		return methods;
	}

	/**
	 * Returns the methods and constructors of a type in source order.
	 */
	public static IList<CallableDeclaration<?>> getMethods(TypeDeclaration<?> type) {
		return getCallableMethods(type);
	}

	/**
	 * Returns the methods and constructors of a type with the given name, see {@link #getMethodName}.
	 */
	public static IList<CallableDeclaration<?>> getMethods(TypeDeclaration<?> type, String name) {
		return getCallableMethods(type).filter(md -> getMethodName(md).equals(name));
	}

	public static IList<AnnotationMemberDeclaration> getAnnotationMethods(AnnotationDeclaration ad) {
		IList<AnnotationMemberDeclaration> methods = GapList.create();
		for (BodyDeclaration<?> bd : ad.getMembers()) {
			if (bd instanceof AnnotationMemberDeclaration) {
				methods.add((AnnotationMemberDeclaration) bd);
			}
		}
		return methods;
	}

	/**
	 * Returns the name of a method or annotation member; constructors have the simple name of their class.
	 */
	public static String getMethodName(NodeWithSimpleName<?> md) {
		return md.getNameAsString();
	}

	public static IList<Parameter> getMethodParameters(CallableDeclaration<?> md) {
		return GapList.create(md.getParameters());
	}

	/**
	 * Returns the return type as written, e.g. "void" or "List<String>", null for a constructor.
	 */
	public static String getMethodReturnType(CallableDeclaration<?> md) {
		return (md instanceof MethodDeclaration) ? ((MethodDeclaration) md).getTypeAsString() : null;
	}

	/**
	 * Returns the body, null for an abstract or native method.
	 */
	public static BlockStmt getMethodBody(CallableDeclaration<?> md) {
		if (md instanceof ConstructorDeclaration) {
			return ((ConstructorDeclaration) md).getBody();
		}
		return ((MethodDeclaration) md).getBody().orElse(null);
	}

	public static IList<Modifier.Keyword> getMethodKeywords(CallableDeclaration<?> md) {
		return getKeywords(md);
	}

	/**
	 * Returns a new list with the modifier keywords of the node.
	 */
	public static IList<Modifier.Keyword> getKeywords(NodeWithModifiers<?> node) {
		IList<Modifier.Keyword> kws = GapList.create();
		for (Modifier m : node.getModifiers()) {
			kws.add(m.getKeyword());
		}
		return kws;
	}

	/**
	 * Returns the keyword for an access, null for package access.
	 */
	public static Modifier.Keyword getKeywordFromAccess(Access access) {
		switch (access) {
		case PUBLIC:
			return Modifier.Keyword.PUBLIC;
		case PROTECTED:
			return Modifier.Keyword.PROTECTED;
		case PRIVATE:
			return Modifier.Keyword.PRIVATE;
		default:
			return null;
		}
	}

	/**
	 * Returns the arguments of a method call or object creation, null for other expressions.
	 */
	public static NodeList<Expression> getMethodCallArguments(Expression call) {
		return (call instanceof NodeWithArguments) ? ((NodeWithArguments<?>) call).getArguments() : null;
	}

	/**
	 * Returns the method or constructor declaring the parameter, null for a parameter of a lambda or catch clause.
	 */
	public static CallableDeclaration<?> getDeclaringMethod(Parameter p) {
		Node parent = p.getParentNode().orElse(null);
		return (parent instanceof CallableDeclaration) ? (CallableDeclaration<?>) parent : null;
	}

	/**
	 * Returns the type declaring the method, null if it is declared in an anonymous class.
	 */
	public static TypeDeclaration<?> getDeclaringType(CallableDeclaration<?> md) {
		Node parent = md.getParentNode().orElse(null);
		return (parent instanceof TypeDeclaration) ? (TypeDeclaration<?>) parent : null;
	}

	// -----------------------------------------------------------------------
	// Nodes
	// -----------------------------------------------------------------------

	public static CompilationUnit getDeclaringCompilationUnit(Node node) {
		return node.findCompilationUnit().orElse(null);
	}

	/**
	 * Returns the node itself or its nearest ancestor of the given class, null if there is none.
	 */
	public static <T> T getParentNode(Node node, Class<T> clazz) {
		if (clazz.isInstance(node)) {
			return clazz.cast(node);
		}
		return node.findAncestor(clazz).orElse(null);
	}

	/**
	 * Returns the name of a type without type arguments, e.g. "List" for "List<String>", "Map.Entry" or "int[]".
	 */
	public static String getTypeName(Type type) {
		if (type instanceof ArrayType) {
			return getTypeName(((ArrayType) type).getComponentType()) + "[]";
		} else if (type instanceof ClassOrInterfaceType) {
			return ((ClassOrInterfaceType) type).getNameWithScope();
		}
		return type.asString();
	}

	/**
	 * Returns the node and all nodes below it (in pre-order) which match the predicate.
	 */
	public static IList<Node> findAll(Node node, Predicate<Node> pred) {
		return GapList.create(node.findAll(Node.class, pred));
	}

	// -----------------------------------------------------------------------
	// Annotations
	// -----------------------------------------------------------------------

	/**
	 * Returns the annotations of a node with their names as written in the source.
	 */
	public static AnnotationSetCt getAnnotations(Node node) {
		return JavaParserAnnotations.getAnnotations(node, JavaParserAnnotations.ResolveMode.DONT_RESOLVE);
	}

	/**
	 * Returns true if the element has the annotation, written with its qualified or its simple name.
	 */
	public static boolean isElementAnnotated(BodyDeclaration<?> bd, String annotation) {
		String simpleName = annotation.substring(annotation.lastIndexOf('.') + 1);
		return bd.isAnnotationPresent(annotation) || bd.isAnnotationPresent(simpleName);
	}
}
