package org.zalsario.brownies.javassist.sources;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.type.PrimitiveType;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.Key2Set;
import org.zalsario.brownies.core.ObjectHelper;
import org.zalsario.brownies.core.reflect.ClassTools;
import org.zalsario.brownies.core.reflect.ReflectTypes;
import org.zalsario.brownies.core.strings.text.TextCaseTools;

/**
 * Help class to manage imports using Javaparser.
 * <ul>
 * <li>getImports(CompilationUnit) to get imports</li>
 * <li>isQualifiedImport() and isWildcardImport to test an import</li>
 * <li>ImportSolver to solve unqualified names (requires getImports())</li>
 * </ul>
 */
public class JavaParserImports {

	/**
	 * A class to calculate fully qualified names from non qualified names
	 * using import declarations (e.g. "List" => "java.util.List").
	 */
	public static class ImportSolver {
		boolean useHeuristic = true;

		String pkgName;
		TypeImports typeImports;
		TypeImports memberImports;
		boolean hasTypeWildcards;

		/** Provide compilation unit of type to solve name (to get package and imports). */
		public ImportSolver(CompilationUnit cu) {
			this.pkgName = JavaParserTools.getPackageName(cu);
			IList<ImportDeclaration> ids = getImports(cu);
			IList<ImportInfo> iis = ids.map(id -> getImportInfo(id));

			// Wildcard type imports are kept only as this flag; their names are never resolved and
			// fall through to the heuristic.
			this.hasTypeWildcards = iis.containsIf(ii -> ii.getType() == ImportInfo.Type.TYPE_STAR);

			// Only single-type imports feed the lookup table; static and wildcard imports are
			// excluded here.
			IList<TypeImport> tis = iis.filterMap(ii -> ii.getType() == ImportInfo.Type.TYPE, ii -> new TypeImport(ii.getName()));
			this.typeImports = tis.stream().collect(Collectors.toCollection(TypeImports::new));

			// Member wildcard imports "X.*" are not handled
			IList<TypeImport> mis = iis.filterMap(ii -> ii.getType() == ImportInfo.Type.MEMBER, ii -> new TypeImport(ii.getName()));
			// Static member imports are keyed by their last segment, e.g. "java.lang.Math.PI" by
			// "PI".
			this.memberImports = mis.stream().collect(Collectors.toCollection(TypeImports::new));
		}

		/** Specify whether heuristics should be used or not. Default is true. */
		public ImportSolver setUseHeuristic(boolean useHeuristic) {
			this.useHeuristic = useHeuristic;
			return this;
		}

		/**
		 * Return true if there are wildcard type imports like "a.b.*"
		 * which make it not possible to solve types correctly.
		 */
		public boolean getHasTypeWildcards() {
			return hasTypeWildcards;
		}

		/**
		 * Returns fully qualified name (e.g. "java.util.List").
		 */
		public String getQualifiedName(TypeDeclaration<?> td) {
			return JavaParserTools.getQualifiedName(td);
		}

		/**
		 * Return fully qualified name (e.g. java.util.List) for type (e.g. List).
		 * Primitive types are returned unchanged.
		 */
		public String getQualifiedTypeName(com.github.javaparser.ast.type.Type type) {
			String name = type.asString();
			// Special case of primitive type
			if (type instanceof PrimitiveType) {
				return name;
			}
			return doGetQualifiedName(typeImports, name, this.useHeuristic);
		}

		/** Returns fully qualified name (e.g. java.util.List) for type name (e.g. List). */
		public String getQualifiedTypeName(String name) {
			// Special case of primitive type
			if (ReflectTypes.isPrimitiveClass(name)) {
				return name;
			}
			return doGetQualifiedName(typeImports, name, this.useHeuristic);
		}

		/** Returns fully qualified name (e.g. java.lang.Math.PI) for statically imported member name (e.g. PI). */
		public String getQualifiedMemberName(String name) {
			return doGetQualifiedName(memberImports, name, false);
		}

