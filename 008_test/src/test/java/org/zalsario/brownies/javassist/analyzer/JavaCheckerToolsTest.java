/*
 * Checks the answers of one JavaCheckerTools instance on classes that a JavaAnalyzer turns into
 * ClassDef models: imported sample classes and the nested samples at the end of this class. Each
 * test builds its own analyzer, analyzes the samples it needs, and asks the checker about classes,
 * methods, fields and their annotations. Lists of results are compared as joined name strings in
 * the order they come back, so a change in order or membership fails the assertion. The checks
 * cover CDI and EJB roles, @Specializes merging, thread-safety building blocks and class shape
 * rules.
 */
package org.zalsario.brownies.javassist.analyzer;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Timeout;
import javax.enterprise.inject.Produces;
import javax.inject.Inject;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.javassist.analyzer.AccessField.AccessMode;
import org.zalsario.brownies.javassist.analyzer.tools.JavaAnalyzerTools.MethodCallAnalysisCdi;
import org.zalsario.brownies.javassist.analyzer.tools.JavaAnalyzerTools.MethodCalledByAnalysisCdi;
import org.zalsario.brownies.javassist.analyzer.tools.JavaCheckerTools;
import org.zalsario.brownies.test.java.MyClassCdiEvent;
import org.zalsario.brownies.test.java.MyClassCdiSpecializes;
import org.zalsario.brownies.test.java.MyClassEjbSingleton;
import org.zalsario.brownies.test.java.MyClassMtSafe;
import org.zalsario.brownies.test.java.MyClassMtSafeSimplyConcurrent;
import org.zalsario.brownies.test.java.MyClassMtSafeSimplySynchronized;
import org.zalsario.brownies.test.java.MyClassMtSafeSimplySynchronizedNot1;
import org.zalsario.brownies.test.java.MyClassMtSafeSimplyVolatile;
import org.zalsario.brownies.test.java.MyClassStateless;

/** Job J7: checks for CDI/EJB roles and the building blocks of thread-safety checks. */
public class JavaCheckerToolsTest extends AnalyzerTestBase {

	/**
	 * One checker serves all tests; it only receives ClassDefs from each test's own analyzer as
	 * arguments.
	 */
	final JavaCheckerTools jc = new JavaCheckerTools();

	/** Returns the names of the annotation types of the class. */
	static String annotations(ClassDef cd) {
		// For the @Specializes sample s2 this gives "Dependent, Specializes", as asserted below.
		return names(cd.getAnnotationsDef().getAnnotationsTyped(), an -> an.getAnnotationType().getSimpleName());
	}

