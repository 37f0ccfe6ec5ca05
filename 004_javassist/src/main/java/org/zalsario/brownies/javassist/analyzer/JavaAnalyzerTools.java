package org.zalsario.brownies.javassist.analyzer;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.Key1List;
import org.zalsario.brownies.collections.Key2Set;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.collections.ISplitter;
import org.zalsario.brownies.core.collections.MapTree;
import org.zalsario.brownies.core.collections.Tree;
import org.zalsario.brownies.core.collections.TreeTools;
import org.zalsario.brownies.core.function.Predicates;
import org.zalsario.brownies.core.graph.Graph;
import org.zalsario.brownies.core.graph.GraphTools;
import org.zalsario.brownies.core.graph.GraphTools.DuplicateMode;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.reflect.ClassTools;
import org.zalsario.brownies.javassist.reflect.AnalyzerClasses;
import org.zalsario.brownies.javassist.reflect.AnalyzerReflection;
import org.slf4j.Logger;

/**
 * Collection of analysis tools.
 */
public class JavaAnalyzerTools {

	static final Logger LOG = LogbackTools.getLogger();
	static final AnalyzerReflection analyzerReflection = new AnalyzerReflection();

	/**
	 * Delegates to the list variant using all class definitions of the application.
	 */
	public static MapTree<String, ClassDef> getClassTree(ApplicationDef ad, boolean usePackage) {
		return getClassTree(ad.getClassDefs(), usePackage);
	}

	/**
	 * With usePackage the tree is split by package names, otherwise by parent names, as ClassTools
	 * derives them from the class name.
	 */
	public static MapTree<String, ClassDef> getClassTree(IList<ClassDef> cds, boolean usePackage) {
		ISplitter<ClassDef, String> f;
		if (usePackage) {
			f = cd -> ClassTools.getPackageNames(cd.getName());
		} else {
			f = cd -> ClassTools.getParentNames(cd.getName());
		}
		return TreeTools.createMapTree(cds, f);
	}

	public static Set<ClassDef> getMainClasses(ApplicationDef ad) {
		Set<ClassDef> cds = new HashSet<>();
		for (ClassDef cd : ad.getClassDefs()) {
			if (new AnalyzerClasses(cd).getMainMethod() != null) {
				cds.add(cd);
			}
		}
		return cds;
	}

	// -- Type methods -----------------------------------------------------------------------------

	public static Graph<ClassDef> getClassHierarchy(ApplicationDef ad, ClassDef clazz) {
		return ad.getClassHierarchy().getAncestorDescendantGraph(clazz);
	}

	public static Graph<ClassDef> getSuperTypeHierarchy(ApplicationDef ad, ClassDef clazz) {
		return ad.getClassHierarchy().getDescendantGraph(clazz);
	}

	public static Graph<ClassDef> getSubTypeHierarchy(ApplicationDef ad, ClassDef clazz) {
		return ad.getClassHierarchy().getAncestorGraph(clazz);
	}

	public static IList<ClassDef> getSuperTypes(ApplicationDef ad, ClassDef clazz, boolean includeSelf) {
		// The node list includes clazz itself; it is removed only when includeSelf is false.
		IList<ClassDef> cds = (IList<ClassDef>) getSuperTypeHierarchy(ad, clazz).getNodes();
		if (!includeSelf) {
			cds.remove(clazz);
		}
		return cds;
	}

	public static Tree<ClassDef> getSuperTypes(ApplicationDef ad, ClassDef clazz) {
		Graph<ClassDef> graph = getSuperTypeHierarchy(ad, clazz);
		Tree<ClassDef> tree = GraphTools.createDescendantTree(graph, clazz, DuplicateMode.TREE);
		return tree;
	}