		/**
		 * Return fully qualified name (e.g. java.util.List) for type name (e.g. List or List.Entry).
		 * @param heuristic use heuristic to get qualified name if not found by import
		 */
		String doGetQualifiedName(TypeImports typeImports, String name, boolean heuristic) {
			// Only the first segment is looked up, so a nested name works: "Map.Entry" is found
			// via the import of "java.util.Map", and "Entry" is then joined with a dollar, giving
			// "java.util.Map$Entry".
			String fname = ClassTools.getFirstNameByDotOrDollar(name);
			// Lookup is by the simple local name (key2), not by the qualified name.
			TypeImport ti = typeImports.getByKey2(fname);
			if (ti == null) {
				// Without heuristic an unresolved name yields null; getQualifiedMemberName always
				// passes false, so unknown members give null.
				return heuristic ? doGetQualifiedNameByHeuristic(name) : null;
			}

			String qname = ti.getQualifiedName();
			String cname = ClassTools.getAfterFirstNameByDotOrDollar(name);
			if (cname == null) {
				return qname;
			}
			return ClassTools.getFullNameByDollar(qname, cname);
		}

		/**
		 * Return fully qualified name (e.g. java.util.List) for type name (e.g. List).
		 * Names starting with lower case are returned unchanged, java.lang types are qualified
		 * with "java.lang", all other names are qualified with the package of the compilation unit.
		 */
		String doGetQualifiedNameByHeuristic(String name) {
			// If field or method call, expect reference starting with lower case (e.g. this.a, System.out)
			if (TextCaseTools.isFirstLowerCase(name)) {
				return name;
			}

			// Handle java standard types
			String n = getJavaLangType(name);
			if (n != null) {
				return n;
			}

			// Use default package as a heuristic
			return ClassTools.getFullNameByDot(this.pkgName, name);
		}

		String getJavaLangType(String name) {
			// Only simple names can match, since the candidate is checked against the set of known
			// java.lang types.
			String type = "java.lang." + name;
			if (ReflectTypes.getJavaLangTypes().contains(type)) {
				return type;
			}
			return null;
		}

	}

	/**
	 * The primary key is the qualified name and key2 is the local name, which is what resolution
	 * looks up.
	 */
	public static class TypeImports extends Key2Set<TypeImport, String, String> {
		public TypeImports() {
			getBuilder()
				.withPrimaryKey1Map(TypeImport::getQualifiedName)
				.withKey2Map(TypeImport::getLocalName)
				.build();
		}
	}

	public static class TypeImport {
		String qname;

		public TypeImport(String qname) {
			super();
			this.qname = qname;
		}

		public String getQualifiedName() {
			return this.qname;
		}

		public String getLocalName() {
			return ClassTools.getLocalNameByDotOrDollar(this.qname);
		}
		/**
		 * Equality uses only the qualified name, matching the primary key of TypeImports.
		 */
		@Override
		public boolean equals(Object obj) {
			return ObjectHelper.implEquals(this, obj, new Function[] { (Function<TypeImport, String>) TypeImport::getQualifiedName });
		}

		/**
		 * The hash uses the same single field as equals.
		 */
		@Override
		public int hashCode() {
			return ObjectHelper.implHashCode(this, new Function[] { (Function<TypeImport, String>) TypeImport::getQualifiedName });
		}

		@Override
		public String toString() {
			return this.qname;
		}
	}

	/** Import information consisting of the kind of import and the imported name. */
	public static class ImportInfo {

		public enum Type {
			/** Single type import, e.g. "import a.B" */
			TYPE,
			/** Static member import, e.g. "import static a.B.c" */
			MEMBER,
			/** Type wildcard import, e.g. "import a.*" */
			TYPE_STAR,
			/** Static member wildcard import, e.g. "import static a.B.*" */
			MEMBER_STAR,
		}

		public static ImportInfo ofType(String name) {
			return new ImportInfo(Type.TYPE, name);
		}

		public static ImportInfo ofMember(String name) {
			return new ImportInfo(Type.MEMBER, name);
		}