	@Test
	public void testCdiEjb() {
		JavaAnalyzer ja = new JavaAnalyzer();

		// CDI events: observers, injected event, event dispatch
		ClassDef ev = ja.analyzeClass(MyClassCdiEvent.class);
		// Async observer methods count as observers here too.
		assertEquals(names(ev.getDeclaredMethods().filter(jc::isCdiObservesMethod), MethodDef::getName),
				"observesNumber, observesNumberAsync, observesObject, observesObjectAsync, observesString, observesStringAsync");
		assertEquals(jc.getCdiObservesParameter(ev.getMethodByName("observesString")).getParamType().getName(), "java.lang.String");
		// Although observesStringAsync is counted as an observer above, no @Observes parameter is
		// returned for it.
		assertNull(jc.getCdiObservesParameter(ev.getMethodByName("observesStringAsync")));
		assertTrue(jc.isCdiInjectedField(ev.getField("event")));
		assertTrue(jc.isCdiObservesClass(ev));
		// The calling graph lists the firing method itself first, then the observers the event
		// reaches; the async observers appear only in the graph of fireAsync.
		assertEquals(names(new MethodCallAnalysisCdi().getCallingGraph(ev.getMethodByName("fire")).getNodeList(), MethodDef::getName),
				"fire, observesObject, observesString");
		assertEquals(names(new MethodCallAnalysisCdi().getCallingGraph(ev.getMethodByName("fireAsync")).getNodeList(), MethodDef::getName),
				"fireAsync, observesObjectAsync, observesStringAsync");
		assertEquals(names(new MethodCalledByAnalysisCdi().getCalledByList(ev.getMethodByName("observesObject"), false), MethodDef::getName), "fire");
		// A method that nothing fires gives an empty list, not null.
		assertEquals(new MethodCalledByAnalysisCdi().getCalledByList(ev.getMethodByName("observesNumber"), false).size(), 0);

		// Scopes, and the annotations a @Specializes bean takes over from its super classes
		ClassDef s1 = ja.analyzeClass(MyClassCdiSpecializes.MyClassCdiSpecializes1.class);
		ClassDef s2 = ja.analyzeClass(MyClassCdiSpecializes.MyClassCdiSpecializes2.class);
		// s1 carries its own scope and @Named value, while s2 has no @Named of its own and is only
		// reached through its super classes.
		assertEquals(jc.getJeeScopedBeanAnnotation(s1), "javax.enterprise.context.ApplicationScoped");
		assertEquals(jc.getAnnotationNamed(s1), "cdi");
		assertTrue(jc.isCdiExtendedClass(s2));
		assertNull(jc.getAnnotationNamed(s2));
		// The predicate fails on s2 itself (no @Named), so it must hold on a super class that s2
		// specializes.
		assertTrue(jc.isClassOrSpecializedSubclass(s2, c -> jc.getAnnotationNamed(c) != null));
		assertTrue(jc.isAnnotatedOrInherited(s2, "javax.ws.rs.ext.Provider"));
		// The result keeps the name of s2 but merges in Named and Provider from above, while the
		// scope stays s2's own Dependent rather than the super class's ApplicationScoped.
		ClassDef sp2 = jc.applySpecializes(s2);
		assertEquals(sp2.getName(), s2.getName());
		assertEquals(annotations(sp2), "Dependent, Named, Provider, Specializes");
		assertEquals(jc.getJeeScopedBeanAnnotation(sp2), "javax.enterprise.context.Dependent");
		assertEquals(jc.getAnnotationNamed(sp2), "cdi");
		assertEquals(annotations(jc.applySpecializes(s1)), "ApplicationScoped, Named, Provider, Specializes");
		// The classes keep their own annotations
		assertEquals(annotations(s2), "Dependent, Specializes");
		// For the super class of s1, the very same instance comes back.
		assertSame(jc.applySpecializes(s1.getSuperclass()), s1.getSuperclass());

		// EJB and plain classes
		ClassDef ej = ja.analyzeClass(MyClassEjbSingleton.class);
		assertEquals(jc.getJeeScopedBeanAnnotation(ej), "javax.ejb.Singleton");
		// A singleton EJB counts as a JEE and EJB scoped bean but not as a CDI one, which is why
		// the CDI thread-safety check below is false for it and true for the ApplicationScoped s1.
		assertTrue(jc.isEjbScopedBean(ej) && jc.isJeeScopedBean(ej) && !jc.isCdiScopedBean(ej));
		assertTrue(jc.isCdiMtUnsafeBean(s1));
		assertFalse(jc.isCdiMtUnsafeBean(ej));
		ClassDef sl = ja.analyzeClass(MyClassStateless.class);
		assertNull(jc.getJeeScopedBeanAnnotation(sl));
		assertTrue(jc.isClassPublicCreatable(sl));
		assertFalse(jc.isAllMembersStatic(sl));
	}