	/**
	 * Get the super classes of a class as a tree, from the highest class down to the given class.
	 * 
	 * @param cd class to analyze
	 * @return tree of super classes
	 */
	public static Tree<ClassDef> getSuperClasses(ClassDef cd) {
		IList<ClassDef> ls = analyzerReflection.getAllClasses(cd).getClassObjects();
		// Reversed so the topmost class comes first and the given class ends up as the deepest
		// node, as stated above.
		ls.reverse();
		return TreeTools.createTree(ls);
	}

	public static Tree<ClassDef> getSuperClasses(IList<ClassDef> cds) {
		Tree<ClassDef> tree = new Tree<>();
		for (ClassDef cd : cds) {
			Tree<ClassDef> t = getSuperClasses(cd);
			// Each class contributes its own chain; merging them lets shared super classes appear
			// once in the result.
			TreeTools.merge(tree, t, true);
		}
		return tree;
	}

	public static IList<ClassDef> getSubTypes(ApplicationDef ad, ClassDef clazz, boolean includeSelf) {
		IList<ClassDef> cds = (IList<ClassDef>) getSubTypeHierarchy(ad, clazz).getNodes();
		if (!includeSelf) {
			cds.remove(clazz);
		}
		return cds;
	}

	public static Tree<ClassDef> getSubTypes(ApplicationDef ad, ClassDef clazz) {
		Graph<ClassDef> graph = getSubTypeHierarchy(ad, clazz);
		Tree<ClassDef> tree = GraphTools.createAncestorTree(graph, clazz, DuplicateMode.TREE);
		return tree;
	}

	// -- Method methods ---------------------------------------------------------------------------

	public enum AncestorMode {
		ACCESSED,
		OVERRIDDEN,
		USING,
		REDEFINED
	}

	/**
	 * Get the methods in ancestor classes which are associated with a method according to the given mode.
	 * 
	 * @param md method to analyze
	 * @param mode ancestor mode
	 * @param includeSelf if true, the method itself is included
	 * @return associated methods
	 */
	@SuppressWarnings("unused")
	public static Set<MethodDef> getAncestorMethods(MethodDef md, AncestorMode mode, boolean includeSelf) {
		Set<MethodDef> ms = new HashSet<>();
		MethodDef origMd = md;
		ApplicationDef ad = md.getApplication();
		ClassDef cd = md.getDeclaringClass();

		Graph<ClassDef> g = getClassHierarchy(ad, cd);
		// Each path starts at the declaring class and runs through its sub types (ancestors in
		// this graph).
		IList<IList<ClassDef>> paths = g.getAncestorPaths(cd);
		for (IList<ClassDef> path : paths) {
			md = origMd;
			assert path.get(0).equals(cd);
			// Skip the declaring class itself, which is the first element of each path
			for (int i = 1; i < path.size(); i++) {
				ClassDef p = path.get(i);
				// The method that class p reaches when it accesses md, or null if there is none.
				MethodDef m = analyzerReflection.getAccessedMethod(md, p);
				if (mode == AncestorMode.REDEFINED) {
					if (m == null) {
						MethodDef m2 = p.getMethodByTypedName(md.getTypedName());
						if (m2 != null) {
							ms.add(m2);
							// md is reassigned, so the next class on the path is looked up by this
							// redefinition rather than the original method.
							md = m2;
						}
					}
				} else if (mode == AncestorMode.OVERRIDDEN) {
					// The path is followed as long as there is an access to the method in p
					// and every accessed method which differs from md is collected
					if (m == null) {
						// OVERRIDDEN stops a path at the first class without any access and keeps
						// every accessed method that differs from md.
						break;
					}
					if (!ObjectTools.equals(m, md)) {
						ms.add(m);
					}
				} else if (mode == AncestorMode.ACCESSED) {
					if (m == null || !ObjectTools.equals(m, md)) {
						// As soon as the same method is not accessed, this chain is invalidated
						break;
					}
					assert m.equals(md);

					MethodDef m2 = p.getMethodByTypedName(md.getTypedName());
					if (m2 != null) {
						assert !m2.equals(m) && !m2.isBytecodeDefined(); // P doesn't access its own method
						ms.add(m2); // So we can even add p.md if it exists
					}

				} else if (mode == AncestorMode.USING) {
					// Unlike ACCESSED, USING keeps following the path even if p reaches a method
					// other than md.
					if (m == null) {
						// As soon as no method is accessed, this chain is invalidated
						break;
					}

					MethodDef m2 = p.getMethodByTypedName(md.getTypedName());
					if (m2 != null) {
						ms.add(m2);
					}
				} else {
					// Reached only if a new AncestorMode is added without handling it here.
					throw new AssertionError();
				}
			}
		}
		if (includeSelf) {
			ms.add(origMd);
		}
		return ms;
	}

