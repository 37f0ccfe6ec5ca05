package org.zalsario.brownies.javassist.analyzer.tools;

import static org.zalsario.brownies.core.CheckTools.check;
import static org.zalsario.brownies.core.CheckTools.checkNonNull;
import static org.zalsario.brownies.core.CheckTools.error;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.ICollectionTools;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.Key1Set;
import org.zalsario.brownies.collections.Key2Set;
import org.zalsario.brownies.collections.KeyCollection;
import org.zalsario.brownies.core.CollectionTools;
import org.zalsario.brownies.core.ObjectHelper;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.collections.GraphTraverser;
import org.zalsario.brownies.core.collections.ISplitter;
import org.zalsario.brownies.core.collections.MapTree;
import org.zalsario.brownies.core.collections.Tree;
import org.zalsario.brownies.core.collections.TreeTools;
import org.zalsario.brownies.core.function.Predicates;
import org.zalsario.brownies.core.graph.Graph;
import org.zalsario.brownies.core.graph.Graph.Edge;
import org.zalsario.brownies.core.graph.GraphTools;
import org.zalsario.brownies.core.graph.GraphTools.DuplicateMode;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.objects.IArray;
import org.zalsario.brownies.core.reflect.ClassTools;
import org.zalsario.brownies.core.reflect.ClassType;
import org.zalsario.brownies.core.reflect.IReflection.IReferencedClasses;
import org.zalsario.brownies.core.reflect.ReflectSignature.GenericClassType;
import org.zalsario.brownies.core.reflect.ReflectSignature.GenericParameterType;
import org.zalsario.brownies.core.reflect.ReflectSignature.GenericSingleType;
import org.zalsario.brownies.core.reflect.ReflectSignature.GenericType;
import org.zalsario.brownies.core.reflect.ReflectSignature.IGeneric;
import org.zalsario.brownies.core.reflect.ReflectTypes;
import org.zalsario.brownies.core.strings.StringFormatter;
import org.zalsario.brownies.core.strings.StringPrinter;
import org.zalsario.brownies.javassist.BytecodeTools;
import org.zalsario.brownies.javassist.JavassistReflection;
import org.zalsario.brownies.javassist.analyzer.AccessField;
import org.zalsario.brownies.javassist.analyzer.AccessField.AccessMode;
import org.zalsario.brownies.javassist.analyzer.AccessMember;
import org.zalsario.brownies.javassist.analyzer.AccessMethod;
import org.zalsario.brownies.javassist.analyzer.AnnotationDef;
import org.zalsario.brownies.javassist.analyzer.AnnotationParameterDef;
import org.zalsario.brownies.javassist.analyzer.AnnotationsDef;
import org.zalsario.brownies.javassist.analyzer.ApplicationDef;
import org.zalsario.brownies.javassist.analyzer.ApplicationQueries;
import org.zalsario.brownies.javassist.analyzer.BaseDef;
import org.zalsario.brownies.javassist.analyzer.ClassDef;
import org.zalsario.brownies.javassist.analyzer.ClassReferencesMode;
import org.zalsario.brownies.javassist.analyzer.FieldDef;
import org.zalsario.brownies.javassist.analyzer.MemberDef;
import org.zalsario.brownies.javassist.analyzer.MethodDef;
import org.zalsario.brownies.javassist.analyzer.ModifierDef;
import org.zalsario.brownies.javassist.analyzer.ModifierSet;
import org.zalsario.brownies.javassist.analyzer.PackageDef;
import org.zalsario.brownies.javassist.analyzer.ParameterDef;
import org.zalsario.brownies.javassist.analyzer.AnalyzerClasses;
import org.zalsario.brownies.javassist.analyzer.AnalyzerReflection;
import org.slf4j.Logger;

/**
 * Wrapper around {@link org.zalsario.brownies.javassist.analyzer.AnalyzerReflection} implementing tools
 * based on a {@link ApplicationDef}.
 * 
 * @see org.zalsario.brownies.javassist.analyzer.AnalyzerReflection
 */

// CHECKSTYLE:OFF
public class JavaAnalyzerTools { // NOPMD

	/** Logger */
	static final Logger LOG = LogbackTools.getLogger();

	/** Analyzer reflection access */
	static final AnalyzerReflection analyzerReflection = new AnalyzerReflection();

	/** Javassist reflection access */
	static final JavassistReflection javassistReflection = new JavassistReflection();

	/** Checker tools */
	static final JavaCheckerTools javaCheckerTools = new JavaCheckerTools();

	/** Name of superclass edge label */
	public static final String EDGE_SUPERCLASS = "superclass";

	/** Name of interface edge label */
	public static final String EDGE_INTERFACE = "interface";

	/** Name of method call edge data */
	public static final String EDGE_METHOD = "method";

	/** Name of field access edge data */
	public static final String EDGE_FIELD = "field";
	
	//-------------------------------------------------------------------------

	/**
	 * Get full call info of an {@link AccessMethod} including the types of the call stack.
	 * <p>
	 * The result is a list of classes of the same length as the call stack, containing the types of variables
	 * who received a method call. If the variable is unknown, <code>null</code> is returned.
	 * 
	 * @param am method call
	 * @return list of types of call stack method calls, null if the accessing behavior is not a method
	 */
	public static IList<ClassDef> getCallTypes(AccessMethod am) {
		CtBehavior cb = am.getAccessingMethod().getCtBehavior();
		// Only CtMethod bodies are analyzed; constructors and class initializers return null.
		if (!(cb instanceof CtMethod)) {
			// TODO: handle constructor
			return null;
		}
		ApplicationDef app = am.getAccessingClass().getApplication();
		int pos = am.getCodePos();
		IList<CtClass> ccs = BytecodeTools.getCallTypes((CtMethod)cb, pos);
		// Entries for unknown receiver types stay null, so the list keeps the length of the call
		// stack.
		return ccs.map(cc -> getClassDef(app, cc));
	}

	/**
	 * Get {@link ClassDef} of a Javassist {@link CtClass}.
	 * 
	 * @param app application
	 * @param cc Javassist class
	 * @return class def, null if cc is null
	 */
	static ClassDef getClassDef(ApplicationDef app, CtClass cc) {
		// The Javassist class is mapped by name, so the result is the ClassDef the application
		// holds under that name.
		return cc != null ? app.getClassDef(javassistReflection.getClassName(cc)) : null;
	}
	
	/**
	 * Returns whether a class is fully defined, i.e. all parent classes are defined inside application.
	 * 
	 * @param cd class
	 * @return whether class is fully defined
	 */
	public static boolean isFullyDefined(ClassDef cd) {
		// An undefined class has no types to check, so it is never fully defined.
		return cd.isDefined() && !cd.getAllTypes().containsIf(c -> !c.isDefined());
	}
	