	/** Roles of methods and fields given by their annotations. */
	@Test
	public void testMemberRoles() {
		JavaAnalyzer ja = new JavaAnalyzer();
		ClassDef cd = ja.analyzeClass(Bean.class);
		// Only the four annotated methods qualify; timeout (EJB @Timeout) and run (only @Override)
		// are left out.
		assertEquals(names(cd.getDeclaredMethods().filter(jc::isCdiCalledMethod), MethodDef::getName), "destroy, init, inject, produce");
		// Of the CDI-called methods, only @PostConstruct and @Inject count as construction;
		// destroy and produce do not.
		assertEquals(names(cd.getDeclaredMethods().filter(jc::isCdiConstructionMethod), MethodDef::getName), "init, inject");
		assertTrue(jc.isEjbCalledMethod(cd.getMethodByName("timeout")));
		assertFalse(jc.isCdiCalledMethod(cd.getMethodByName("timeout")));
		assertTrue(jc.isCdiProducesClass(cd));
		// A @Produces field counts as JEE annotated but not as injected.
		assertTrue(jc.isJeeAnnotatedField(cd.getField("produced")));
		assertFalse(jc.isJeeInjectedField(cd.getField("produced")));
		// The annotation member value comes back as the string "1".
		assertEquals(jc.getAnnotationValue(cd.getMethodByName("init"), "java.lang.Deprecated", "since"), "1");
		assertEquals(jc.getAnnotationStringListValue(cd, "java.lang.SuppressWarnings"), null);
		// Runnable.run() only if the class is a Runnable
		assertTrue(jc.isRunnableRunMethod(cd.getMethodByName("run")));
		// The same public run() signature is rejected when the class does not implement Runnable.
		assertFalse(jc.isRunnableRunMethod(ja.analyzeClass(NotRunnable.class).getMethodByName("run")));
	}

	/**
	 * Sample for testMemberRoles: the bodies are empty, and only the annotations, the field and
	 * the Runnable interface are examined.
	 */
	static class Bean implements Runnable {
		@Produces
		String produced;

		@PostConstruct
		@Deprecated(since = "1")
		void init() {
		}

		@Inject
		void inject(String s) {
		}

		@PreDestroy
		void destroy() {
		}

		@Produces
		String produce() {
			return null;
		}

		@Timeout
		void timeout() {
		}

		@Override
		public void run() {
		}
	}

	static class NotRunnable {
		public void run() {
		}
	}

	/** The building blocks of thread-safety checks on the MtSafe samples. */
	@Test
	public void testThreadSafety() {
		JavaAnalyzer ja = new JavaAnalyzer();
		ClassDef sy = ja.analyzeClass(MyClassMtSafeSimplySynchronized.class);
		ClassDef sn = ja.analyzeClass(MyClassMtSafeSimplySynchronizedNot1.class);
		ClassDef ms = ja.analyzeClass(MyClassMtSafe.class);
		ClassDef ej = ja.analyzeClass(MyClassEjbSingleton.class);

		// The paths by which a field is written or read, with or without a synchronized method
		assertEquals(syncPaths(sy, AccessMode.WRITE), "doAdd:true, doAdd>add:true, doAdd>subtract:true, doIncrement:false, doIncrement>increment:true, set:true");
		// In this sample val is read only by get, which holds no synchronized method.
		assertEquals(syncPaths(sn, AccessMode.READ), "get:false");
		assertTrue(Modifier.isVolatile(ja.analyzeClass(MyClassMtSafeSimplyVolatile.class).getField("val").getModifiers()));
		assertTrue(jc.isConcurrentCollectionType(ja.analyzeClass(MyClassMtSafeSimplyConcurrent.class).getField("map").getFieldType()));

		// Fields holding atomic values and concurrent or synchronized collections
		assertTrue(jc.isConcurrentAtomicType(ms.getField("atomicBoolean1").getFieldType()));
		assertFalse(jc.isConcurrentAtomicType(ms.getField("atomicInteger3").getFieldType()));
		// The constructor is found by its typed name "<init>()".
		assertTrue(jc.isMethodWithCreatingConcurrentAtomicType(ms.getMethodByTypedName("<init>()")));
		// The constructor counts when it creates a synchronized collection itself.
		assertEquals(names(ms.getDeclaredMethods().filter(jc::isMethodWithCreatingSynchronizedCollections), MethodDef::getName),
				"<init>, createSynchronizedList, initSynchronizedList2a, initSynchronizedList2b");
		// A path prints as a bracketed list of fully qualified method signatures, built from the
		// PKG prefix of the test base.
		assertEquals(names(jc.getFieldAccessMethodPaths(ms.getField("synchronizedList2c"), AccessMode.WRITE, true), p -> p.toString()),
				"[" + PKG + "MyClassMtSafe.initSynchronizedList2c()]");
		assertEquals(names(ej.getDeclaredMethods().filter(jc::isMethodWithCreatingConcurrentCollectionType), MethodDef::getName),
				"<init>, createConcurrentCollection");
		// Collections is not analyzed explicitly; it is looked up in the analyzer's application
		// model.
		ClassDef colls = ja.app.getClassDef("java.util.Collections");
		// unmodifiableList creates an unmodifiable collection, but that does not make it a
		// synchronized one.
		assertTrue(jc.isMethodCreatingUnmodifiableCollection(colls.getMethodByTypedName("unmodifiableList(java.util.List)")));
		assertFalse(jc.isMethodCreatingSynchronizedCollection(colls.getMethodByTypedName("unmodifiableList(java.util.List)")));
	}