	// -- Field methods ----------------------------------------------------------------------------

	@SuppressWarnings("unused")
	public static Set<FieldDef> getAncestorFields(FieldDef fd, AncestorMode mode, boolean includeSelf) {
		Set<FieldDef> fs = new HashSet<>();
		ApplicationDef ad = fd.getApplication();
		ClassDef cd = fd.getDeclaringClass();

		Graph<ClassDef> g = getClassHierarchy(ad, cd);
		IList<IList<ClassDef>> paths = g.getAncestorPaths(cd);
		for (IList<ClassDef> path : paths) {
			assert path.get(0).equals(cd);
			// Skip the declaring class itself, which is the first element of each path
			for (int i = 1; i < path.size(); i++) {
				ClassDef p = path.get(i);
				FieldDef f = analyzerReflection.getAccessedField(fd, p);
				// Fields share handling: OVERRIDDEN with REDEFINED, ACCESSED with USING.
				if (mode == AncestorMode.OVERRIDDEN || mode == AncestorMode.REDEFINED) {
					if (f == null) {
						break;
					}
					if (!ObjectTools.equals(f, fd)) {
						fs.add(f);
					}
				} else if (mode == AncestorMode.ACCESSED || mode == AncestorMode.USING) {
					if (f == null || !ObjectTools.equals(f, fd)) {
						// As soon as the same field is not accessed, this chain is invalidated
						break;
					}
					assert f.equals(fd);

					FieldDef f2 = p.getField(fd.getName());
					if (f2 != null) {
						assert !f2.equals(f) && !f2.isBytecodeDefined(); // P doesn't access its own field
						fs.add(f2); // So we can even add p.fd if it exists
					}

				} else {
					throw new AssertionError();
				}
			}
		}
		if (includeSelf) {
			fs.add(fd);
		}
		return fs;
	}

	// -- Lists ------------------------------------------------------------------------------------

	static Key1List<ClassDef, String> createClassListTyped() {
		// The qualified name is the primary key, so each class can appear only once in such a
		// list.
		return new Key1List.Builder<ClassDef, String>().withPrimaryKey1Map(ApplicationMember::getQualifiedName).build();
	}

	static Key1List<MethodDef, String> createMethodListTyped() {
		return new Key1List.Builder<MethodDef, String>().withPrimaryKey1Map(MemberDef::getQualifiedName).build();
	}

	static Key1List<FieldDef, String> createFieldListTyped() {
		return new Key1List.Builder<FieldDef, String>().withPrimaryKey1Map(MemberDef::getQualifiedName).build();
	}

	/**
	 * Get classes of application matching filter.
	 * 
	 * @param ad application definition
	 * @param filter class filter
	 * @return classes keyed by qualified name
	 */
	public static Key1List<ClassDef, String> getClasses(ApplicationDef ad, Predicate<ClassDef> filter) {
		Key1List<ClassDef, String> classes = createClassListTyped();
		// A null filter accepts every class.
		ad.classes.forEach((c) -> {
			if (filter == null || filter.test(c)) {
				classes.add(c);
			}
		});
		return classes;
	}

