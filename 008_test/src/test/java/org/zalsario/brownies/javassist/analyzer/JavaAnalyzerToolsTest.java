/*
 * Exercises the static helpers of JavaAnalyzerTools and the analysis classes on the sample
 * classes: type hierarchies as graphs, lists and trees, inheritance checks, member and class
 * graphs, sub-method searches, called-by paths and calling trees, unused-member and inlining
 * checks, class references by kind, generic type arguments and call types. hierarchyAnalyzer
 * builds one analyzer over a temporary folder with the hierarchy samples; the other tests use an
 * analyzer on the running class path. Results are compared as text, with edges and shorten cutting
 * package prefixes.
 */
package org.zalsario.brownies.javassist.analyzer;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;
import static org.zalsario.brownies.javassist.analyzer.tools.JavaAnalyzerTools.*;

import java.util.EnumSet;
import java.util.List;
import java.util.stream.Stream;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.core.graph.Graph;
import org.zalsario.brownies.javassist.analyzer.tools.JavaAnalyzerTools;
import org.zalsario.brownies.javassist.analyzer.tools.JavaAnalyzerTools.SubMembersAnalysis.AncestorMode;
import org.zalsario.brownies.test.java.MyClassEjbSingleton;
import org.zalsario.brownies.test.java.MyClassGenerics;
import org.zalsario.brownies.test.java.MyClassHierarchy;
import org.zalsario.brownies.test.java.MyClassInit;
import org.zalsario.brownies.test.java.MyClassInterfaces;
import org.zalsario.brownies.test.java.MyClassMtSafe;
import org.zalsario.brownies.test.java.MyClassMtSafeSimplySynchronized;
import org.zalsario.brownies.test.java.MyClassReferences;

/** Jobs J4 (graphs and hierarchies), J5 (call analysis) and J6 (class references and generics). */
public class JavaAnalyzerToolsTest extends AnalyzerTestBase {

	/**
	 * Prefix of the binary names of the classes nested in MyClassHierarchy; '$' separates the
	 * nested name.
	 */
	static final String H = PKG + "MyClassHierarchy$";

	/** Returns the edges of the graph as sorted "start>end" pairs of simple names. */
	static String edges(Graph<? extends BaseDef> g) {
		// Each edge becomes start>end, for example the edge from C4 to its superclass C3 reads
		// C4>C3.
		return names(g.getEdges(), e -> e.getStart().getQualifiedSimpleName() + ">" + e.getEnd().getQualifiedSimpleName());
	}

	/** Returns the text with the package of the samples removed. */
	static String shorten(Object obj) {
		// H is removed before PKG because it starts with PKG; in the other order MyClassHierarchy$
		// would be left, while here PKG + "MyClassHierarchy$C4" becomes C4.
		return obj.toString().replace(H, "").replace(PKG, "");
	}

	/** Analyzer on a class folder holding the hierarchy and interface samples and MyClassInit. */
	static JavaAnalyzer hierarchyAnalyzer() throws Exception {
		// Collects the nested classes of both samples and MyClassInit into one array, used both to
		// fill the class folder and to analyze.
		Class<?>[] cs = Stream.of(MyClassHierarchy.class.getDeclaredClasses(), MyClassInterfaces.class.getDeclaredClasses(),
				new Class<?>[] { MyClassInit.class }).flatMap(Stream::of).toArray(Class<?>[]::new);
		JavaAnalyzer ja = analyzer(classDir(cs));
		// Each class is analyzed by name through applicationLoader, so it is read from the
		// temporary folder.
		for (Class<?> c : cs) {
			ja.applicationLoader.analyzeClass(c.getName());
		}
		return ja;
	}