	/** Returns the paths of methods accessing the field val (accessing method first), each with whether it holds a synchronized method. */
	String syncPaths(ClassDef cd, AccessMode mode) {
		IList<IList<MethodDef>> paths = jc.getFieldAccessMethodPaths(cd.getField("val"), mode, true);
		// containsIf is true if any method on the path is synchronized, so one synchronized caller
		// marks the whole path.
		return names(paths, p -> String.join(">", p.map(MethodDef::getName)) + ":" + p.containsIf(m -> Modifier.isSynchronized(m.getModifiers())));
	}

	/** Classes which cannot be created, static classes and redundant interfaces. */
	@Test
	public void testClassRules() {
		JavaAnalyzer ja = new JavaAnalyzer();
		ClassDef util = ja.analyzeClass(Util.class);
		// Util has only a private constructor, static members and the final modifier, so all four
		// checks answer in its favour.
		assertTrue(jc.isClassNotCreatable(util));
		assertFalse(jc.isClassPublicCreatable(util));
		assertTrue(jc.isAllMembersStatic(util));
		assertTrue(jc.isClassDeclaredFinal(util));
		ClassDef rd = ja.analyzeClass(Redundant.class);
		// ArrayList already implements List, so that interface is redundant; Runnable is not
		// implemented by ArrayList and is kept.
		assertEquals(names(rd.getInterfaces().filter(i -> jc.isImplementsRedundant(rd, i)), ClassDef::getSimpleName), "List");
		// The superclass itself is never reported as redundant.
		assertFalse(jc.isImplementsRedundant(rd, rd.getSuperclass()));
		// Also for an interface not loaded yet
		JavaAnalyzer lazy = new JavaAnalyzer();
		// In lazy mode without class references, List is only referenced by name, yet the check
		// still detects the redundancy.
		lazy.getConfig().loadingMode = JavaAnalyzer.LoadingMode.LAZY;
		lazy.getConfig().analyzeClassReferences = false;
		ClassDef rl = lazy.analyzeClass(Redundant.class);
		assertTrue(jc.isImplementsRedundant(rl, rl.getApplication().getOrCreateClassDef("java.util.List")));
		// The abstract Redundant is neither publicly creatable nor flagged as not creatable.
		assertFalse(jc.isClassPublicCreatable(rd));
		assertFalse(jc.isClassNotCreatable(rd));
		// Without the methods the compiler added
		ClassDef cmp = ja.analyzeClass(java.util.Comparator.class);
		// Comparator's declared methods include a synthetic one, which the checker's own
		// getDeclaredMethods filters out.
		assertTrue(cmp.getDeclaredMethods().containsIf(m -> m.getModifierSet().isSynthetic()));
		assertFalse(jc.getDeclaredMethods(cmp).containsIf(m -> m.getModifierSet().isSynthetic()));
		// Classes which are not loaded have no annotations
		ja.config.loadOnDemand = false;
		ClassDef unknown = ja.app.getOrCreateClassDef("a.Unknown");
		assertFalse(jc.isAnnotated(unknown, "a.Annotation"));
		// The predicate c == null fails on the unknown class itself, so the check is false.
		assertFalse(jc.isClassOrAllTypes(unknown, c -> c == null));
	}

	static final class Util {
		static int count;

		private Util() {
		}

		static int next() {
			// Post-increment returns the old count, so the first call yields 0.
			return count++;
		}
	}

	/**
	 * ArrayList is Serializable, so the missing serialVersionUID warning is suppressed; being
	 * abstract, the class cannot be created.
	 */
	@SuppressWarnings("serial")
	abstract static class Redundant extends ArrayList<String> implements List<String>, Runnable {
	}
}