	/**
	 * Get methods of classes matching filter.
	 * 
	 * @param classes classes
	 * @param filter method filter
	 * @return methods keyed by qualified name
	 */
	public static Key1List<MethodDef, String> getMethods(IList<ClassDef> classes, Predicate<MethodDef> filter) {
		Key1List<MethodDef, String> methods = createMethodListTyped();
		classes.forEach((c) -> {
			IList<MethodDef> mds = c.getMethodDefs();
			// A null filter keeps all methods of each class.
			if (filter != null) {
				mds = mds.filteredList(filter);
			}
			methods.addAll(mds);
		});
		return methods;
	}

	/**
	 * Get fields of classes matching filter.
	 * 
	 * @param classes classes
	 * @param filter field filter
	 * @return fields keyed by qualified name
	 */
	public static Key1List<FieldDef, String> getFields(IList<ClassDef> classes, Predicate<FieldDef> filter) {
		Key1List<FieldDef, String> fields = createFieldListTyped();
		classes.forEach((c) -> {
			IList<FieldDef> fds = c.getFieldDefs();
			if (filter != null) {
				fds = fds.filteredList(filter);
			}
			fields.addAll(fds);
		});
		return fields;
	}

	/**
	 * Get fields per field type.
	 * 
	 * @param app application to process
	 * @return fields keyed by field type
	 */
	public static Key1List<FieldDef, ClassDef> getFieldsByType(ApplicationDef app) {
		// Plain key, not primary, so many fields can share the same type key.
		return new Key1List.Builder<FieldDef, ClassDef>()
				.withKey1Map(FieldDef::getFieldType)
				.withContent(app.getFields())
				.build();
	}

	// -- Method call analysis ---------------------------------------------------------------------

	/**
	 * This class is used to get the methods calling a given starting method.
	 */
	public static class MethodCalledByAnalysis {

		GraphTools.DuplicateMode duplicateMode = DuplicateMode.TREE_OR_NODE;
		/**
		 * With maxDepth 1, direct clients are added as nodes but not expanded further.
		 */
		int maxDepth = Integer.MAX_VALUE; // depth 1 leads to direct clients
		/**
		 * The default predicate never stops, so only maxDepth limits the search.
		 */
		Predicate<MethodDef> stopPredicate = Predicates.<MethodDef>deny();

		public MethodCalledByAnalysis setMaxDepth(int maxDepth) {
			this.maxDepth = maxDepth;
			return this;
		}

		public MethodCalledByAnalysis setStopPredicate(Predicate<MethodDef> stopPredicate) {
			this.stopPredicate = stopPredicate;
			return this;
		}

		public MethodCalledByAnalysis setDuplicateMode(DuplicateMode duplicateMode) {
			this.duplicateMode = CheckTools.checkNonNull(duplicateMode, "duplicateMode");
			return this;
		}

		public Tree<MethodDef> getCalledByTree(MethodDef md) {
			Graph<MethodDef> graph = getCalledByGraph(md);
			Tree<MethodDef> tree = GraphTools.createDescendantTree(graph, md, duplicateMode);
			return tree;
		}

		public Graph<MethodDef> getCalledByGraph(MethodDef md) {
			Graph<MethodDef> graph = new Graph<>();
			doGetCalledMethod(md, graph, 0);
			// Without callers no edge is added; the start method is inserted so the graph always
			// contains the tree root.
			if (graph.isEmpty()) {
				graph.addNode(md);
			}
			return graph;
		}

		void doGetCalledMethod(MethodDef md, Graph<MethodDef> graph, int depth) {
			LOG.debug("doGetCalledMethod {}: {}", depth, md);

			// depth > 0 means the start method is always expanded, even if maxDepth is 0 or the
			// stop predicate matches it. Stopped methods are still in the graph as leaves.
			if (depth > 0 && (depth >= maxDepth || stopPredicate.test(md))) {
				return;
			}

			// Consider the methods overridden by md and the ancestor methods accessed through md
			IList<MethodDef> parentMethods = analyzerReflection.getAllOverriddenMethods(md);
			// Calls through sub types that reach md, and calls to methods md overrides, also count
			// as calls of md.
			Set<MethodDef> implementing = getAncestorMethods(md, AncestorMode.ACCESSED, true);

			// For analysis, we don't use AncestorMode.USING yet
			implementing.addAll(parentMethods);

			for (MethodDef m : implementing) {
				// Collect clients
				Key2Set<AccessMethod, MethodDef, MethodDef> ams = m.getClientAccess();
				for (AccessMethod am : ams) {
					// addEdge returns true only for a new edge, which stops recursion on call
					// cycles and repeated clients.
					if (graph.addEdge(md, am.getAccessingMethod())) {
						doGetCalledMethod(am.getAccessingMethod(), graph, depth + 1);
					}
				}
			}
		}