	@Test
	public void testHierarchy() throws Exception {
		JavaAnalyzer ja = hierarchyAnalyzer();
		ApplicationDef app = ja.app;
		ClassDef c4 = app.getClassDef(H + "C4");
		ClassDef i1 = app.getClassDef(H + "I1");

		// Super and sub types as graphs, lists and trees
		assertEquals(edges(getSuperTypeHierarchy(c4)), "C1>I1, C1>Object, C2>C1, C2>I2, C2>I2a, C3>C2, C3>I1, C4>C3, I2>I1");
		// The edge data tells a superclass edge from an interface edge.
		assertEquals(getSuperTypeHierarchy(c4).getEdge(c4, app.getClassDef(H + "C3")).getData(), EDGE_SUPERCLASS);
		assertEquals(names(getSuperTypes(c4, false), ClassDef::getSimpleName), "C1, C2, C3, I1, I2, I2a, Object");
		// Sub types are collected transitively and include the interface I2, not only classes.
		assertEquals(names(getSubTypes(i1, false), ClassDef::getSimpleName), "C1, C2, C2b, C3, C3c, C4, C4d, C5, I2");
		// Both classes end up in one tree rooted at Object, each level indented two more spaces,
		// with C2b beside C2 under C1.
		assertEquals(shorten(getSuperClasses(GapList.create(c4, app.getClassDef(H + "C2b")))),
				"java.lang.Object\n  C1\n    C2\n      C3\n        C4\n    C2b\n");
		assertEquals(shorten(getSubTypes(app.getClassDef(H + "I2"))), "I2\n  C2\n    C3\n      C4\n        C5\n      C4d\n    C3c\n");
		assertEquals(edges(getClassHierarchy(app.getClassDef(H + "C2b"))), "C1>I1, C1>Object, C2b>C1");
		assertTrue(getClassHierarchy(app.getOrCreateClassDef("a.Unknown")).isEmpty());

		// Inheritance by class, name and predicate
		assertTrue(isClassInheriting(c4, i1, false));
		// The expected results show that with the last argument true only direct super types
		// count: C3 passes the name predicate, while I2, implemented by C2, and I1, implemented by
		// C3, do not.
		assertFalse(isClassInheriting(c4, app.getClassDef(H + "I2"), true));
		assertTrue(isClassInheriting(c4, H + "I2a", false));
		assertFalse(isClassInheriting(c4, "int", false));
		assertTrue(isClassInheritingOrSelf(c4, H + "C4"));
		assertTrue(isClassInheritingNamePredicate(c4, n -> n.endsWith("$C3"), true));
		assertFalse(isClassInheritingClassPredicate(c4, c -> c == i1, true));

		// Interfaces reached on several paths
		ClassDef ic3 = app.getClassDef(PKG + "MyClassInterfaces$C3");
		// Interfaces reached on several paths are listed once each.
		assertEquals(names(getSuperTypes(ic3, false), ClassDef::getSimpleName), "A1, B1, C1, C2, I1, I2, I3, J1, J3, K1, K2a, K2b, K3, Object");

		// Classes of the application
		assertEquals(names(getMainClasses(app), ClassDef::getSimpleName), "MyClassInit");
		// Classes loaded on the way are not searched
		assertEquals(names(getMainClasses(new JavaAnalyzer().analyzeClass(MyClassInit.class).getApplication()), ClassDef::getSimpleName), "MyClassInit");
		// C4, nested in MyClassHierarchy, and MyClassInit share the samples' package, whose name
		// is PKG without its final dot; together with a JDK class no common package is left and
		// null is returned.
		assertSame(getCommonBasePackage(List.of(c4, app.getClassDef(PKG + "MyClassInit"))), app.getPackageDef(PKG.substring(0, PKG.length() - 1)));
		assertNull(getCommonBasePackage(List.of(c4, app.getClassDef("java.lang.Object"))));
		// Classes hang under their outer class in the order given, C4 before C1; each row prints
		// as key: value, with null for the nodes that only group.
		assertEquals(shorten(getClassTree(List.of(c4, ic3, app.getClassDef(H + "C1")), false)),
				"null: null\n  MyClassHierarchy: null\n    null: C4\n    null: C1\n  MyClassInterfaces: null\n    null: MyClassInterfaces$C3\n");
		// Object is not on the class path
		assertFalse(isFullyDefined(c4));
		assertFalse(isFullyDefined(app.getOrCreateClassDef("a.Unknown")));
	}