	/**
	 * Returns whether a class could be inlined by the compiler/JIT.
	 * This is the case if all declared methods and all declared fields allow inlining.
	 * 
	 * @param cd class
	 * @return whether class could be inlined
	 */
	public static boolean isPossibleClassInlined(ClassDef cd) {
		// Check methods
		IList<MethodDef> mds = cd.getDeclaredMethods();
		if (mds.containsIf(m -> !isMethodOfClassInlined(m))) {
			return false;
		}
		// Check fields
		IList<FieldDef> fds = cd.getDeclaredFields();
		if (fds.containsIf(f -> !isFieldOfClassInlined(f))) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns whether a method allows a class to be inlined.
	 * <p>
	 * Only static initialization and default constructor are accepted.
	 * 
	 * @param md method to be checked
	 * @return whether method allows inlining of class
	 */
	static boolean isMethodOfClassInlined(MethodDef md) {
		// A class initializer or default constructor is the only kind of declared method that
		// allows the class to be inlined.
		return md.isClassConstructor() || md.isDefaultConstructor();
	}

	/**
	 * Returns whether a field allows a class to be inlined.
	 * <p>
	 * Only static final fields of a constant type are accepted.
	 * 
	 * @param fd field to be checked
	 * @return whether field allows inlining of class
	 */
	public static boolean isFieldOfClassInlined(FieldDef fd) {
		ModifierSet ms = fd.getModifierSet();
		// Only static final fields whose type is a constant class qualify; any instance field
		// prevents inlining.
		if (ms.isStatic() && ms.isFinal()) {
			String cn = fd.getFieldType().getName();
			return ReflectTypes.isConstantClass(cn);
		}
		return false;
	}
	
	/**
	 * Get methods in which objects of this class are created.
	 * 
	 * @param cd class def
	 * @return object creation in methods
	 */
	public static Set<MethodDef> getObjectCreation(ClassDef cd) {
		Set<MethodDef> mds = new HashSet<>();
		for (MethodDef md : cd.getDeclaredConstructors()) {
			doGetObjetCreation(mds, md);
		}
		return mds;
	}

	/**
	 * Get methods in which the given constructor is called to create an object.
	 * 
	 * @param md md def
	 * @return object creation in methods
	 */
	public static Set<MethodDef> getObjectCreation(MethodDef md) {
		check(md.isConstructor(), "Not a constructor: {}", md);

		Set<MethodDef> mds = new HashSet<>();
		doGetObjetCreation(mds, md);
		return mds;
	}

	/**
	 * Get methods in which constructor is called, ignoring super constructor calls.
	 * 
	 * @param mds
	 *            result methods in which constructor is called
	 * @param md
	 *            constructor
	 */
	static void doGetObjetCreation(Set<MethodDef> mds, MethodDef md) {
		assert md.isConstructor();

		// Get methods calling '<init>', ignoring super constructor call
		Key2Set<AccessMethod, MethodDef, MethodDef> ams = md.getClientAccess();
		// Super constructor calls from sub class constructors are left out, so only real object
		// creations are counted.
		mds.addAll(ams.filterMap(am -> !am.isAccessSuper(), am -> am.getAccessingMethod()));
	}

	/**
	 * Get class graph with respect to accessed relationships.
	 * 
	 * @param ad application
	 * @return class graph
	 */
	public static Graph<ClassDef> getClassGraphAccessed(ApplicationDef ad) {
		return getClassGraphAccessed(ad.getClassDefs());
	}

	/**
	 * Get class graph with respect to accessed relationships.
	 * 
	 * @param cds classes
	 * @return class graph
	 */
	public static Graph<ClassDef> getClassGraphAccessed(Collection<ClassDef> cds) {
		Graph<ClassDef> graph = new Graph<>();
		for (ClassDef cd : cds) {
			addClassAccessed(graph, cd);
		}
		return graph;
	}

	/**
	 * Add class and accessed classes to graph.
	 * 
	 * @param graph graph
	 * @param cd class
	 */
	static void addClassAccessed(Graph<ClassDef> graph, ClassDef cd) {
		for (ClassDef c : cd.getAccessedClasses()) {
			graph.addEdge(cd, c);
		}
	}

	/**
	 * Get class hierarchy.
	 * 
	 * @param ad application
	 * @return class graph
	 */
	public static Graph<ClassDef> getClassGraph(ApplicationDef ad) {
		IList<ClassDef> cds = GapList.create(ad.getClassDefs());
		Graph<ClassDef> graph = new Graph<>();
		for (ClassDef cd : cds) {
			// Classes without a Javassist class are left out as starting points, but may still be
			// added as parents.
			if (cd.getCtClass() != null) {
				addClass(graph, cd);
			}
		}
		return graph;
	}

	/**
	 * Add class and parent classes to graph.
	 * 
	 * @param graph graph
	 * @param cd class
	 */
	static void addClass(Graph<ClassDef> graph, ClassDef cd) {
		ClassDef c = cd.getSuperclass();
		if (c != null) {
			graph.addEdge(cd, c, EDGE_SUPERCLASS);
			// Parents are added recursively and shared parents are visited again for every sub
			// class that reaches them.
			addClass(graph, c);
		} else {
			// A class without a superclass is still added as a node, so root types appear in the
			// graph.
			graph.addNode(cd);
		}
		IList<ClassDef> its = cd.getInterfaces();
		if (its != null) {
			for (ClassDef intf : its) {
				graph.addEdge(cd, intf, EDGE_INTERFACE);
				addClass(graph, intf);
			}
		}		
	}
	
	/**
	 * Get graph containing all accessed methods.
	 * 
	 * @param ad application
	 * @return method graph
	 */
	public static Graph<MethodDef> getMethodGraph(ApplicationDef ad) {
		Key1Set<MethodDef, String> mds = ad.getMethods();
		Graph<MethodDef> graph = new Graph<>();
		for (MethodDef md : mds) {
			addMethod(graph, md);
		}
		return graph;
	}

	/**
	 * Add method and accessed methods to graph.
	 * 
	 * @param graph graph
	 * @param md method
	 */
	static void addMethod(Graph<MethodDef> graph, MethodDef md) {
		for (MethodDef m : md.getAccessedMethods()) {
			graph.addEdge(md, m, EDGE_METHOD);
		}		
	}

	/**
	 * Get graph containing all accessed methods and fields.
	 * 
	 * @param ad application
	 * @return member graph
	 */
	public static Graph<MemberDef> getMemberGraph(ApplicationDef ad) {
		Key1Set<MethodDef, String> mds = ad.getMethods();
		Graph<MemberDef> graph = new Graph<>();
		for (MethodDef md : mds) {
			addMember(graph, md);
		}
		return graph;
	}

	/**
	 * Add method and accessed methods and fields to graph.
	 * 
	 * @param graph graph
	 * @param md method
	 */
	static void addMember(Graph<MemberDef> graph, MethodDef md) {
		for (MethodDef m : md.getAccessedMethods()) {
			graph.addEdge(md, m, EDGE_METHOD);
		}
		for (FieldDef f : md.getAccessedFields()) {
			graph.addEdge(md, f, EDGE_FIELD);
		}
	}

	/**
	 * Get tree containing packages as nodes and classes as leafs.
	 * 
	 * @param ad application
	 * @param usePackage uses package name to determine tree, otherwise based on outer class
	 * @return class tree
	 */
	public static MapTree<String, ClassDef> getClassTree(ApplicationDef ad, boolean usePackage) {
		return getClassTree(ad.getClassDefs(), usePackage);
	}

	/**
	 * Get tree containing packages as nodes and classes as leafs
	 * 
	 * @param cds classes to be used
	 * @param usePackage uses package name to determine tree, otherwise based on outer class
	 * @return class tree
	 */
	public static MapTree<String, ClassDef> getClassTree(Collection<ClassDef> cds, boolean usePackage) {
		ISplitter<ClassDef, String> f;
		if (usePackage) {
			// Classes are grouped by package name parts, or otherwise by their enclosing class
			// names.
			f = cd -> ClassTools.getPackageNames(cd.getName());
		}
		else {
			f = cd -> ClassTools.getParentNames(cd.getName());
		}
		return TreeTools.createMapTree(cds, f);
	}

	/**
	 * Get all classes which contain a main method.
	 * 
	 * @param ad application
	 */
	public static Set<ClassDef> getMainClasses(ApplicationDef ad) {
		Set<ClassDef> cds = new HashSet<>();
		for (ClassDef cd : GapList.create(ad.getClassDefs())) {
			// A new AnalyzerClasses instance is made for each class.
			if (new AnalyzerClasses().getMainMethod(cd) != null) {
				cds.add(cd); // NOPMD
			}
		}
		return cds;
	}

	/**
	 * Get common base package which includes all classes.
	 * 
	 * @param cds classes
	 * @return package
	 */
	public static PackageDef getCommonBasePackage(Collection<ClassDef> cds) { // NOPMD
		ApplicationDef ad = null; // NOPMD
		String pkg = null;
		for (ClassDef cd : cds) {
			// The first class fixes the application and the start package; later classes narrow
			// the common package.
			if (ad == null) {
				ad = cd.getApplication();
				pkg = cd.getDeclaringPackage().getName();
			} else {
				pkg = ClassTools.getCommonBasePackageForPackages(cd.getDeclaringPackage().getName(), pkg);
			}
			// If there is no common package the search ends early with null.
			if (pkg == null) {
				return null;
			}
		}
		// An empty collection gives null.
		if (ad == null) {
			return null;
		}
		return ad.getPackageDef(pkg);
	}

	//-------------------------------------------------------------------------

	/**
	 * Get graph containing all upwards (super-)types and all downwards (sub-)types.
	 * 
	 * @param clazz class
	 * @return graph, empty if class is not contained
	 */
	public static Graph<ClassDef> getClassHierarchy(ClassDef clazz) {
		Graph<ClassDef> g = clazz.getApplication().getClassHierarchy();
		// A class missing from the hierarchy gives an empty graph, not an error.
		if (g.hasNode(clazz)) {
			return g.getAncestorDescendantGraph(clazz);
		}
		return new Graph<>();
	}

	/**
	 * Get graph containing all supertypes (parent classes and implemented interfaces).
	 * 
	 * @param clazz class
	 * @return graph
	 */
	public static Graph<ClassDef> getSuperTypeHierarchy(ClassDef clazz) {
		Graph<ClassDef> g = clazz.getApplication().getClassHierarchy();
		if (g.hasNode(clazz)) {
			return g.getDescendantGraph(clazz);
		}
		return new Graph<>();
	}

	/**
	 * Get graph containing all subtypes (inheriting classes and implementing interfaces).
	 * 
	 * @param clazz class
	 * @return graph
	 */
	public static Graph<ClassDef> getSubTypeHierarchy(ClassDef clazz) {
		Graph<ClassDef> g = clazz.getApplication().getClassHierarchy();
		if (g.hasNode(clazz)) {
			return g.getAncestorGraph(clazz);
		}
		return new Graph<>();
	}

	/**
	 * Get all types this class is derived from.
	 * 
	 * @param clazz class
	 * @param includeSelf whether to include <code>clazz</code> itself
	 * @return all (super-)types of this class
	 */
	public static IList<ClassDef> getSuperTypes(ClassDef clazz, boolean includeSelf) {
		// The node list is copied so removing the class does not change the graph.
		IList<ClassDef> cds = getSuperTypeHierarchy(clazz).getNodeList().copy();
		if (!includeSelf) {
			cds.remove(clazz);
		}
		return cds;
	}

	/**
	 * Get all types this class is derived from as a tree.
	 * <p>
	 * Interfaces are added at the same level as the class (looks ugly but still...).
	 * <p>
	 * <b>CAUTION:</b> Partial trees may be duplicated.
	 * 
	 * @param clazz class
	 * @return all (super-)type tree of this class
	 */
	public static Tree<ClassDef> getSuperTypes(ClassDef clazz) {
		Graph<ClassDef> graph = getSuperTypeHierarchy(clazz);
		Tree<ClassDef> tree = GraphTools.createDescendantTree(graph, clazz, DuplicateMode.TREE);
		return tree;
	}
	
	/**
	 * Get all super classes (using straight inheritance) as tree.
	 * 
	 * @param cd class
	 * @return class tree
	 */
	public static Tree<ClassDef> getSuperClasses(ClassDef cd) {
		IList<ClassDef> ls = analyzerReflection.getAllClasses(cd).getClassObjects();
		// The class list is reversed so the tree runs from the top super class down to the class.
		ls.reverse();
		return TreeTools.createTree(ls);
	}
	
	/**
	 * Get all super classes (using straight inheritance) as tree.
	 * 
	 * @param cds classes
	 * @return class tree
	 */
	public static Tree<ClassDef> getSuperClasses(IList<ClassDef> cds) {
		Tree<ClassDef> tree = new Tree<>();
		for (ClassDef cd : cds) {
			Tree<ClassDef> t = getSuperClasses(cd);
			// Trees are merged, so shared super classes show up only once.
			TreeTools.merge(tree, t, true);
		}
		return tree;
	}
	
	/**
	 * Get all classes that implement this class or this interface.
	 * 
	 * @param clazz class
	 * @param includeSelf whether to include <code>clazz</code> itself
	 * @return all (sub-)types of this class
	 */
	public static IList<ClassDef> getSubTypes(ClassDef clazz, boolean includeSelf) {
		IList<ClassDef> cds = getSubTypeHierarchy(clazz).getNodeList().copy();
		if (!includeSelf) {
			cds.remove(clazz);
		}
		return cds;
	}

	/**
	 * Get all classes that implement this class or this interface as a tree.
	 * <p>
	 * Classes inheriting from a certain type are added at the same level as the parent type (looks ugly but still...).
	 * <p>
	 * <b>CAUTION:</b> Partial trees may be duplicated.
	 * 
	 * @param clazz class
	 * @return all (sub-)type tree of this class
	 */
	public static Tree<ClassDef> getSubTypes(ClassDef clazz) {
		Graph<ClassDef> graph = getSubTypeHierarchy(clazz);
		Tree<ClassDef> tree = GraphTools.createAncestorTree(graph, clazz, DuplicateMode.TREE);
		return tree;
	}
	
	//-------------------------------------------------------------------------

	/**
	 * For a given method return all methods which are used. This takes polymorphism into account.
	 * 
	 * @param md method def
	 * @return all method which are used from a static type checking point of view
	 */
	public static Set<MethodDef> getUsedMethods(MethodDef md) {
		if (md.isConstructor()) {
			// A constructor is not dispatched dynamically, so it is its only implementation.
			return Collections.singleton(md);
		}
		
		// Get overridden methods in parent classes
		IList<MethodDef> parentMethods = analyzerReflection.getAllOverriddenMethods(md);
		
		// Final methods cannot be overridden
		ModifierSet ms = md.getModifierSet();
		// A final method has no overriders, so only the overridden parent methods are returned.
		if (ms != null && ms.isFinal()) {
			// Final methods only have a single implementation
			return new HashSet<>(parentMethods);
		}
		
		// Get overriding methods in sub classes
		Set<MethodDef> subMds = getSubMethods(md, false);
		// The overridden parent methods are merged into the sub method result before returning.
		subMds.addAll(parentMethods);
		// The sub method analysis is expected to include md itself in USING mode.
		assert subMds.contains(md);
		return subMds;
	}

	/**
	 * For a given method return all methods which override it.
	 * 
	 * @param md method def
	 * @param includeSelf whether to include <code>md</code>
	 * @return all (sub-)methods of the given method
	 */
	public static Set<MethodDef> getSubMethods(MethodDef md, boolean includeSelf) {
		SubMethodsAnalysis sma = new SubMethodsAnalysis().setAncestorMode(SubMembersAnalysis.AncestorMode.USING).setIncludeSelf(includeSelf);
		Set<MethodDef> subMds = sma.getSubMethodsSet(md);
		return subMds;
	}

	//-------------------------------------------------------------------------

	/**
	 * For a given method return all methods which access it. This takes dynamic binding into account by
	 * including all overriding methods.
	 * 
	 * @param md method def
	 * @return all methods which access the given method
	 */
	public static IList<MethodDef> getMethodsAccessing(MethodDef md) {
		checkNonNull(md, "md");
		// Level 1 limits the result to direct callers, including callers of overriding and
		// overridden methods.
		MethodCalledByAnalysis cba = new MethodCalledByAnalysis().setMaxLevel(1);
		return cba.getCalledByList(md, false);
	}

	/**
	 * For a given field return all methods which access it. This takes dynamic binding into account by
	 * including all overriding methods.
	 * 
	 * @param fd field def
	 * @param accessMode specifies whether to return read or write accesses, all accesses if <code>null</code>
	 * @return all methods which access the given field
	 */
	public static IList<MethodDef> getMethodsAccessing(FieldDef fd, AccessMode accessMode) {
		checkNonNull(fd, "fd");
		MethodCalledByAnalysis cba = new MethodCalledByAnalysis().setMaxLevel(1);
		IList<MemberDef> tree = cba.getCalledByList(fd, accessMode, false);
		@SuppressWarnings("unchecked")
		IList<MethodDef> mds = (IList<MethodDef>)(Object)tree;
		return mds;
	}
	
	/**
	 * Returns whether a given field is used by other methods (directly or indirectly, using dynamic binding).
	 * 
	 * @param fd field def
	 * @return whether field is used
	 */
	public static boolean isFieldUsed(FieldDef fd) {
		// Check direct accesses
		if (!fd.getClientMethods().isEmpty()) {
			return true;
		}
		
		// Check indirect access
		return !getMethodsAccessing(fd, null).isEmpty();
	}

	/**
	 * Returns whether a given method is used by other methods (directly or using dynamic binding).
	 * 
	 * @param md method def
	 * @return whether method is used
	 */
	public static boolean isMethodUsed(MethodDef md) {
		// Check direct accesses
		if (!md.getClientMethods().isEmpty()) {
			return true;
		}

		// Check direct parent methods
		IList<MethodDef> mds1 = analyzerReflection.getParentOverriddenMethods(md);
		// A call to a directly overridden parent method may dispatch here, so such calls count as
		// use.
		for (MethodDef m : mds1) {
			if (!m.getClientMethods().isEmpty()) {
				return true;
			}
		}
		
		// Check possible (sub-)methods
		SubMethodsAnalysis sma = new SubMethodsAnalysis().setAncestorMode(SubMembersAnalysis.AncestorMode.USING);
		Set<MethodDef> mds2 = sma.getSubMethodsSet(md);
		for (MethodDef m : mds2) {
			if (!m.getClientMethods().isEmpty()) {
				return true;
			}
		}
		
		return false;
	}

	//-------------------------------------------------------------------------

	public static boolean isClassInheritingOrSelf(ClassDef cd, String className) {
		// A match on the class's own name is accepted before the inheritance check.
		if (cd.getName().equals(className)) {
			return true;
		}
		return isClassInheriting(cd, className, false);
	}

	/**
	 * Returns whether a class (indirectly) inherits from the specified class.
	 * 
	 * @param cd class
	 * @param className class name
	 * @param directly tells whether to only consider direct inheritance or also indirect
	 * @return whether class inherits from class
	 */
	public static boolean isClassInheriting(ClassDef cd, String className, boolean directly) {
		// Primitive and array names cannot be super types, so no lookup is done.
		if (isCannotInheritFrom(className)) {
			return false;
		}
		IReferencedClasses<ClassDef> cds = directly ? analyzerReflection.getSuperTypes(cd) : analyzerReflection.getParentTypes(cd);
		return cds.getClassNames().contains(className);
	}

	/**
	 * Returns whether the specified class is a primitive or array class which cannot be inherited from.
	 * 
	 * @param className class name
	 * @return whether class cannot be inherited from
	 */
	static boolean isCannotInheritFrom(String className) {
		return ClassTools.isPrimitiveClass(className) || ClassTools.isArrayClass(className);
	}
	
	/**
	 * Returns whether a class (indirectly) inherits from the specified class.
	 * 
	 * @param cd class
	 * @param cls class
	 * @param directly tells whether to only consider direct inheritance or also indirect
	 * @return whether class inherits from class
	 */
	public static boolean isClassInheriting(ClassDef cd, ClassDef cls, boolean directly) {
		if (isCannotInheritFrom(cls)) {
			return false;
		}
		ClassType ct = cls.getClassType();
		IReferencedClasses<ClassDef> cds;
		// The class type picks the search: superclasses for a class, interfaces for an interface,
		// all types otherwise.
		if (ct == ClassType.CLASS) {
			cds = directly ? analyzerReflection.getSuperclass(cd).toClasses() : analyzerReflection.getParentClasses(cd);
		} else if (ct == ClassType.INTERFACE) {
			cds = directly ? analyzerReflection.getInterfaces(cd) : analyzerReflection.getParentInterfaces(cd);		
		} else {
			cds = directly ? analyzerReflection.getSuperTypes(cd) : analyzerReflection.getAllTypes(cd);		
		}		
		return cds.getClassObjects().contains(cls);
	}

	/**
	 * Returns whether the specified class is a primitive or array class which cannot be inherited from.
	 * 
	 * @param cd class
	 * @return whether class cannot be inherited from
	 */
	static boolean isCannotInheritFrom(ClassDef cd) {
		return ObjectTools.isOneOf(cd.getClassType(), ClassType.PRIMITVE, ClassType.ARRAY);
	}
	
	/**
	 * Returns whether a class (indirectly) inherits from the specified class.
	 * 
	 * @param cd class
	 * @param classNamePredicate predicate on super class names
	 * @param directly tells whether to only consider direct inheritance or also indirect
	 * @return whether class inherits from class
	 */
	public static boolean isClassInheritingNamePredicate(ClassDef cd, Predicate<String> classNamePredicate, boolean directly) {
		IReferencedClasses<ClassDef> cds = directly ? analyzerReflection.getSuperTypes(cd) : analyzerReflection.getAllTypes(cd);
		return cds.getClassNames().containsIf(classNamePredicate);
	}
	
	/**
	 * Returns whether a class (indirectly) inherits from the specified class.
	 * 
	 * @param cd class
	 * @param classPredicate predicate on super classes
	 * @param directly tells whether to only consider direct inheritance or also indirect
	 * @return whether class inherits from class
	 */
	public static boolean isClassInheritingClassPredicate(ClassDef cd, Predicate<ClassDef> classPredicate, boolean directly) {
		IReferencedClasses<ClassDef> cds = directly ? analyzerReflection.getSuperTypes(cd) : analyzerReflection.getAllTypes(cd);
		return cds.getClassObjects().containsIf(classPredicate);
	}

	//-------------------------------------------------------------------------

	/**
	 * Algorithm to compute whether a field can be inlined/replaced by a local variable.<br>
	 * For each method of the declaring class accessing the field (directly or through called methods),
	 * the first access (read or write) is determined.<br>
	 * All reading methods must be called (directly or indirectly) by a writing method.
	 */
	public static class AnalyzeInlineField {
		static class AccessModeWithPos {
			AccessMode accessMode;
			int codePos;
		}

		FieldDef field;
		Key2Set<AccessMember, MethodDef, MemberDef> accessMembers;
		Map<MethodDef, AccessMode> nodeModes;
		Set<MethodDef> writers;
		Set<MethodDef> readers;

		/**
		 * Constructor.
		 * 
		 * @param field field to be analyzed
		 */
		@SuppressWarnings("synthetic-access")
		public AnalyzeInlineField(FieldDef field) {
			this.field = field;
			
			// Get all methods using this field, including indirect ones
			// ignore call if method does not belong to class
			// e.g. inner class accessing outer class member
			ClassDef cd = field.getDeclaringClass();
			MethodCalledByAnalysis ma = new MethodCalledByAnalysis().setStopPredicate(md -> !md.getDeclaringClass().equals(cd));
			Graph<MemberDef> g = ma.getCalledByGraph(field, null);

			// Remove self references
			GraphTools.removeSelfReferences(g);
			
			// The nodes are sorted by distance from the field, so callers are visited after the
			// methods they call and their modes are already known.
			IList<MemberDef> mds = g.getSortedNodes(false); // nearest node is first
			// The field is expected first in the sorted list; doAnalyze therefore starts at index
			// 1 and casts every later node to MethodDef.
			assert mds.getFirst() == field;

			// Member accesses of application
			this.accessMembers = cd.getApplication().getAccessMembers();
			
			// For each method which accessed the field, get its accessing mode (READ / WRITE)
			this.nodeModes = new HashMap<>();
			
			// doAnalyze returns true if analysis was successful
			// Analysis can fail if a path is not preceded by a writer to the field.
			if (!doAnalyze(g, mds)) {
				this.nodeModes.clear();
				this.writers = Collections.emptySet();
				this.readers = Collections.emptySet();
			}
		}

		/**
		 * Tells whether this field can be inlined.
		 * 
		 * @return whether this field can be inlined
		 */
		public boolean canBeInlined() {
			// Writers is empty both after a failed analysis and when no method writes first, so
			// either case means no inlining.
			return !writers.isEmpty();
		}

		/**
		 * Get this analyze info formatted as string.
		 * 
		 * @return formatted
		 */
		public String getInlineInfo() {
			StringPrinter buf = new StringPrinter();
			if (writers.isEmpty()) {
				buf.println("Field {} cannot be inlined", field);
			} else {
				buf.println("Field {} can be inlined.", field);

				buf.println("- Writers:\n{}", StringPrinter.formatLines(writers));
				buf.println("- Readers (add parameter '{} {}'):\n{}", field.getFieldType().getSimpleName(), field.getName(), StringPrinter.formatLines(readers));
			}
			return buf.toString();
		}

		/**
		 * Do actual analysis (see top level description).
		 * 
		 * @param g all methods using this field, including indirect ones
		 * @param mds method list sorted with respect to distance from starting node (this field)
		 * @return whether analysis was successful
		 */
		boolean doAnalyze(Graph<MemberDef> g, IList<MemberDef> mds) {
			for (int i = 1; i < mds.size(); i++) {
				MethodDef md = (MethodDef)mds.get(i);

				// Get read/write access to this field (including called methods)
				IList<AccessModeWithPos> aps = GapList.create();
				// Edges ending at md are the accesses made in md, either directly to the field or
				// through called methods already handled.
				Set<Edge<MemberDef>> es = g.getEdges().getAllByKey2(md);
				for (Edge<MemberDef> e : es) {
					if (!e.getStart().getDeclaringClass().equals(md.getDeclaringClass())) {
						// Ignore call if method does not belong to class
						// e.g. inner class accessing outer class member
						continue;
					}
					AccessModeWithPos ap = getAccessModeWithPos(e);
					if (ap == null) {
						// A called method without a known mode makes the whole analysis fail, and
						// then the field is reported as not inlinable.
						return false;
					}
					aps.add(ap);
				}

				if (aps.isEmpty()) {
					continue;
				}

				// In the method the field can be read and written, we determine the first action
				// (field access or method call)
				aps.sort(Comparator.comparing(ap -> ap.codePos));
				AccessModeWithPos ap = aps.getFirst();
				nodeModes.put(md, ap.accessMode);
			}

			this.writers = CollectionTools.getKeysByValue(nodeModes, AccessMode.WRITE);
			this.readers = CollectionTools.getKeysByValue(nodeModes, AccessMode.READ);

			// all readers must be preceded by a writer
			for (MethodDef reader : readers) {
				// A reader is fine if some of its callers, direct or indirect, is a writer that
				// sets the field first.
				Set<MethodDef> as = new HashSet<MethodDef>((Collection) g.getDescendantNodes(reader, false));
				if (CollectionTools.intersect(as, writers).isEmpty()) {
					return false;
				}
			}

			return true;
		}

		AccessModeWithPos getAccessModeWithPos(Edge<MemberDef> e) {
			// Several accesses of the same member in one method are possible; only the one with
			// the lowest code position is used.
			IList<AccessMember> as2 = GapList.create(accessMembers.getAllByKey1((MethodDef)e.getEnd()).getAllByKey2(e.getStart()));
			as2.sort(Comparator.comparing(AccessMember::getCodePos));
			AccessMember am = as2.getFirst();

			AccessModeWithPos ap = new AccessModeWithPos();
			ap.codePos = am.getCodePos();
			MemberDef m = e.getStart();
			if (m instanceof FieldDef) {
				AccessField af = (AccessField)am;
				ap.accessMode = af.getAccessMode();
			} else {
				// Since method indirectly modifies our field, we take the modification mode
				// of the method.
				ap.accessMode = nodeModes.get(m);
				if (ap.accessMode == null) {
					// Mode of the called method is not known yet: not handled
					return null;
				}
			}
			return ap;
		}

	}

	//-------------------------------------------------------------------------

	public static class GenericTypeAnalysis {
		
		static final JavaAnalyzerTools javaAnalyzerTools = new JavaAnalyzerTools();
		
		ClassDef clazz;
		IList<KeyCollection<GenericType>> gtss; // list of multi sets for each generic type

		/**
		 * Constructor.
		 * 
		 * @param clazz base class
		 */
		public GenericTypeAnalysis(ClassDef clazz) {
			this.clazz = clazz;
			GenericClassType gct = clazz.getGenericType();
			IList<GenericParameterType> gpts = gct.getGenericTypes();
			// A class without generic parameters is rejected, because there would be no
			// per-parameter collections to fill.
			check(gpts.size() > 0, "Class has no generics: {}", clazz);

			this.gtss = new GapList<>(gpts.size());
			for (int i = 0; i < gpts.size(); i++) {
				// Element counting makes each collection a multi set, so repeated type arguments
				// are counted.
				KeyCollection<GenericType> coll = new KeyCollection.Builder().withElemCount(true).build();
				this.gtss.add(coll);
			}
		}

		public IList<KeyCollection<GenericType>> getGenericTypesMultiSet() {
			return gtss;
		}
		
		public IList<Set<GenericType>> getGenericTypesSet() {
			return gtss.map(s -> s.getDistinct());
		}
		
		/**
		 * Add classes for analysis.
		 * Classes being a direct subtypes, the analysis is direct.
		 * Otherwise, the algorithm must be extended to support inheritance "resolution".
		 * 
		 * @param cds (sub-)classes of base class
		 */
		public void add(Collection<ClassDef> cds) {
			cds.forEach(this::add);
		}

		/**
		 * Add class for analysis.
		 * Classes being a direct subtypes, the analysis is direct.
		 * Otherwise, the algorithm must be extended to support inheritance "resolution".
		 * 
		 * @param cd (sub-)class of base class
		 */
		public void add(ClassDef cd) {
			// Only direct sub classes can be handled, because their inherited type arguments map
			// one to one onto the base class parameters.
			if (clazz.equals(cd.getSuperclass())) {
				addDirect(cd);
			}
			else if (javaAnalyzerTools.isClassInheriting(cd, clazz, false)) {
				// Indirect subclasses would need resolving of generics
				error("not implemented");
			} else {
				error("Class {} does not inherit from {}", cd, clazz);
			}
		}

		void addDirect(ClassDef cd) {
			GenericClassType gct = cd.getGenericType();
			for (GenericType inheritType : gct.getInheritTypes()) {
				// Only the base class maps its type arguments onto the parameters, the interfaces do not
				if (!clazz.getName().equals(inheritType.getClassName())) {
					continue;
				}
				GenericSingleType gst = inheritType.getTopLevelType();
				IList<GenericType> gts = gst.getGenericTypes();
				
				// Each inherited type is expected to carry one argument per generic parameter of
				// the base class; index i feeds multi set i.
				assert gts.size() == gtss.size();
				for (int i = 0; i < gts.size(); i++) {
					gtss.get(i).add(gts.get(i));
				}
			}
		}

	}

	//-------------------------------------------------------------------------

	/**
	 * Build call graph with callers of a given method.
	 * 
	 */
	public static class MethodCalledByAnalysis {
		@SuppressWarnings("hiding")
		final SubMembersAnalysis.AncestorMode am = SubMembersAnalysis.AncestorMode.ACCESSED;
		final SubFieldsAnalysis sfa = new SubFieldsAnalysis().setAncestorMode(am).setIncludeSelf(true);
		final SubMethodsAnalysis sma = new SubMethodsAnalysis().setAncestorMode(am).setIncludeSelf(true);
		DuplicateMode duplicateMode = DuplicateMode.TREE_OR_NODE;
		int maxLevel = -1;
		Predicate<MethodDef> stopPredicate = Predicates.deny();
		boolean addStopMethod;

		/**
		 * Set maximum level of descendants to consider.
		 * 
		 * @param maxLevel maximum level of descendants
		 * @return this object
		 */
		public MethodCalledByAnalysis setMaxLevel(int maxLevel) {
			this.maxLevel = maxLevel;
			return this;
		}

		/**
		 * Set predicate which stops processing further recursively for called methods.
		 * A stopped method is only added if {@link #setAddStopMethod} is set.
		 * <p>
		 * Default is {@link Predicates#deny()}
		 * 
		 * @param stopPredicate
		 *          stop predicate, methods matching it are not processed more deeply
		 * @return this object
		 */
		public MethodCalledByAnalysis setStopPredicate(Predicate<MethodDef> stopPredicate) {
			this.stopPredicate = stopPredicate;
			return this;
		}

		/**
		 * Set method adding stopped methods.
		 * 
		 * @param addStopMethod
		 *          whether to add stopped methods or not
		 * @return this object
		 */
		public MethodCalledByAnalysis setAddStopMethod(boolean addStopMethod) {
			this.addStopMethod = addStopMethod;
			return this;
		}

		/**
		 * Set duplicate mode.
		 * 
		 * @param duplicateMode
		 *          how to handle duplicate nodes when creating trees
		 * @return this object
		 */
		public MethodCalledByAnalysis setDuplicateMode(DuplicateMode duplicateMode) {
			this.duplicateMode = checkNonNull(duplicateMode, "duplicateMode");
			return this;
		}

		//---------------------------------------------------------------------

		/**
		 * Get calling methods as a tree.
		 * <p>
		 * Handling of methods invoked multiple times depends on <code>duplicateMode</code>.
		 * 
		 * @param md method
		 * @return call tree
		 */
		public Tree<MethodDef> getCalledByTree(MethodDef md) {
			Graph<MethodDef> graph = getCalledByGraph(md);
			Tree<MethodDef> tree = GraphTools.createDescendantTree(graph, md, duplicateMode);
			assert (maxLevel == -1) || (tree.getMaxDepth() - 1) <= maxLevel;
			return tree;
		}

		/**
		 * Get calling methods as a linear list.
		 * 
		 * @param md method def
		 * @param self whether to return self or not
		 * @return all directly or indirectly calling methods
		 */
		public IList<MethodDef> getCalledByList(MethodDef md, boolean self) {
			Graph<MethodDef> graph = getCalledByGraph(md);
			return graph.getDescendantNodes(md, self);
		}

		/**
		 * Get calling methods as a graph.
		 * 
		 * @param md method
		 * @return call graph
		 */
		public Graph<MethodDef> getCalledByGraph(MethodDef md) {
			Graph<MethodDef> graph = new Graph<>();
			doGetCalledByMethod(md, graph, 0, null);

			// If the graph is empty we have no call hierarchy
			if (graph.isEmpty()) {
				// A method without callers still yields a graph holding its own node, so later
				// descendant and tree lookups on md do not fail.
				graph.addNode(md);
			}
			return graph;
		}

		/**
		 * Build recursively call hierarchy.
		 * 
		 * @param md method
		 * @param graph graph
		 * @param depth depth, mainly used for debugging
		 * @param ac field access info to be stored as edge data, ignored if null
		 */
		void doGetCalledByMethod(MethodDef md, Graph<MethodDef> graph, int depth, FieldAccess ac) {
			LOG.debug("doGetCalledByMethod {}: {}", depth, md);

			// maxLevel -1 means unlimited; with maxLevel 1 only the direct callers at depth 0 are
			// added.
			if ((maxLevel != -1) && (depth >= maxLevel)) {
				return;
			}

			// Add all methods which are called directly or indirectly
			IList<MethodDef> parentMethods = analyzerReflection.getAllOverriddenMethods(md);
			// Callers of overridden parent methods and of overriding sub methods are collected as
			// well, because a call through any of them may dispatch to md.
			Set<MethodDef> implementing = sma.getSubMethodsSet(md);
			implementing.addAll(parentMethods);

			for (MethodDef m : implementing) {
				Set<MethodDef> m2s = getAccessingMethod(md, m);

				for (MethodDef m2 : m2s) {
					boolean stop = stopPredicate.test(m2);
					// A stopped method is still added as a node when addStopMethod is set, but it
					// is never expanded further.
					boolean add = addStopMethod || !stop;
					if (add) {
						// An existing edge only has its field access data merged and is not
						// expanded again, which ends recursion on call cycles.
						if (!updateEdge(graph, md, m2, ac)) {
							graph.addEdge(md, m2, ac);

							// Recursively process accessing method unless it is stopped
							if (!stop) {
								doGetCalledByMethod(m2, graph, depth + 1, ac);
							}
						}
					}
				}
			}
		}

		/**
		 * Return using methods. Super methods are typically ignored.
		 * 
		 * @param md method
		 * @param m method where to find all the method accesses
		 * @return accessing methods
		 */
		Set<MethodDef> getAccessingMethod(MethodDef md, MethodDef m) {
			Key2Set<AccessMethod, MethodDef, MethodDef> ams = m.getClientAccess();

			return ICollectionTools.filterMap(
					ams,
					// filter super method but add parent method itself: in case that parent method is also declaring the intended method
					am -> !am.isAccessSuperMethod() || (am.getAccessedMethod() == md),
					am -> am.getAccessingMethod(), HashSet::new);
		}

		//---------------------------------------------------------------------

		/**
		 * Get all using methods of a field with specific access mode.
		 * 
		 * @param fd field
		 * @param mode field access mode, use <code>null</code> to consider both
		 * @param self whether to also return <code>fd</code>
		 * @return using methods
		 */
		public IList<MemberDef> getCalledByList(FieldDef fd, AccessMode mode, boolean self) {
			Graph<MemberDef> graph = getCalledByGraph(fd, mode);
			return graph.getDescendantNodes(fd, self);
		}

		/**
		 * Get all using paths of a field with specific access mode.
		 * 
		 * @param fd field
		 * @param mode field access mode, use <code>null</code> to consider both
		 * @param self whether to also return <code>fd</code>
		 * @return using paths
		 */
		public IList<IList<MemberDef>> getCalledByPaths(FieldDef fd, AccessMode mode, boolean self) {
			Graph<MemberDef> graph = getCalledByGraph(fd, mode);
			return graph.getDescendantPaths(fd, self);
		}

		//---------------------------------------------------------------------

		public Tree<MemberDef> getCalledByTree(FieldDef fd, AccessMode mode) {
			Graph<MemberDef> graph = getCalledByGraph(fd, mode);
			Tree<MemberDef> tree = GraphTools.createDescendantTree(graph, fd, duplicateMode);
			assert (maxLevel == -1) || (tree.getMaxDepth() - 1) <= maxLevel;
			return tree;
		}
		
		/**
		 * Build graph with using methods of a given field.
		 * Only a specific mode is considered, if not specified both modes are considered.
		 * Include all calling methods and all overriding fields.
		 * 
		 * @param fd field
		 * @param mode field access mode, use <code>null</code> to consider both
		 * @return calling graph
		 */
		public Graph<MemberDef> getCalledByGraph(FieldDef fd, AccessMode mode) {
			Graph<MemberDef> graph = new Graph<>();
			doGetCalledField(fd, mode, graph, 0);
			// If the graph is empty we have no call hierarchy
			if (graph.isEmpty()) {
				graph.addNode(fd);
			}
			return graph;
		}

		/**
		 * Add all using methods to graph.
		 * All methods accessing the field or its sub fields are found first.
		 * Then for each method all using methods are found with {@link #doGetCalledByMethod}.
		 * 
		 * @param fd field
		 * @param mode field access mode, use <code>null</code> to consider both
		 * @param graph using methods graph
		 * @param depth recursion depth, 0 for initial call
		 */
		void doGetCalledField(FieldDef fd, AccessMode mode, Graph<MemberDef> graph, int depth) {
			LOG.debug("doGetCalledField {}: {}", depth, fd);

			// Get all fields overriding this field
			Set<FieldDef> implementing = sfa.getSubFieldsSet(fd);

			for (FieldDef f : implementing) {
				// Add all methods which access the field
				Key2Set<AccessField, MethodDef, FieldDef> afs = f.getClientAccess();
				for (AccessField af : afs) {
					if (include(af, mode)) {
						// The field access mode is carried as edge data along the whole call
						// chain, so every caller edge records whether the path reads or writes.
						FieldAccess fa = FieldAccess.of(af.getAccessMode());
						if (!updateEdge(graph, fd, af.getAccessingMethod(), fa)) {
							graph.addEdge(fd, af.getAccessingMethod(), fa);
							@SuppressWarnings("unchecked")
							Graph<MethodDef> g = (Graph<MethodDef>)(Object)graph;
							doGetCalledByMethod(af.getAccessingMethod(), g, depth + 1, fa);
						}
					}
				}
			}
		}

		/**
		 * Update edge data in graph.
		 * 
		 * @param graph graph
		 * @param start edge start
		 * @param end edge end
		 * @param f stored edge data
		 * @return whether a corresponding edge was found
		 */
		<T extends MemberDef> boolean updateEdge(Graph<T> graph, T start, T end, FieldAccess f) {
			Edge<T> edge = graph.getEdge(start, end);
			if (edge == null) {
				return false;
			}
			// Edges created through doGetCalledByMethod may hold null data; such edges are left as
			// they are and still count as found.
			FieldAccess fa = (FieldAccess)edge.getData();
			if (fa != null) {
				fa = fa.merge(f);
				edge.setData(fa);
			}
			return true;
		}

		/**
		 * Tells whether to include the given field access in graph.
		 * 
		 * @param af field access object
		 * @param mode field access mode, use <code>null</code> to consider both
		 * @return whether to include the given field access in calledBy graph
		 */
		boolean include(AccessField af, AccessMode mode) {
			return (mode == null) || (mode == af.getAccessMode());
		}
	
	}

	public static class MethodCalledByAnalysisCdi extends MethodCalledByAnalysis {

		@Override
		Set<MethodDef> getAccessingMethod(MethodDef md, MethodDef m) {
			Set<MethodDef> result = super.getAccessingMethod(md, m);

			// name of the event method which invokes m
			String fireName = null;
			// get required parameter which md is invoked with event.fire / event.fireAsync
			ParameterDef pd = javaCheckerTools.getCdiObservesParameter(m);
			if (pd != null) {
				fireName = "fire";
			} else {
				// get required parameter which md is invoked with
				pd = javaCheckerTools.getCdiObservesAsyncParameter(m);
				if (pd != null) {
					fireName = "fireAsync";
				}
			}
			if (fireName == null) {
				// not an event invoked method, return super type dependency
				return result;
			}
			ClassDef fireType = pd.getParamType();

			// get event type
			// e.g. class SecurityContextEvent { private String id; }
			// SecurityContextListener { void contextCreated(@Observes SecurityContextEvent e) }
			// event.fire(SecurityContextEvent)

			// get event.fire method def
			ClassDef cd2 = md.getApplication().getClassDef("javax.enterprise.event.Event");
			final String mn = fireName;
			IList<MethodDef> mds2 = cd2.getMethodDefs().filter(m2 -> m2.getName().equals(mn));
			for (MethodDef md2 : mds2) {
				// get accessing methods and check invoked parameter
				Key2Set<AccessMethod, MethodDef, MethodDef> ams = md2.getClientAccess();
				for (AccessMethod am : ams) {
					// Every client of Event.fire/fireAsync is checked, so an event reaches an
					// observer only if its static argument type is assignable to the observed
					// parameter type.
					IList<ClassDef> cds = getCallTypes(am);
					// Index 1 of the call types is taken as the type of the fired event argument;
					// an empty or one-element result would throw here, and a null entry is passed
					// on to isAssignable.
					ClassDef cd = (ClassDef)cds.get(1);
					if (fireType.isAssignable(cd)) {
						// invoke type matching, add accessing method def
						result.add(am.getAccessingMethod()); // NOPMD put
					}
				}
			}

			return result;
		}

	}

	//-------------------------------------------------------------------------

	public static class MethodCallAnalysis {
		/**
		 * Enumeration for different walk modes calling methods starting from a given method.
		 */
		public enum WalkMode {
			/** Follow calling paths using referenced method */
			REFERENCED,
			/** Follow calling paths using declared method */
			DECLARED,
			/** Follow calling paths using referenced method and all sub methods */
			REFERENCED_AND_SUBMETHODS,
			/** Follow calling paths using declared method and all sub methods */
			DECLARED_AND_SUBMETHODS
		}

		// A method met again is a leaf: expanding it again makes the tree grow exponentially
		DuplicateMode duplicateMode = DuplicateMode.NODE;

		WalkMode walkMode = WalkMode.DECLARED;

		/**
		 * Set duplicate mode.
		 * 
		 * @param duplicateMode how to handle duplicate nodes when creating trees
		 * @return this object
		 */
		public MethodCallAnalysis setDuplicateMode(DuplicateMode duplicateMode) {
			this.duplicateMode = checkNonNull(duplicateMode, "duplicateMode");
			return this;
		}

		/**
		 * Set walk mode for calling methods starting from a given method.
		 * 
		 * @param walkMode what kind of relationships should be traversed
		 * @return this object
		 */
		public MethodCallAnalysis setWalkMode(WalkMode walkMode) {
			this.walkMode = walkMode;
			return this;
		}

		//---------------------------------------------------------------------

		/**
		 * Get calling methods as a tree.
		 * 
		 * @param md method
		 * @return call tree
		 */
		public Tree<MethodDef> getCallingTree(MethodDef md) {
			Graph<MethodDef> graph = getCallingGraph(md);
			if (graph.isEmpty()) {
				return new Tree<>(md);
			}
			Tree<MethodDef> tree = GraphTools.createDescendantTree(graph, md, duplicateMode);
			return tree;
		}

		/**
		 * Get calling methods as a graph.
		 * 
		 * @param md method
		 * @return call graph
		 */
		public Graph<MethodDef> getCallingGraph(MethodDef md) {
			Graph<MethodDef> graph = new Graph<>();
			doGetCallingGraph(md, graph);
			return graph;
		}

		void doGetCallingGraph(MethodDef md, Graph<MethodDef> graph) {
			Set<AccessMethod> ams = md.getAccessMethods();

			for (AccessMethod am : ams) {
				MethodDef tgtMd = getAccessedMethod(am);
				if (tgtMd != null) {
					doGetCallingGraph(md, tgtMd, graph);
				} else {
					Collection<MethodDef> tgtMds = getAccessedMethods(am);
					if (tgtMds != null) {
						for (MethodDef tgt : tgtMds) {
							doGetCallingGraph(md, tgt, graph);
						}
					}
				}
			}
		}

		void doGetCallingGraph(MethodDef md, MethodDef tgtMd, Graph<MethodDef> graph) {
			// Add call
			MethodDef addMd;
			if ((walkMode == WalkMode.DECLARED) || (walkMode == WalkMode.DECLARED_AND_SUBMETHODS)) {
				addMd = analyzerReflection.getDeclaredMethod(tgtMd);
				// Falls back to the referenced method when no declaration is found, so the call is
				// still recorded.
				if (addMd == null) {
					addMd = tgtMd;
				}
			} else {
				addMd = tgtMd;
			}
			if (addMd != null) {
				// Recursion only happens when the edge is new, which stops endless loops on
				// recursive or mutually recursive calls.
				if (graph.addEdge(md, addMd)) {
					doGetCallingGraph(addMd, graph);
				}
			}

			// Add sub calls
			if (allowSubMethods(tgtMd)) {
				if ((walkMode == WalkMode.REFERENCED_AND_SUBMETHODS) || (walkMode == WalkMode.DECLARED_AND_SUBMETHODS)) {
					Set<MethodDef> subMds = JavaAnalyzerTools.getSubMethods(tgtMd, true);
					for (MethodDef subMd : subMds) {
						if (graph.addEdge(md, subMd)) {
							doGetCallingGraph(subMd, graph);
						}
					}
				}
			}
		}

		//---------------------------------------------------------------------

		/** Get called method */
		MethodDef getAccessedMethod(AccessMethod am) {
			return am.getAccessedMethod();
		}

		/** Get called methods */
		Collection<MethodDef> getAccessedMethods(AccessMethod am) {
			return null;
		}

		/** Check whether sub methods should be considered */
		boolean allowSubMethods(MethodDef md) {
			ModifierSet ms = md.getModifierSet();
			if (ms == null) {
				return true;
			} else {
				// Static and final methods cannot be overridden, so their sub methods are skipped;
				// with unknown modifiers sub methods are allowed.
				return !ms.isStatic() && !ms.isFinal();
			}
		}

	}

	public static class MethodCallAnalysisCdi extends MethodCallAnalysis {
	
		@Override
		MethodDef getAccessedMethod(AccessMethod am) {
			// Returning null sends every call down the getAccessedMethods path, so only CDI event
			// dispatch is followed and ordinary calls add no edges.
			return null;
		}
	
		@Override
		Collection<MethodDef> getAccessedMethods(AccessMethod am) {
			MethodDef md = am.getAccessedMethod();
			boolean async;
			if (isEventFireMethod(md)) {
				async = false;
			} else if (isEventFireAsyncMethod(md)) {
				async = true;
			} else {
				return null;
			}
			IList<ClassDef> cds = getCallTypes(am);
			// An Event.fire/fireAsync call is expected to yield exactly two call types, the event
			// receiver and the single event argument.
			assert cds.size() == 2;
			ClassDef cd = cds.get(1);
			return getObservingMethods(cd, async);
		}
	
		/**
		 * Get CDI event observer methods for the given event class
		 * 
		 * @param cd the event class
		 * @param async whether to observe asynchronously (javax.enterprise.event.ObservesAsync) or not (javax.enterprise.event.Observes)
		 * @return the observing methods
		 */
		Collection<MethodDef> getObservingMethods(ClassDef cd, boolean async) {
			String cn = async ? "javax.enterprise.event.ObservesAsync" : "javax.enterprise.event.Observes";
			ApplicationQueries aq = new ApplicationQueries();
			aq.setApplication(cd.getApplication());
	
			aq.setAnnotationFilter(an -> cn.equals(an.getAnnotationType().getName()));
			Collection<AnnotationDef> ans = aq.getAnnotations();
	
			aq.setAnnotations(ans);
			Collection<ParameterDef> pds = aq.getParameters();
			pds.removeIf(p -> !p.getParamType().isAssignable(cd));
	
			aq.setParameters(pds);
			return aq.getMethods();
		}

		/** Check if the given method is a javax.enterprise.event.Event.fire method  */
		boolean isEventFireMethod(MethodDef md) {
			if ("javax.enterprise.event.Event".equals(md.getDeclaringClass().getName())) {
				if ("fire".equals(md.getName())) {
					return true;
				}
			}
			return false;
		}

		/** Check if the given method is a javax.enterprise.event.Event.fireAsync method  */
		boolean isEventFireAsyncMethod(MethodDef md) {
			if ("javax.enterprise.event.Event".equals(md.getDeclaringClass().getName())) {
				if ("fireAsync".equals(md.getName())) {
					return true;
				}
			}
			return false;
		}
	}

	//-------------------------------------------------------------------------

	/**
	 * Analysis to get all overriding fields of a given field.
	 * 
	 * @see SubMethodsAnalysis
	 */
	public static class SubFieldsAnalysis extends SubMembersAnalysis<FieldDef, SubFieldsAnalysis> {

		public Set<FieldDef> getSubFieldsSet(FieldDef fd) {
			return getSubMemberSet(fd);
		}

		public Tree<FieldDef> getSubFieldsTree(FieldDef fd) {
			return getSubMembersTree(fd);
		}

		@Override
		void doGetSubMembers(FieldDef fd) {
			// Get field hierarchy: from super class to sub classes
			ClassDef cd = fd.getDeclaringClass();
			Graph<ClassDef> g = getClassHierarchy(cd);
			IList<IList<ClassDef>> paths = g.getAncestorPaths(cd, false);
			for (IList<ClassDef> path : paths) {
				// Each path starts again at the tree root, so for a tree result every ancestor
				// path becomes its own branch under the root field.
				reset();
				for (int i = 0; i < path.size(); i++) {
					ClassDef p = path.get(i);
					FieldDef f = analyzerReflection.getAccessedField(fd, p);
					if (ancestorMode == AncestorMode.OVERRIDDEN || ancestorMode == AncestorMode.REDEFINED) {
						if (f == null) {
							break;
						}
						if (!ObjectTools.equals(f, fd)) {
							add(f);
							if (isStopInHierarchy()) {
								break;
							}
						}
					} else if (ancestorMode == AncestorMode.ACCESSED || ancestorMode == AncestorMode.USING) {
						// The field must still resolve to the original in this sub class; once it
						// resolves to another field, that path has shadowed it and is abandoned.
						if ((f != null) && ObjectTools.equals(f, fd)) {
							assert f.equals(fd);
							// Get field in sub class
							FieldDef f2 = p.getField(fd.getName());
							if (f2 != null) {
								// A same-named field found here is expected to be a distinct,
								// non-bytecode field that shadows the original.
								assert !f2.equals(f) && !f2.isBytecodeDefined();
								add(f2);
								if (isStopInHierarchy()) {
									break;
								}
							}
						} else {
							break;
						}
					} else {
						throw new AssertionError();
					}
				}
			}
		}

	}

	//-------------------------------------------------------------------------

	/**
	 * Analysis to get all overriding methods of a given method.
	 * 
	 * @see SubFieldsAnalysis
	 */
	public static class SubMethodsAnalysis extends SubMembersAnalysis<MethodDef, SubMethodsAnalysis> {

		public Set<MethodDef> getSubMethodsSet(MethodDef md) {
			return getSubMemberSet(md);
		}

		public Tree<MethodDef> getSubMethodsTree(MethodDef md) {
			return getSubMembersTree(md);
		}

		@Override
		void doGetSubMembers(MethodDef md) {
			ClassDef cd = md.getDeclaringClass();
			Graph<ClassDef> g = cd.getApplication().getClassHierarchy();
			MethodDef declaredMethod;
			// A declaring class outside the class hierarchy graph has no known sub classes, so the
			// result stays empty (or holds only the member itself when includeSelf is set).
			if (!g.hasNode(cd)) {
				// Declaring class might not be part of AppDef
				return;
			}
			IList<ClassDef> path = g.getAncestorTraversal(cd, true);

			declaredMethod = analyzerReflection.getDeclaredMethod(md);

			// Begin with first ancestor class instead of declaring class!
			reset();
			// Index 0 of the ancestor traversal is the declaring class itself, so the walk starts
			// at 1 and only sub classes can contribute sub methods.
			for (int i = 1; i < path.size(); i++) {
				MethodDef mAllowInterface = declaredMethod;
				ClassDef p = path.get(i);
				MethodDef accessed = analyzerReflection.getAccessedMethod(md, p);
				if (ancestorMode == AncestorMode.REDEFINED) {
					if (accessed == null) {
						MethodDef m2 = p.getMethodByTypedName(md.getTypedName());
						if (m2 != null) {
							add(m2);
							if (isStopInHierarchy()) {
								return;
							}
							// In REDEFINED mode the newly found method becomes the lookup
							// reference, so deeper classes are matched against the latest
							// redefinition, not the original.
							md = m2;
						}
					}
				} else if (ancestorMode == AncestorMode.OVERRIDDEN) {
					if (accessed == null) {
						return;
					}
					if (!ObjectTools.equals(accessed, md)) {
						add(accessed);
						if (isStopInHierarchy()) {
							return;
						}
					}
				} else if (ancestorMode == AncestorMode.ACCESSED) {
					if (accessed == null) {
						return;
					}
					if (!ObjectTools.equals(accessed, mAllowInterface)) {
						if (!mAllowInterface.isAbstract()) {
							// Only an abstract declared method may be replaced by a different accessed method
							return;
						}
						mAllowInterface = accessed;
					}
					MethodDef m2 = p.getMethodByTypedName(declaredMethod.getTypedName());
					if (m2 != null) {
						add(m2);
						if (isStopInHierarchy()) {
							return;
						}
					}
				} else if (ancestorMode == AncestorMode.USING) {
					if (accessed == null) {
						return;
					}
					MethodDef m2 = p.getMethodByTypedName(md.getTypedName());
					if (m2 != null) {
						add(m2);
						if (isStopInHierarchy()) {
							return;
						}
					}
				} else {
					throw new AssertionError();
				}
			}

		}

	}

	/**
	 * Base class for analyses finding the sub members (methods or fields) of a given member
	 * by walking the class hierarchy down to the sub classes.
	 * The result can be returned as set or as tree.
	 **/
	public static abstract class SubMembersAnalysis<E, T extends SubMembersAnalysis<E, T>> {

		public enum AncestorMode {
			/**
			 * Follow the member accessed in the sub classes.
			 * For methods, a different accessed method is only followed if the declared method is abstract
			 * (e.g. an interface method), the sub methods are looked up using the typed name of the declared method.
			 */
			ACCESSED,

			/**
			 * Add the accessed member of the sub classes if it differs from the given member,
			 * stop processing if there is no accessed member.
			 */
			OVERRIDDEN,

			/**
			 * Add the members of the sub classes having the same typed name as the given member,
			 * as long as the given member is accessed in the sub class.
			 */
			USING,

			/**
			 * Add the methods of the sub classes having the same typed name as the given method
			 * where the given method is not accessed.
			 */
			REDEFINED
		}

		/** Mode determining how sub members are found */
		AncestorMode ancestorMode;

		/** Include base method in results */
		boolean includeSelf;

		/** Stop processing as soon a relationship is found in the class hierarchy */
		boolean stopInHierarchy;

		/** Set if a set is to be returned */
		Set<E> methodsSet;

		/** Set if tree is to be returned, tree contains all data */
		Tree<E> methodsTree;

		/** Current node in methodsTree to which elements are added with add */
		Tree<E> methodsNode;

		public AncestorMode getAncestorMode() {
			return ancestorMode;
		}

		@SuppressWarnings("unchecked")
		public T setAncestorMode(AncestorMode ancestorMode) {
			this.ancestorMode = ancestorMode;
			return (T)this;
		}

		public boolean isIncludeSelf() {
			return includeSelf;
		}

		@SuppressWarnings("unchecked")
		public T setIncludeSelf(boolean includeSelf) {
			this.includeSelf = includeSelf;
			return (T)this;
		}

		public boolean isStopInHierarchy() {
			return stopInHierarchy;
		}

		@SuppressWarnings("unchecked")
		public T setStopInHierarchy(boolean stopInHierarchy) {
			this.stopInHierarchy = stopInHierarchy;
			return (T)this;
		}

		void init() {
			// The ancestor mode has no default and must be set before any analysis.
			checkNonNull(ancestorMode, "ancestorMode must be set");
			this.methodsSet = null;
			this.methodsTree = null;
			this.methodsNode = null;
		}

		// -------------------------------------------------------------------------

		/** Reset current tree node to the root before processing a new path. */
		void reset() {
			if (methodsTree != null) {
				// for node mode always start from root
				methodsNode = methodsTree;
			}
		}

		void add(E md) {
			if (methodsSet != null) {
				// In set mode duplicates are ignored; in tree mode an element equal to the current
				// node is skipped.
				methodsSet.add(md);
			} else if (!methodsNode.getValue().equals(md)) {
				// Reuse an existing node with this value, otherwise add a new node
				Tree<E> node = methodsNode.getNodeByValue(md);
				if (node != null) {
					methodsNode = node;
				} else {
					methodsNode = methodsNode.addNode(md);
				}
			}
		}

		// -------------------------------------------------------------------------

		/**
		 * Return set with all sub members of <code>md</code>.
		 * <p>
		 * Like {@link #getSubMembersTree}, but using sets for faster lookups.
		 * 
		 * @param md member def
		 * @return sub member set
		 */
		Set<E> getSubMemberSet(E md) {
			init();
			methodsSet = new HashSet<>();
			doGetSubMembers(md);
			// The member itself is added after the walk, so it is part of the set only when
			// includeSelf is set.
			if (includeSelf) {
				add(md);
			}
			return methodsSet;
		}

		/**
		 * Return tree with all sub members of <code>md</code>.
		 * <p>
		 * The root of the tree is <code>md</code>.
		 * 
		 * @param md member def
		 * @return sub member tree
		 */
		public Tree<E> getSubMembersTree(E md) {
			init();
			// For the tree result the member is the root and includeSelf is not used.
			methodsTree = new Tree<>(md);
			doGetSubMembers(md);
			return methodsTree;
		}

		abstract void doGetSubMembers(E md);

	}

	//-------------------------------------------------------------------------

	/**
	 * Analysis to get all referenced classes for given class(es).
	 */
	public static class ReferencedClassesAnalysis {

		public enum AccessMode {
			/** Include all elements, also elements which are not directly part of class, but using inheritance */
			ALL,
			/** Include all access elements */
			ACCESS,
			/** Include only elements directly declared in class */
			DECLARED,
		}

		/**
		 * Traverser expanding classes, fields and methods to their referenced classes.
		 */
		class ReferencedClassesTraverser extends GraphTraverser<ModifierDef> {

			@Override
			protected Collection<ModifierDef> expand(ModifierDef md) {
				return expandReferencedClasses(md);
			}

			@Override
			protected boolean doAddNode(ModifierDef srcNode, ModifierDef tgtNode, int level) {
				// In list mode field and method nodes are walked for their references but are not
				// themselves added as classes.
				if (!returnGraph) {
					if (!(tgtNode instanceof ClassDef)) {
						// doGetReferencedClasses returns only ClassDef or ModifierDef
						return true;
					} else if (!followClasses && (level > 0) && (tgtNode instanceof ClassDef)) {
						super.doAddNode(srcNode, tgtNode, level);
						// expanding further is not allowed
						return false;
					}
				}
				return super.doAddNode(srcNode, tgtNode, level);
			}

		}

		/** Analysis mode config */
		EnumSet<ClassReferencesMode> crms = ClassReferencesMode.all();

		/** Analysis mode config */
		AccessMode accessModeFields;

		/** Analysis mode config */
		AccessMode accessModeMethods;

		/** Whether to follow referenced classes further */
		boolean followClasses;

		/** Whether to include sub types of classes */
		boolean followSubtypes;

		/** Whether the start class should be omitted from returned classes, default true */
		boolean omitStart = true;

		/** return graph instead of list? */
		boolean returnGraph;

		public ReferencedClassesAnalysis setAccessModeFields(AccessMode accessModeFields) {
			this.accessModeFields = accessModeFields;
			return this;
		}

		public ReferencedClassesAnalysis setAccessModeMethods(AccessMode accessModeMethods) {
			this.accessModeMethods = accessModeMethods;
			return this;
		}

		/** Whether to follow referenced classes further */
		public ReferencedClassesAnalysis setFollowClasses(boolean followClasses) {
			this.followClasses = followClasses;
			return this;
		}

		/** Follow sub types of classes */
		public ReferencedClassesAnalysis setFollowSubtypes(boolean followSubtypes) {
			this.followSubtypes = followSubtypes;
			return this;
		}

		/** Whether the start class should be omitted from returned classes, default true */
		public ReferencedClassesAnalysis setOmitStart(boolean omitStart) {
			this.omitStart = omitStart;
			return this;
		}

		// -------------------------------------------------------------------------

		@SuppressWarnings({ "unchecked", "rawtypes" })
		Set<ModifierDef> expandReferencedClasses(ModifierDef dd) {
			if (dd instanceof ClassDef) {
				return doGetReferencedClasses((ClassDef)dd);
			}
			if (dd instanceof FieldDef) {
				return (Set<ModifierDef>)(Set)doGetReferencedClasses((FieldDef)dd);
			}
			if (dd instanceof MethodDef) {
				return (Set<ModifierDef>)(Set)doGetReferencedClasses((MethodDef)dd);
			}
			throw new AssertionError();
		}

		// -------------------------------------------------------------------------

		protected Set<ClassDef> doGetReferencedClasses(FieldDef fd) {
			Set<ClassDef> cds = fd.getReferencedClasses(crms);
			return cds;
		}

		protected Set<ClassDef> doGetReferencedClasses(MethodDef md) {
			Set<ClassDef> cds = md.getReferencedClasses(crms);
			return cds;
		}

		protected Set<ModifierDef> doGetReferencedClasses(ClassDef cd) {
			Set<ModifierDef> mds = new HashSet<>();
			mds.addAll(cd.getReferencedClasses(crms));
			mds.addAll(getReferencedSubTypes(cd));

			// Add field and method dependencies
			mds.addAll(getFields(cd));
			mds.addAll(getMethods(cd));

			return mds;
		}

		protected Collection<ClassDef> getReferencedSubTypes(ClassDef cd) {
			// Sub types of java.lang.Object are skipped, since that would pull in every class.
			if (followSubtypes && !"java.lang.Object".equals(cd.getName())) {
				return getSubTypes(cd, true);
			} else {
				return Collections.emptyList();
			}
		}

		// ---------------------------------------------------------------------

		/**
		 * Return referenced classes for a given collection of modifier defs.
		 * 
		 * @param mds elements of a class, can be fields, methods or the class itself flat (as well as nested classes)
		 * @return referenced classes
		 */
		public <T extends ModifierDef> Set<ClassDef> getReferencedClasses(Collection<T> mds) {
			ReferencedClassesTraverser rct = createTraverser();
			rct.addAll(mds);
			Set<ClassDef> cds = rct.getTraversed();
			return cds;
		}

		/**
		 * Return referenced classes for a given modifier def.
		 * 
		 * @param md element of a class, can be field, method or the class itself flat (as well as nested classes)
		 * @return referenced classes
		 */
		public <T extends ModifierDef> Set<ClassDef> getReferencedClasses(T md) {
			ReferencedClassesTraverser rct = createTraverser();
			rct.add(md);
			Set<ClassDef> cds = rct.getTraversed();
			return cds;
		}

		/**
		 * Return referenced relationships for a given collection of modifier defs.
		 * 
		 * @param mds elements of a class, can be fields, methods or the class itself flat (as well as nested classes)
		 * @return relationships
		 */
		public <T extends ModifierDef> Graph<ModifierDef> getReferencedClassesGraph(Collection<T> mds) {
			// The graph flag stays set on this object, so later list calls on the same instance
			// also add non-class nodes.
			returnGraph = true;
			ReferencedClassesTraverser rct = createTraverser();
			rct.setReturnGraph(true);
			rct.addAll(mds);
			return rct.getTraversedGraph();
		}

		/**
		 * Return referenced relationships for a given modifier def.
		 * 
		 * @param md element of a class, can be field, method or the class itself flat (as well as nested classes)
		 * @return relationships
		 */
		public <T extends ModifierDef> Graph<ModifierDef> getReferencedClassesGraph(T md) {
			returnGraph = true;
			ReferencedClassesTraverser rct = createTraverser();
			rct.setReturnGraph(true);
			rct.add(md);
			return rct.getTraversedGraph();
		}

		ReferencedClassesTraverser createTraverser() {
			ReferencedClassesTraverser rct = new ReferencedClassesTraverser();
			rct.setOmitStart(omitStart);
			return rct;
		}

		// ---------------------------------------------------------------------

		IList<FieldDef> getFields(ClassDef cd) {
			if (accessModeFields == null) {
				return GapList.EMPTY();
			}
			switch (accessModeFields) {
			case ALL:
				return analyzerReflection.getAllFields(cd);
			case ACCESS:
				return analyzerReflection.getAccessedFields(cd);
			case DECLARED:
				return analyzerReflection.getDeclaredFields(cd);
			default:
				throw new AssertionError();
			}
		}

		IList<MethodDef> getMethods(ClassDef cd) {
			if (accessModeMethods == null) {
				return GapList.EMPTY();
			}
			switch (accessModeMethods) {
			case ALL:
				return analyzerReflection.getAllMethods(cd);
			case ACCESS:
				return analyzerReflection.getAccessedMethods(cd);
			case DECLARED:
				return analyzerReflection.getDeclaredMethods(cd);
			default:
				throw new AssertionError();
			}
		}

	}

	//-------------------------------------------------------------------------

	/** Field access mode (read / write) */
	public enum FieldAccess {
		READ, WRITE, READ_WRITE;

		public static FieldAccess of(AccessMode am) {
			checkNonNull(am);
			// Any mode other than READ maps to WRITE.
			return am == AccessMode.READ ? READ : WRITE;
		}

		public boolean canRead() {
			return this == READ || this == READ_WRITE;
		}

		public boolean canWrite() {
			return this == WRITE || this == READ_WRITE;
		}

		public FieldAccess merge(FieldAccess fa) {
			checkNonNull(fa);
			// Merging two different modes, or any mode with READ_WRITE, gives READ_WRITE; for
			// example READ merged with WRITE is READ_WRITE.
			if (fa == this) {
				return this;
			} else {
				return READ_WRITE;
			}
		}
	}

	//-------------------------------------------------------------------------

	/**
	 * Get references from one class to other classes (ClassDef).
	 * Stand-alone analysis: No traversal involved (does not build class graph).
	 */
	public static class ClassReferenceAnalysis {

		Predicate<ClassReference> classReferenceFilter;

		Predicate<ReferenceType> referencedTypeFilter;

		Predicate<ClassDef> referencedClassFilter;

		Predicate<ClassReference> filterImpl;

		/**
		 * Get class references.
		 * 
		 * @param cds classes to start search
		 * @return class references
		 */
		public Set<ClassReference> getClassReferences(Collection<ClassDef> cds) {
			// The combined filter is built lazily and cached; each setter clears it so the next
			// call rebuilds it.
			if (filterImpl == null) {
				filterImpl = createFilter();
			}
			Set<ClassReference> crs = new HashSet<>();
			for (ClassDef cd : cds) {
				getClassReferences(crs, cd);
			}
			return crs;
		}

		Set<ClassReference> getClassReferences(Set<ClassReference> crs, ClassDef cd) {
			addClassReferences(crs, getSuperclassReference(cd));
			addClassReferences(crs, getInterfaceReferences(cd));
			addClassReferences(crs, getFieldTypeReferences(cd));
			addClassReferences(crs, getReturnTypeReferences(cd));
			addClassReferences(crs, getParameterTypeReferences(cd));
			addClassReferences(crs, getAnnotationValueReferences(cd));
			addClassReferences(crs, getClassTypeGenericReferences(cd));
			addClassReferences(crs, cd.getDeclaredFields().flatMap(this::getFieldTypeGenericReferences));
			addClassReferences(crs, cd.getDeclaredMethods().flatMap(this::getReturnTypeGenericReferences));
			return crs;
		}

		/**
		 * Set filter to test full reference.
		 * 
		 * @param classReferenceFilter allow or deny predicate
		 * @return this object
		 */
		public ClassReferenceAnalysis setClassReferenceFilter(Predicate<ClassReference> classReferenceFilter) {
			this.classReferenceFilter = classReferenceFilter;
			this.filterImpl = null;
			return this;
		}

		/**
		 * Set filter to test reference type.
		 * 
		 * @param referencedTypeFilter allow or deny predicate
		 * @return this object
		 */
		public ClassReferenceAnalysis setReferencedTypeFilter(Predicate<ReferenceType> referencedTypeFilter) {
			this.referencedTypeFilter = referencedTypeFilter;
			this.filterImpl = null;
			return this;
		}

		/**
		 * Set filter to test referenced class.
		 * 
		 * @param referencedClassFilter allow or deny predicate
		 * @return this object
		 */
		public ClassReferenceAnalysis setReferencedClassFilter(Predicate<ClassDef> referencedClassFilter) {
			this.referencedClassFilter = referencedClassFilter;
			this.filterImpl = null;
			return this;
		}

		//---------------------------------------------------------------------

		Predicate<ClassReference> createFilter() {
			// With no filter set every reference is kept.
			Predicate<ClassReference> filter = Predicates.allow();
			if (this.classReferenceFilter != null) {
				filter = filter.and(classReferenceFilter);
			}
			if (referencedTypeFilter != null) {
				filter = filter.and(cr -> referencedTypeFilter.test(cr.getReferencedType()));
			}
			if (referencedClassFilter != null) {
				filter = filter.and(cr -> referencedClassFilter.test(cr.getReferencedClass()));
			}
			return filter;
		}

		void addClassReferences(Set<ClassReference> crs, List<ClassReference> add) {
			for (ClassReference cr : add) {
				if (filterImpl.test(cr)) {
					crs.add(cr); //NOPMD
				}
			}
		}

		//---------------------------------------------------------------------

		List<ClassReference> getSuperclassReference(ClassDef cd) {
			ClassDef c = cd.getSuperclass();
			return c != null ? Collections.singletonList(new ClassReference(cd, ReferenceType.SUPERCLASS, c)) : GapList.EMPTY();
		}

		IList<ClassReference> getInterfaceReferences(ClassDef cd) {
			IList<ClassDef> cds = cd.getInterfaces();
			return getClassReferences(cd, ReferenceType.INTERFACE, cds);
		}

		IList<ClassReference> getFieldTypeReferences(ClassDef cd) {
			IList<FieldDef> fds = cd.getDeclaredFields();
			return getClassReferences(fds, ReferenceType.FIELD_TYPE, FieldDef::getFieldType);
		}

		IList<ClassReference> getReturnTypeReferences(ClassDef cd) {
			// BUG: retrieve methods from ClassDef means GENRIC is not taken into account
			IList<MethodDef> mds = cd.getDeclaredMethods();
			return getClassReferences(mds, ReferenceType.RETURN_TYPE, MethodDef::getReturnType);
		}

		List<ClassReference> getReturnTypeReferences(MethodDef md) {
			return Collections.singletonList(new ClassReference(md, ReferenceType.RETURN_TYPE, md.getReturnType()));
		}

		IList<ClassReference> getParameterTypeReferences(ClassDef cd) {
			// BUG: retrieve methods from ClassDef means GENRIC is not taken into account
			IList<MethodDef> mds = cd.getDeclaredMethods();
			IList<ParameterDef> pds = mds.flatMap(f -> f.getParameters());
			return getClassReferences(pds, ReferenceType.PARAMETER_TYPE, ParameterDef::getParamType);
		}

		IList<ClassReference> getClassTypeGenericReferences(ClassDef cd) {
			return getClassReferences(cd, ReferenceType.CLASS_TYPE_GENERIC, cd.getGenericType());
		}

		IList<ClassReference> getReturnTypeGenericReferences(MethodDef md) {
			return getClassReferences(md, ReferenceType.RETURN_TYPE_GENERIC, md.getGenericType());
		}

		IList<ClassReference> getFieldTypeGenericReferences(FieldDef fd) {
			return getClassReferences(fd, ReferenceType.FIELD_TYPE_GENERIC, fd.getGenericType());
		}

		/** Get all referenced classes by annotation parameters */
		IList<ClassReference> getAnnotationValueReferences(ClassDef cd) {
			IList<ClassReference> crs = GapList.create();
			AnnotationsDef ans = cd.getAnnotationsDef();
			if (ans == null) {
				return crs;
			}

			IList<AnnotationDef> ad2 = ans.getAnnotationsTyped();
			IList<AnnotationParameterDef> aps = ad2.flatMap(a -> a.getParametersTyped());
			for (AnnotationParameterDef ap : aps) {
				IList<ClassDef> cds = getClassValues(ap);
				crs.addAll(getClassReferences(ap, ReferenceType.ANNOTATION_VALUE, cds));
			}
			return crs;
		}

		/** Get classes given as value of annotation parameters (e.g. @Annotation(value1 = SomeClass.class) */
		IList<ClassDef> getClassValues(AnnotationParameterDef ap) {
			IList<ClassDef> cds = GapList.create();
			Object val = ap.getValue();
			// A single class value and class entries of an array value are collected; other values
			// are ignored.
			if (val instanceof ClassDef) {
				cds.add((ClassDef)val);
			} else if (val instanceof IArray<?>) {
				IArray<?> arr = (IArray<?>)val;
				for (Object obj : arr) {
					if (obj instanceof ClassDef) {
						cds.add((ClassDef)obj);
					}
				}
			}
			return cds;
		}

		// ---------------------------------------------------------------------

		IList<ClassReference> getClassReferences(BaseDef refContainer, ReferenceType rt, IGeneric generic) {
			return generic != null ?
					ICollectionTools.map(generic.getRefClasses(), cn -> new ClassReference(refContainer, rt, refContainer.getApplication().getClassDef(cn)), GapList::new) :
					GapList.EMPTY();
		}

		IList<ClassReference> getClassReferences(BaseDef refContainer, ReferenceType rt, IList<ClassDef> cds) {
			return cds != null ? cds.map(c -> new ClassReference(refContainer, rt, c)) : GapList.EMPTY();
		}

		<T extends BaseDef> IList<ClassReference> getClassReferences(IList<T> refContainers, ReferenceType rt, Function<T, ClassDef> get) {
			return refContainers != null ? refContainers.map(rc -> new ClassReference(rc, rt, get.apply(rc))) : GapList.EMPTY();
		}

	}

	//-------------------------------------------------------------------------

	public static class ClassReference {
		BaseDef refContainer;
		ReferenceType type;
		ClassDef classRef;

		public ClassReference(BaseDef refContainer, ReferenceType type, ClassDef classRef) {
			this.refContainer = refContainer;
			this.type = type;
			this.classRef = classRef;
		}

		public BaseDef getContainer() {
			return refContainer;
		}

		public ReferenceType getReferencedType() {
			return type;
		}

		public ClassDef getReferencedClass() {
			return classRef;
		}

		@Override
		public boolean equals(Object obj) {
			// Two references are equal when container, reference type and referenced class all
			// match, so a set removes duplicates.
			return ObjectHelper.implEquals(this, obj, ClassReference::getContainer, ClassReference::getReferencedType, ClassReference::getReferencedClass);
		}

		@Override
		public int hashCode() {
			return ObjectHelper.implHashCode(this, ClassReference::getContainer, ClassReference::getReferencedType, ClassReference::getReferencedClass);
		}

		@Override
		public String toString() {
			return StringFormatter.format("{} has {} {}", refContainer, type, classRef);
		}
	}

	//-------------------------------------------------------------------------

	/**
	 * Helper to get references types more easily.
	 * 
	 */
	public static class ReferenceTypes {
		public EnumSet<ReferenceType> all() {
			return EnumSet.allOf(ReferenceType.class);
		}

		/** Get reference types of generics */
		public EnumSet<ReferenceType> generics() {
			return EnumSet.of(ReferenceType.CLASS_TYPE_GENERIC, ReferenceType.FIELD_TYPE_GENERIC, ReferenceType.RETURN_TYPE_GENERIC,
					ReferenceType.PARAMETER_TYPE_GENERIC);
		}

		public EnumSet<ReferenceType> withoutGenerics(EnumSet<ReferenceType> rts) {
			// The passed set is changed in place and returned.
			rts.removeAll(generics());
			return rts;
		}
	}

	/** Classes can be referenced differently: reference type */
	public enum ReferenceType {
		/** Class referenced in generic type of class */
		CLASS_TYPE_GENERIC,

		/** Superclass of class */
		SUPERCLASS,

		/** Interface implemented by class */
		INTERFACE,

		/** Type of field */
		FIELD_TYPE,

		/** Class referenced in generic type of field */
		FIELD_TYPE_GENERIC,

		/** Return type of method */
		RETURN_TYPE,

		/** Class referenced in generic type of method */
		RETURN_TYPE_GENERIC,

		/** Type of method parameter */
		PARAMETER_TYPE,

		/** Class referenced in generic type of method parameter */
		PARAMETER_TYPE_GENERIC,

		/** Class given as annotation value */
		ANNOTATION_VALUE,

	}
	
	//-------------------------------------------------------------------------
}
// CHECKSTYLE:ON