		public Tree<MemberDef> getCalledByTree(FieldDef fd, AccessField.AccessMode mode) {
			Graph<MemberDef> graph = getCalledByGraph(fd, mode);
			Tree<MemberDef> tree = GraphTools.createDescendantTree(graph, fd, duplicateMode);
			return tree;
		}

		public Graph<MemberDef> getCalledByGraph(FieldDef fd, AccessField.AccessMode mode) {
			Graph<MemberDef> graph = new Graph<>();
			doGetCalledField(fd, mode, graph, 0);
			if (graph.isEmpty()) {
				graph.addNode(fd);
			}
			return graph;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		void doGetCalledField(FieldDef md, AccessField.AccessMode mode, Graph<MemberDef> graph, int depth) {
			LOG.debug("doGetCalledField {}: {}", depth, md);

			// So far, no stop predicate used

			Set<FieldDef> implementing = getAncestorFields(md, AncestorMode.ACCESSED, true);

			for (FieldDef f : implementing) {
				// Collect clients
				Key2Set<AccessField, MethodDef, FieldDef> afs = f.getClientAccess();
				for (AccessField af : afs) {
					if (include(af, mode)) {
						// Graph itself is a dependency tree:
						// The edge tells you who is a dependent of "md"
						if (graph.addEdge(md, af.getAccessingMethod())) {
							// The raw cast lets method recursion add to the member graph; it only
							// ever adds MethodDef nodes.
							doGetCalledMethod(af.getAccessingMethod(), (Graph<MethodDef>) (Graph) graph, depth + 1);
						}
					}
				}
			}
		}

		boolean include(AccessField af, AccessField.AccessMode mode) {
			// A null mode matches every access mode.
			return (mode == null || mode == af.getAccessMode());
		}
	}

	/**
	 * Builds the graph of methods accessed by a start method, following calls transitively.
	 */
	public static class MethodCallAnalysis {

		GraphTools.DuplicateMode duplicateMode = DuplicateMode.TREE_OR_NODE;

		public MethodCallAnalysis setDuplicateMode(DuplicateMode duplicateMode) {
			this.duplicateMode = CheckTools.checkNonNull(duplicateMode, "duplicateMode");
			return this;
		}

		public Tree<MethodDef> getCallingTree(MethodDef md) {
			Graph<MethodDef> graph = getCallingGraph(md);
			Tree<MethodDef> tree = GraphTools.createDescendantTree(graph, md, duplicateMode);
			return tree;
		}

		public Graph<MethodDef> getCallingGraph(MethodDef md) {
			Graph<MethodDef> graph = new Graph<>();
			// Like the called-by variant, md is inserted when it accesses no method.
			doGetCallingGraph(md, graph);
			if (graph.isEmpty()) {
				graph.addNode(md);
			}
			return graph;
		}

		void doGetCallingGraph(MethodDef md, Graph<MethodDef> graph) {
			Key2Set<AccessMethod, MethodDef, MethodDef> ams = md.getAccessMethods();
			for (AccessMethod am : ams) {
				// Recurses only on new edges, so recursive and cyclic calls terminate.
				if (graph.addEdge(am.getAccessingMethod(), am.getAccessedMethod())) {
					doGetCallingGraph(am.getAccessedMethod(), graph);
				}
			}
		}
	}
}