	@Test
	public void testMemberGraphs() throws Exception {
		JavaAnalyzer ja = hierarchyAnalyzer();
		Graph<MethodDef> mg = getMethodGraph(ja.app);
		assertTrue(mg.getEdge(ja.app.getMethodByTypedName(H + "C5.<init>()"), ja.app.getMethodByTypedName(H + "C4.<init>()")) != null);
		// The descendant graph from main holds fields as well as methods: main reaches only the
		// constructor, which reaches the fields instance2 to instance4, System.out, println and
		// two constructors.
		assertEquals(edges(getMemberGraph(ja.app).getDescendantGraph(ja.app.getMethodByTypedName(PKG + "MyClassInit.main(java.lang.String[])"))),
				"MyClassInit.<init>()>IllegalArgumentException.<init>(), MyClassInit.<init>()>MyClassInit.instance2, "
						+ "MyClassInit.<init>()>MyClassInit.instance3, MyClassInit.<init>()>MyClassInit.instance4, MyClassInit.<init>()>Object.<init>(), "
						+ "MyClassInit.<init>()>PrintStream.println(String), MyClassInit.<init>()>System.out, MyClassInit.main(String[])>MyClassInit.<init>()");
		assertTrue(getClassGraphAccessed(ja.app).getEdge(ja.app.getClassDef(PKG + "MyClassInit"), ja.app.getClassDef("java.io.PrintStream")) != null);
	}

	/** Sub methods found by the modes of SubMethodsAnalysis. */
	@Test
	public void testSubMethods() throws Exception {
		ApplicationDef app = hierarchyAnalyzer().app;
		MethodDef m1f = app.getMethodByTypedName(H + "C1.m1f()");
		// OVERRIDDEN follows the overriding methods down the hierarchy; with
		// setStopInHierarchy(true) the search stops at the first override, C2.m1f().
		assertEquals(names(new SubMethodsAnalysis().setAncestorMode(AncestorMode.OVERRIDDEN).getSubMethodsSet(m1f), MethodDef::getQualifiedSimpleName),
				"C2.m1f(), C3.m1f(), C4.m1f()");
		assertEquals(names(new SubMethodsAnalysis().setAncestorMode(AncestorMode.OVERRIDDEN).setStopInHierarchy(true).getSubMethodsSet(m1f),
				MethodDef::getQualifiedSimpleName), "C2.m1f()");
		// Interface methods are followed into the implementing classes
		MethodDef i1a = app.getMethodByTypedName(H + "I1.i1a()");
		// ACCESSED starts at the interface method and reaches its implementations and the sub
		// interface's redeclaration.
		assertEquals(names(new SubMethodsAnalysis().setAncestorMode(AncestorMode.ACCESSED).getSubMethodsSet(i1a), MethodDef::getQualifiedSimpleName),
				"C2.i1a(), C4.i1a(), I2.i1a()");
		// The result holds C2.m1b itself together with C1.m1b above and C3.m1b below it.
		assertEquals(names(getUsedMethods(app.getMethodByTypedName(H + "C2.m1b()")), MethodDef::getQualifiedSimpleName),
				"C1.m1b(), C2.m1b(), C3.m1b()");
		// With true the start method C1.m1e is part of the result beside its overrides.
		assertEquals(names(getSubMethods(app.getMethodByTypedName(H + "C1.m1e()"), true), MethodDef::getQualifiedSimpleName),
				"C1.m1e(), C2.m1e(), C4.m1e()");
		// Without an ancestor mode getSubMethodsSet throws.
		expectThrows(IllegalArgumentException.class, () -> new SubMethodsAnalysis().getSubMethodsSet(m1f));
	}