		Type type;
		String name;

		public ImportInfo(Type type, String name) {
			super();
			this.type = type;
			this.name = name;
		}

		/** Return type of declaration. */
		public Type getType() {
			return this.type;
		}

		/** Return name of declaration according to given type. */
		public String getName() {
			return this.name;
		}

	}

	/** Return single type imports of compilation unit. */
	public static TypeImports getTypeInfos(CompilationUnit cu) {
		IList<ImportDeclaration> ids = getImports(cu);
		IList<ImportInfo> iis = ids.map(id -> getImportInfo(id));
		IList<TypeImport> tis = iis.filterMap(ii -> ii.getType() == ImportInfo.Type.TYPE, ii -> new TypeImport(ii.getName()));
		// Same filtering as the ImportSolver constructor: single type imports only.
		TypeImports ti = tis.stream().collect(Collectors.toCollection(TypeImports::new));
		return ti;
	}

	/** Return names of the classes imported by compilation unit. */
	public static Set<String> getImportedClasses(CompilationUnit cu) {
		Set<String> clazzes = new HashSet<String>();
		IList<ImportDeclaration> ids = getImports(cu);
		IList<ImportInfo> iis = ids.map(id -> getImportInfo(id));
		for (ImportInfo ii : iis) {
			String clazz = getImportedClass(ii);
			if (clazz != null) {
				clazzes.add(clazz);
			}
		}
		return clazzes;
	}

	/**
	 * Returns null only for a wildcard type import.
	 */
	public static String getImportedClass(ImportInfo ii) {
		String clazz;
		switch (ii.getType()) {
		case TYPE:
			clazz = ii.getName();
			break;
		case MEMBER:
			// Members are static fields or methods,
			// and thus might be defined in a different class than the imported class.
			// We assume this class correspond to the parent type name.
			clazz = ClassTools.getParentNameByDotOrDollar(ii.getName());
			break;
		case MEMBER_STAR:
			// All members of a class are imported and thus the class itself
			clazz = ii.getName();
			break;
		case TYPE_STAR:
			// No class is imported
			clazz = null;
			break;
		default:
			// Reached only if a new Type constant is added without a case here.
			throw new AssertionError();
		}
		return clazz;
	}

	public static IList<ImportDeclaration> getImports(CompilationUnit cu) {
		IList<ImportDeclaration> imports = GapList.create();
		NodeList<ImportDeclaration> imps = cu.getImports();
		// Guard so a unit without an import list yields an empty list.
		if (imps != null) {
			imps.forEach(imp -> {
				imports.add(imp);
			});
		}
		return imports;
	}

	public static ImportInfo getImportInfo(ImportDeclaration imp) {
		// For a wildcard import the name has no ".*", e.g. "import static a.B.*" gives "a.B",
		// which MEMBER_STAR then uses as the class.
		String name = imp.getNameAsString();
		if (imp.isStatic()) {
			if (imp.isAsterisk()) {
				return new ImportInfo(ImportInfo.Type.MEMBER_STAR, name);
			} else {
				return new ImportInfo(ImportInfo.Type.MEMBER, name);
			}
		} else {
			if (imp.isAsterisk()) {
				return new ImportInfo(ImportInfo.Type.TYPE_STAR, name);
			} else {
				return new ImportInfo(ImportInfo.Type.TYPE, name);
			}
		}
	}

	/** Specifies whether the import is a qualified type import. */
	public static boolean isQualifiedImport(ImportDeclaration id, String name) {
		// Matches only a plain non-static import of exactly this name.
		return id.getNameAsString().equals(name) && !id.isAsterisk() && !id.isStatic();
	}

	/** Specifies whether the import is a wildcard (*). */
	public static boolean isWildcardImport(ImportDeclaration id, String name) {
		// Here name is the package part without ".*", e.g. "java.util" for "import java.util.*".
		return id.getNameAsString().equals(name) && id.isAsterisk() && !id.isStatic();
	}
}