	@Test
	public void testCalls() {
		JavaAnalyzer ja = new JavaAnalyzer();
		ClassDef ss = ja.analyzeClass(MyClassMtSafeSimplySynchronized.class);
		ClassDef ms = ja.analyzeClass(MyClassMtSafe.class);
		ClassDef rf = ja.analyzeClass(MyClassReferences.class);
		ja.analyzeClass(MyClassEjbSingleton.class);
		// Classes of the JDK are not loaded further
		ja.config.loadOnDemand = false;

		// Called by: methods and fields
		MethodDef doAdd = ss.getMethodByName("doAdd");
		assertEquals(names(getMethodsAccessing(doAdd), MethodDef::getName), "add, subtract");
		FieldDef val = ss.getField("val");
		// Each path starts at a method writing val directly and grows through its callers, joined
		// by '>': doAdd>add means add calls doAdd.
		assertEquals(names(new MethodCalledByAnalysis().getCalledByPaths(val, AccessField.AccessMode.WRITE, false),
				p -> String.join(">", p.map(MemberDef::getName))), "doAdd, doAdd>add, doAdd>subtract, doIncrement, doIncrement>increment, set");
		assertEquals(names(getMethodsAccessing(val, AccessField.AccessMode.READ), MethodDef::getName), "doAdd, doIncrement, get");

		// Calls: the methods called directly and indirectly
		MethodDef init2c = ms.getMethodByName("initSynchronizedList2c");
		// Each level of the calling tree is indented by two more spaces.
		assertEquals(shorten(new MethodCallAnalysis().getCallingTree(init2c)),
				"MyClassMtSafe.initSynchronizedList2c()\n  MyClassMtSafe.createSynchronizedList()\n    java.util.ArrayList.<init>()\n"
						+ "    java.util.Collections.synchronizedList(java.util.List)\n");
		// A method met again is a leaf
		assertEquals(new MethodCallAnalysis().getCallingTree(ja.analyzeClass(Calls.class).getMethodByName("a")).toString()
				.replace(Calls.class.getName() + ".", ""), "a()\n  b()\n    c()\n      java.lang.Object.hashCode()\n  c()\n");

		// Unused members
		assertFalse(isFieldUsed(rf.getField("unused")));
		assertTrue(isFieldUsed(val));
		assertFalse(isMethodUsed(rf.getMethodByName("method")));
		assertTrue(isMethodUsed(doAdd));
		// add calls doAdd but nothing calls add, so doAdd counts as used and add does not.
		assertFalse(isMethodUsed(ss.getMethodByName("add")));

		// Object creation, without super constructor calls
		assertEquals(names(getObjectCreation(ja.app.getClassDef("java.util.concurrent.atomic.AtomicInteger")), MethodDef::getQualifiedSimpleName),
				"MyClassEjbSingleton.<init>(), MyClassEjbSingleton.createConcurrentAtomic(), MyClassMtSafe.<init>()");
		// Since super constructor calls are not counted, Object.<init>() gives an empty list.
		assertEquals(names(getObjectCreation(ja.app.getClassDef("java.lang.Object").getMethodByTypedName("<init>()")), MethodDef::getQualifiedSimpleName), "");
		// doAdd is a plain method, not a constructor or class, and is rejected.
		expectThrows(IllegalArgumentException.class, () -> getObjectCreation(doAdd));
	}

	/** Two paths lead to c. */
	static class Calls {
		/**
		 * Traced by getCallingTree: a expands b, b expands c, c shows hashCode; the second child c
		 * of a was met already and stays a leaf.
		 */
		void a() {
			b();
			c();
		}

		void b() {
			c();
		}

		int c() {
			return hashCode();
		}
	}

	/** Limits of the called-by analysis and the inlining checks. */
	@Test
	public void testCallRules() {
		JavaAnalyzer ja = new JavaAnalyzer();
		ClassDef ss = ja.analyzeClass(MyClassMtSafeSimplySynchronized.class);
		ClassDef ms = ja.analyzeClass(MyClassMtSafe.class);
		FieldDef val = ss.getField("val");
		// Direct accesses only, and paths stopped at a method
		assertEquals(names(new MethodCalledByAnalysis().setMaxLevel(1).getCalledByList(val, null, false), MemberDef::getName), "doAdd, doIncrement, get, set");
		// The stop method add is left out of the list unless setAddStopMethod(true) adds it, as
		// the next check shows.
		assertEquals(names(new MethodCalledByAnalysis().setStopPredicate(m -> m.getName().equals("add")).getCalledByList(val, null, false),
				MemberDef::getName), "doAdd, doIncrement, get, increment, set, subtract");
		assertEquals(names(new MethodCalledByAnalysis().setStopPredicate(m -> m.getName().equals("add")).setAddStopMethod(true)
				.getCalledByList(val, null, false), MemberDef::getName), "add, doAdd, doIncrement, get, increment, set, subtract");
		// doAdd both reads and writes val, so its edge carries READ_WRITE.
		assertEquals(new MethodCalledByAnalysis().getCalledByGraph(val, null).getEdge(val, ss.getMethodByName("doAdd")).getData(), FieldAccess.READ_WRITE);

		// A field written before it is read in each method can be inlined
		assertTrue(new AnalyzeInlineField(ms.getField("y")).canBeInlined());
		assertFalse(new AnalyzeInlineField(val).canBeInlined());
		assertTrue(new AnalyzeInlineField(val).getInlineInfo().contains("cannot be inlined"));
		assertFalse(isPossibleClassInlined(ss));
		// Consts holds only static final constants.
		assertTrue(isPossibleClassInlined(ja.analyzeClass(Consts.class)));
	}

	/** Constants only: the compiler may inline the class. */
	static class Consts {
		static final int A = 1;
		static final String B = "b";
	}

	@Test
	public void testReferences() {
		JavaAnalyzer ja = new JavaAnalyzer();
		ClassDef rf = ja.analyzeClass(MyClassReferences.class);
		// Referenced classes of the class, with its fields and methods
		assertEquals(names(new ReferencedClassesAnalysis().getReferencedClasses(rf), ClassDef::getName),
				"java.io.Serializable, java.lang.Boolean, java.lang.Object, java.util.Collection");
		// With DECLARED for fields and methods the types of their declarations are added,
		// including the primitives int and void and the exception type Exception.
		assertEquals(names(new ReferencedClassesAnalysis().setAccessModeFields(ReferencedClassesAnalysis.AccessMode.DECLARED)
				.setAccessModeMethods(ReferencedClassesAnalysis.AccessMode.DECLARED).getReferencedClasses(rf), ClassDef::getSimpleName),
				"BigDecimal, BigInteger, Boolean, Byte, Collection, Double, Exception, Integer, List, Long, Object, Serializable, Short, int, void");
		// Following classes reaches Iterable through Collection, which extends it.
		assertTrue(new ReferencedClassesAnalysis().setFollowClasses(true).getReferencedClasses(rf).contains(ja.app.getClassDef("java.lang.Iterable")));
		// The graph follows the referenced classes
		Graph<ModifierDef> rg = new ReferencedClassesAnalysis().setOmitStart(false).getReferencedClassesGraph(rf);
		// Keeping the start node lets its direct children be listed, the same four classes as the
		// default analysis; Iterable is a deeper node.
		assertEquals(names(rg.getChildNodes(rf, false), BaseDef::getSimpleName), "Boolean, Collection, Object, Serializable");
		assertTrue(rg.hasNode(ja.app.getClassDef("java.lang.Iterable")));

		// References by kind
		ClassReferenceAnalysis cra = new ClassReferenceAnalysis().setReferencedTypeFilter(new ReferenceTypes().withoutGenerics(new ReferenceTypes().all())::contains);
		// The filter drops the generic kinds, so Long, the type argument of list, is missing, and
		// Boolean appears only below as CLASS_TYPE_GENERIC.
		assertEquals(names(cra.getClassReferences(List.of(rf)), cr -> cr.getReferencedType() + " " + cr.getReferencedClass().getSimpleName()),
				"FIELD_TYPE Byte, FIELD_TYPE Integer, FIELD_TYPE List, FIELD_TYPE Short, FIELD_TYPE int, INTERFACE Collection, "
						+ "PARAMETER_TYPE BigDecimal, RETURN_TYPE BigInteger, RETURN_TYPE void, SUPERCLASS Object");
		// Both filters must pass: only the BigDecimal parameter of method is left.
		cra.setReferencedTypeFilter(rt -> rt == ReferenceType.PARAMETER_TYPE).setReferencedClassFilter(c -> c.getName().startsWith("java.math"));
		assertEquals(shorten(cra.getClassReferences(List.of(rf))), "[MyClassReferences.method(java.math.BigDecimal).val has PARAMETER_TYPE java.math.BigDecimal]");
		assertEquals(new ReferenceTypes().withoutGenerics(new ReferenceTypes().all()),
				EnumSet.of(ReferenceType.SUPERCLASS, ReferenceType.INTERFACE, ReferenceType.FIELD_TYPE, ReferenceType.RETURN_TYPE,
						ReferenceType.PARAMETER_TYPE, ReferenceType.ANNOTATION_VALUE));
		// Type arguments of the interface and of a field
		cra = new ClassReferenceAnalysis().setReferencedTypeFilter(new ReferenceTypes().generics()::contains);
		// generics() gives the kinds for type arguments: Boolean in the class signature and Long
		// in the field list.
		assertEquals(names(cra.setReferencedClassFilter(c -> c.getName().matches("java.lang.(Boolean|Long)")).getClassReferences(List.of(rf)), JavaAnalyzerToolsTest::shorten),
				"MyClassReferences has CLASS_TYPE_GENERIC java.lang.Boolean, MyClassReferences.list has FIELD_TYPE_GENERIC java.lang.Long");

		// Class values of annotations
		ClassDef an = ja.analyzeClass(Annotated.class);
		// Annotated writes only classVal, so classVals Object and String come from the defaults of
		// the annotation type.
		assertEquals(names(new ClassReferenceAnalysis().setReferencedTypeFilter(rt -> rt == ReferenceType.ANNOTATION_VALUE)
				.getClassReferences(List.of(an)), cr -> cr.getContainer().getName() + " " + cr.getReferencedClass().getSimpleName()),
				"classVal BigInteger, classVals Object, classVals String");
	}

	@org.zalsario.brownies.test.java.MyAnnotation(classVal = java.math.BigInteger.class)
	static class Annotated {
	}

	/** Type arguments given by the sub classes of a generic class. */
	@Test
	public void testGenericTypes() {
		JavaAnalyzer ja = new JavaAnalyzer();
		for (Class<?> c : MyClassGenerics.class.getDeclaredClasses()) {
			ja.analyzeClass(c);
		}
		ClassDef g0 = ja.app.getClassDef(PKG + "MyClassGenerics$G0");
		GenericTypeAnalysis gta = new GenericTypeAnalysis(g0);
		// Each sub class added supplies the type argument it gives to G0's type parameter.
		for (String c : new String[] { "I1", "I3", "I5", "H1", "H11", "H12", "H3", "H6" }) {
			gta.add(ja.app.getClassDef(PKG + "MyClassGenerics$" + c));
		}
		// G0 has one type parameter, so the set holds one entry with the distinct arguments found.
		assertEquals(names(gta.getGenericTypesSet().getSingle(), gt -> shorten(gt).replace("MyClassGenerics$", "")), "G2$GG2<String>, Object, String, U");
		// The multiset keeps repeats, holding seven entries against four distinct types.
		assertEquals(gta.getGenericTypesMultiSet().getSingle().size(), 7);

		// Two parameters, and classes which cannot be added
		GenericTypeAnalysis gta4 = new GenericTypeAnalysis(ja.app.getClassDef(PKG + "MyClassGenerics$G4"));
		gta4.add(List.of(ja.app.getClassDef(PKG + "MyClassGenerics$H4")));
		// With two type parameters each gets its own list: H4 gives String for the first and
		// Integer for the second.
		assertEquals(gta4.getGenericTypesSet().toString(), "[[String], [Integer]]");
		// Adding G0 to the analysis of G4 throws, as does building an analysis on C.
		expectThrows(IllegalArgumentException.class, () -> gta4.add(g0));
		expectThrows(IllegalArgumentException.class, () -> new GenericTypeAnalysis(ja.app.getClassDef(PKG + "MyClassGenerics$C")));
	}

	/** Call types of a method call on the operand stack. */
	@Test
	public void testCallTypes() {
		JavaAnalyzer ja = new JavaAnalyzer();
		ClassDef ms = ja.analyzeClass(MyClassMtSafe.class);
		MethodDef md = ms.getMethodByName("initSynchronizedList2b");
		AccessMethod am = md.getAccessMethods().getByKey2(ja.app.getMethodByTypedName("java.util.Collections.synchronizedList(java.util.List)"));
		// The argument on the operand stack for synchronizedList is expected to be an ArrayList.
		assertEquals(names(JavaAnalyzerTools.getCallTypes(am), ClassDef::getName), "java.util.ArrayList");
		// Constructors are not analyzed
		assertNull(JavaAnalyzerTools.getCallTypes(ms.getMethodByTypedName("<init>()").getAccessMethods().iterator().next()));
	}
}
