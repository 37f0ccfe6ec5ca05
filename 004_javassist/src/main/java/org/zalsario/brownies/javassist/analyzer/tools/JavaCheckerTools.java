/*
 * Answers yes-or-no and lookup questions about the class, method, field and parameter models of an
 * analyzed application: whether a class is static-only, creatable or final, whether members carry
 * CDI, EJB or JPA annotations, which concurrent or synchronized types a method creates, and which
 * call paths reach a field. Most annotation checks go through getAnnotations, which uses the
 * allowMissingTypes setting to decide whether an element without annotation data is given a fresh
 * AnnotationsDef or passes null on. Some checks instead read annotations from the parsed source
 * node, because annotations such as @Override exist only in source. ClassDefSpecializes and
 * applySpecializes give a @Specializes class a merged view that includes its superclasses'
 * annotations. Two static analyzers are shared by every instance.
 */
package org.zalsario.brownies.javassist.analyzer.tools;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.BodyDeclaration;

import java.lang.reflect.Modifier;
import java.util.function.Predicate;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.ICollectionTools;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.Key1List;
import org.zalsario.brownies.core.CollectionTools;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.function.Predicates;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.reflect.Access;
import org.zalsario.brownies.core.reflect.AnnotationTools;
import org.zalsario.brownies.core.reflect.ClassTools;
import org.zalsario.brownies.core.reflect.ClassType;
import org.zalsario.brownies.core.reflect.IReflection;
import org.zalsario.brownies.core.reflect.ReflectAnnotations;
import org.zalsario.brownies.core.reflect.ReflectTools;
import org.zalsario.brownies.javassist.JavassistAnnotations;
import org.zalsario.brownies.javassist.analyzer.AccessField;
import org.zalsario.brownies.javassist.analyzer.AnnotationDef;
import org.zalsario.brownies.javassist.analyzer.AnnotationsDef;
import org.zalsario.brownies.javassist.analyzer.ApplicationDef;
import org.zalsario.brownies.javassist.analyzer.ClassDef;
import org.zalsario.brownies.javassist.analyzer.FieldDef;
import org.zalsario.brownies.javassist.analyzer.IHasAnnotations;
import org.zalsario.brownies.javassist.analyzer.MemberDef;
import org.zalsario.brownies.javassist.analyzer.MethodDef;
import org.zalsario.brownies.javassist.analyzer.ModifierDef;
import org.zalsario.brownies.javassist.analyzer.ParameterDef;
import org.zalsario.brownies.javassist.analyzer.AnalyzerClasses;
import org.zalsario.brownies.javassist.analyzer.AnalyzerMethods;
import org.zalsario.brownies.javassist.analyzer.AnalyzerReflection;
import org.zalsario.brownies.javassist.sources.JavaParserTools;
import org.slf4j.Logger;

/** Provides utilities for Java checking.
 *
 */
@SuppressWarnings("unused")
public class JavaCheckerTools {
	static final Logger LOG = LogbackTools.getLogger();

	/**
	 * Static, so every instance uses this same analyzer whatever its allowMissingTypes setting.
	 */
	static final AnalyzerReflection analyzerReflection = new AnalyzerReflection();
	static final AnalyzerMethods analyzerMethods = new AnalyzerMethods();

	/**
	 * Defaults to true. It decides how getClasses resolves types, whether getAnnotations replaces
	 * null, whether isClassInheriting compares by name or by a looked-up ClassDef, and whether the
	 * Collections checks resolve a call to its declared method.
	 */
	boolean allowMissingTypes = true;

	/** Controls whether to allow missing types.
	 *
	 * @param allowMissingTypes
	 * @return this instance for chained calls
	 */
    public JavaCheckerTools setAllowMissingTypes(boolean allowMissingTypes) {
    	this.allowMissingTypes = allowMissingTypes;
    	return this;
    }

    public static class ClassDefSpecializes extends ClassDef {
		static final JavaCheckerTools javaCheckerTools = new JavaCheckerTools();

    	public ClassDefSpecializes(ClassDef cd) {
    		// The super call needs module, package and name. The rest of cd is then handed to
    		// ReflectTools.assign, with cd as source and this as target.
    		super(cd.getModule(), cd.getDeclaringPackage(), cd.getName());
    		ReflectTools.assign(cd, this);
    	}

		@Override
		public AnnotationsDef getAnnotationsDef() {
			AnnotationsDef ans0 = super.getAnnotationsDef();
			// Records whether the class's own annotations already fix a CDI scope. Later scope
			// annotations are then dropped.
			boolean defHasCdiScopedBeanAnnotation = hasCdiScopedBeanAnnotation(ans0);

			// The merged set is built on a copy, so adding superclass annotations never changes
			// the annotations held by this class definition or by its superclasses.
			AnnotationsDef ans = new AnnotationsDef(this);
			Key1List<AnnotationDef, String> anss = ans.getAnnotationsTyped();
			anss.addAll(ans0.getAnnotationsTyped());

			// Walks up one superclass at a time. The walk ends at the top of the hierarchy or at
			// the break below.
			for (ClassDef c = this.getSuperclass(); c != null; c = c.getSuperclass()) {
				AnnotationsDef a = c.getAnnotationsDef();
				if (a != null) {
					// The flag is moved into defHasCdiScopedBeanAnnotation only after the inner
					// loop. If one superclass carries two scope annotations, both are added, not
					// just the first.
					boolean hasCdiScopedBeanAnnotation = false;
					for (AnnotationDef an : a.getAnnotationsTyped()) {
						if (isCdiScopedBeanAnnotation(an)) {
							hasCdiScopedBeanAnnotation = true;
							if (defHasCdiScopedBeanAnnotation) {
								continue;
							}
						}
						// Adds the annotation by its key. Annotations of the class itself were
						// added first, before any superclass's.
						anss.putByKey1(an);
					}
					if (hasCdiScopedBeanAnnotation) {
						defHasCdiScopedBeanAnnotation = true;
					}
				}
				// Stops after a superclass that is itself a ClassDefSpecializes, because its
				// getAnnotationsDef already merged its own ancestors. Also stops after a
				// superclass not marked @Specializes, because the chain ends there.
				if (c instanceof ClassDefSpecializes || !javaCheckerTools.isAnnotatedSpecialized(c)) {
					break;
				}
			}

			return ans;
		}

		boolean hasCdiScopedBeanAnnotation(AnnotationsDef as) {
			// True if any annotation in the set has a name in CdiScopedBeanAnnotations.
			return as.getAnnotationsTyped().containsIf(an -> isCdiScopedBeanAnnotation(an));
		}

		boolean isCdiScopedBeanAnnotation(AnnotationDef an) {
			return CdiScopedBeanAnnotations.contains(an.getName());
		}
    }

    public ClassDef applySpecializes(ClassDef cd) {
    	if (!isAnnotatedSpecialized(cd)) {
    		return cd;
    	}
    	return new ClassDefSpecializes(cd);
    }

    public IList<ClassDef> getClasses(IReflection.IReferencedClasses<ClassDef> cds) {
    	// With missing types allowed, the class objects are read in one call. Otherwise each
    	// referenced class is mapped to its class object one by one through getClassObject.
    	return allowMissingTypes ? cds.getClassObjects() : cds.getClasses().map(IReflection.IReferencedClass::getClassObject);
    }

    /**
     * Most annotation checks in this class go through here. With allowMissingTypes, a null
     * annotation set becomes a fresh AnnotationsDef for md, so AnnotationTools never receives
     * null. Otherwise null is passed on to the caller.
     */
    AnnotationsDef getAnnotations(IHasAnnotations md) {
    	AnnotationsDef as = md.getAnnotationsDef();
    	if (as == null && allowMissingTypes) {
    		return new AnnotationsDef(md);
    	}
    	return as;
    }

	// -------------------------------------------------------------------------
	// Generic information about classes
	// -------------------------------------------------------------------------

	/**
	 * @param cd
	 * @return true if class has a main() method
	 */
	protected boolean isMainClass(ClassDef cd) {
		// A new AnalyzerClasses is created on each call. The class counts as a main class when
		// getMainMethod finds a method.
		return new AnalyzerClasses().getMainMethod(cd) != null;
	}

	/**
	 * @param cd
	 * @return true if class is a package-info class or a module-info class
	 */
	protected boolean isPackageOrModuleInfoClass(ClassDef cd) {
		return cd.isPackageInfo() || cd.isModuleInfo();
	}

	// -------------------------------------------------------------------------
	// Static methods and fields
	// -------------------------------------------------------------------------

	/** Tells whether the class has only static methods and fields, i.e., it is a
	 * pure static class.
	 *
	 * @param cd class
	 * @return true if only static methods and fields.
	 */
	public boolean isAllMembersStatic(ClassDef cd) {
		// Short-circuits: the fields are checked only if all methods are static.
		return isAllMethodsStatic(cd) && isAllFieldsStatic(cd);
	}

	public boolean isAllMethodsStatic(ClassDef cd) {
		// Uses every method that getAllMethods reports for cd, not only the declared ones.
		// Constructors are skipped, and so are methods declared by java.lang.Object; Object's
		// instance methods would otherwise make every class fail. A class with no other methods
		// counts as all-static.
		return !analyzerReflection.getAllMethods(cd)
			.filter(md -> !md.isConstructor() && !md.getDeclaringClass().getName().equals(Object.class.getName()))
			.containsIf(fd -> !fd.getModifierSet().isStatic())
		;
	}

	public boolean isAllFieldsStatic(ClassDef cd) {
		// Fields get no exclusions. A class with no fields counts as all-static here.
		return !analyzerReflection.getAllFields(cd)
			.containsIf(fd -> !fd.getModifierSet().isStatic())
		;
	}

	public boolean isClassNotCreatable(ClassDef cd) {
		// True only with exactly one declared constructor, and that one private. Zero
		// constructors, or two private ones, give false.
		IList<MethodDef> mds = cd.getDeclaredMethods().filter(cm -> cm.isConstructor());
		return mds.size() == 1 && mds.getSingle().getAccess() == Access.PRIVATE;
	}

	public boolean isClassPublicCreatable(ClassDef cd) {
		// Interfaces, enums and other non-CLASS kinds, and abstract classes, are never publicly
		// creatable.
		if (cd.getClassType() != ClassType.CLASS) return false;
		if (Modifier.isAbstract(cd.getModifiers())) return false;
		IList<MethodDef> mds = cd.getDeclaredMethods().filter(cm -> cm.isConstructor());
		// Relies on every concrete class model listing at least one constructor. The assert is
		// checked only when assertions are enabled. Without it, an empty list simply yields false.
		assert mds.size() > 0;
		// One public constructor is enough, even if the others are private.
		return mds.stream().anyMatch(md -> md.getAccess() == Access.PUBLIC);
	}

	public boolean isClassDeclaredFinal(ClassDef cd) {
		// Non-CLASS kinds give false even when their modifiers include final.
		if (cd.getClassType() != ClassType.CLASS) return false;
		return Modifier.isFinal(cd.getModifiers());
	}

	// -------------------------------------------------------------------------
	// Methods related to fields and methods
	// -------------------------------------------------------------------------

	/** Returns the declared (i.e., non synthetic) fields of a class.
	 *
	 * @param cd class
	 * @return fields
	 */
	public IList<FieldDef> getDeclaredFields(ClassDef cd) {
		// Leaves out fields whose modifier set is marked synthetic.
		return cd.getDeclaredFields().filter(fd -> !fd.getModifierSet().isSynthetic());
	}

	public IList<MethodDef> getDeclaredMethods(ClassDef cd) {
		// Same synthetic filter as getDeclaredFields, applied to methods.
		return cd.getDeclaredMethods().filter(md -> !md.getModifierSet().isSynthetic());
	}

	IList<ClassDef> getClassesImplementingSerializable(ApplicationDef app) {
		// Looks the interface up by name in the application's model, then collects its concrete
		// implementors.
		ClassDef serializable = app.getClassDef("java.io.Serializable");
		return getClassesImplementing(serializable);
	}

	IList<ClassDef> getClassesImplementing(ClassDef id) {
		// Collects the subtypes of id and keeps only entries of kind CLASS, dropping interfaces
		// and other kinds.
		IList<ClassDef> cds = JavaAnalyzerTools.getSubTypes(id, false);
		cds = cds.filter(cd -> cd.getClassType() == ClassType.CLASS);
		return cds;
	}

	public boolean isClassInheritingNamePredicate(ClassDef cd, Predicate<String> classNamePredicate, boolean directly) {
		return JavaAnalyzerTools.isClassInheritingNamePredicate(cd, classNamePredicate, directly);
	}

	/**
	 * @param cd
	 * @param className
	 * @return true if class or any of its implemented interfaces is
	 *         the specified class.
	 */
	public boolean isClassInheritingOrSelf(ClassDef cd, String className) {
		// Tries JavaAnalyzerTools' own check first. Only if that fails does it fall back to the
		// indirect inheritance check, which honours allowMissingTypes.
		if (JavaAnalyzerTools.isClassInheritingOrSelf(cd, className)) return true;
		return isClassInheriting(cd, className, false);
	}

	/**  Returns whether a class inherits another class.
	 * If missing types are not allowed, the second class is retrieved from the application.
	 *
	 * @param cd first class
	 * @param className name of second class
	 * @param directly if true look only at direct super classes, otherwise
	 *        walk through all super classes.
	 * @return true if first class inherits second class.
	 */
	public boolean isClassInheriting(ClassDef cd, String className, boolean directly) {
		// With missing types allowed, matching is done by class name, so a supertype absent from
		// the model can still match. Otherwise the name is first resolved to a ClassDef of the
		// application.
		if (allowMissingTypes) {
			return JavaAnalyzerTools.isClassInheriting(cd, className, directly);
		} else {
			ApplicationDef app = cd.getApplication();
			ClassDef cls = app.getClassDef(className);
			return JavaAnalyzerTools.isClassInheriting(cd, cls, directly);
		}
	}

	/**
	 * Tells whether a class declares the implementation of an interface although a
	 * super class is already implementing that interface.
	 *
	 * @param cd class to check
	 * @param impl implemented interface to check
	 * @return true if interface is already implemented by a super class
	 */
	public boolean isImplementsRedundant(ClassDef cd, ClassDef impl) {
		// Only interfaces can be redundant. A superclass named in an extends clause always gives
		// false.
		if (impl.getClassType() != ClassType.INTERFACE) return false;
		IList<ClassDef> directs = analyzerReflection.getInterfaces(cd).getClassObjects();
		// impl must be named directly by cd. Interfaces that cd only inherits are not reported.
		if (!directs.contains(impl)) return false;
		IList<ClassDef> all = analyzerReflection.getDuplicateInterfaces(cd).getClassObjects();
		// impl counts as redundant only if it appears more than once in the list from
		// getDuplicateInterfaces. For example, if cd names it and a superclass also brings it in,
		// the list holds it twice and the result is true.
		if (all.count(impl) == 1) return false;
		return true;
	}

	// -------------------------------------------------------------------------
	// CDI and EJB (JEE) helpers
	// -------------------------------------------------------------------------

	public boolean isCdiConstructionMethod(MethodDef md) {
		// A method counts as construction-related if it has either @PostConstruct or @Inject.
		return isAnnotatedAny(md, "javax.annotation.PostConstruct", "javax.inject.Inject");
	}

	public boolean isCdiDestructionMethod(MethodDef md) {
		return isAnnotatedAny(md, "javax.annotation.PreDestroy");
	}

	public boolean isCdiCalledMethod(MethodDef md) {
		// True if any of the six CDI checks holds. The checks run in the order written and stop at
		// the first match.
		return isCdiConstructionMethod(md) || isCdiDestructionMethod(md) || isCdiProducesMember(md)
				|| isCdiObservesMethod(md) || isCdiInjectedMethod(md) || isCdiAroundMethod(md);
	}

	public boolean isEjbCalledMethod(MethodDef md) {
		// Only timeout callbacks are counted as EJB-called methods.
		return isEjbTimeoutMethod(md);
	}

	public boolean isEjbTimeoutMethod(MethodDef md) {
		return isAnnotatedAny(md, "javax.ejb.Timeout");
	}

	public boolean isCdiBusinessMethod(MethodDef md) {
		// Producer and observer methods count as business methods. Construction and destruction
		// callbacks do not.
		return isCdiProducesMember(md) || isCdiObservesMethod(md);
	}

	/**
	 * Takes a MemberDef, so doIsCdiProducesClass uses it for both fields and methods.
	 */
	public boolean isCdiProducesMember(MemberDef md) {
		return isAnnotatedAny(md, "javax.enterprise.inject.Produces");
	}

	public boolean isCdiInjectedMethod(MethodDef md) {
		return isAnnotatedAny(md, "javax.inject.Inject");
	}

	public boolean isCdiAroundMethod(MethodDef md) {
		// Matches any of the three interceptor callback annotations. isCdiAroundInvokeMethod below
		// matches only the first.
		return isAnnotatedAny(md, "javax.interceptor.AroundInvoke", "javax.interceptor.AroundTimeout", "javax.interceptor.AroundConstruct");
	}

	public boolean isCdiAroundInvokeMethod(MethodDef md) {
		return isAnnotatedAny(md, "javax.interceptor.AroundInvoke");
	}

	// -------------------------------------------------------------------------
	// Observer methods
	// -------------------------------------------------------------------------

	public boolean isCdiObservesMethod(MethodDef md) {
		// Looks at the method's parameters, not the method itself. One parameter with @Observes or
		// @ObservesAsync is enough.
		return getMethodParameterAnnotated(md, "javax.enterprise.event.Observes") != null
			|| getMethodParameterAnnotated(md, "javax.enterprise.event.ObservesAsync") != null;
	}

	public ParameterDef getCdiObservesParameter(MethodDef md) {
		// Returns null when no parameter carries exactly @Observes. A parameter with only
		// @ObservesAsync is found by the next method instead.
		return getMethodParameterAnnotated(md, "javax.enterprise.event.Observes");
	}

	public ParameterDef getCdiObservesAsyncParameter(MethodDef md) {
		return getMethodParameterAnnotated(md, "javax.enterprise.event.ObservesAsync");
	}

	// -------------------------------------------------------------------------
	// Injected fields
	// -------------------------------------------------------------------------

	public boolean isCdiInjectedField(FieldDef md) {
		return isAnnotatedAny(md, "javax.inject.Inject");
	}

	public boolean isCdiInitialized(ModifierDef md) {
		// Checks the annotation on md itself, not on its parameters.
		return isAnnotatedAny(md, "javax.enterprise.context.Initialized");
	}

	public boolean isCdiDestroyed(ModifierDef md) {
		return isAnnotatedAny(md, "javax.enterprise.context.Destroyed");
	}

	// -------------------------------------------------------------------------
	// Injected fields
	// -------------------------------------------------------------------------

	public boolean isEjbStartupClass(ClassDef cd) {
		// A class counts as a startup class only with javax.ejb.Startup on the class itself.
		return isAnnotatedAny(cd, "javax.ejb.Startup");
	}

	public boolean isEjbInjectedField(FieldDef md) {
		return isAnnotatedAny(md, "javax.ejb.EJB");
	}

	public boolean isJeeInjectedField(FieldDef md) {
		// Besides CDI and EJB injection, this also counts @Resource and JAX-RS @Context as
		// injected.
		return isAnnotatedAny(md, "javax.inject.Inject", "javax.ejb.EJB", "javax.annotation.Resource", "javax.ws.rs.core.Context");
	}

	public boolean isJeeAnnotatedField(FieldDef md) {
		// The same list as isJeeInjectedField plus @Produces, so producer fields also count.
		return isAnnotatedAny(md, "javax.inject.Inject", "javax.ejb.EJB", "javax.annotation.Resource", "javax.ws.rs.core.Context",
				"javax.enterprise.inject.Produces");
	}

	// -------------------------------------------------------------------------
	// JPA
	// -------------------------------------------------------------------------

	public boolean isJpaAnnotatedClass(ClassDef cd) {
		// Entities and embeddables both count. Other JPA class annotations are not checked.
		return isAnnotatedAny(cd, "javax.persistence.Entity", "javax.persistence.Embeddable");
	}

	public boolean isJpaCalledMethod(MethodDef md) {
		// Besides JPA lifecycle callbacks, bean-validation @AssertTrue and @AssertFalse methods
		// count, because they are called by the framework and not by application code.
		return isAnnotatedAny(md, "javax.validation.constraints.AssertTrue", "javax.validation.constraints.AssertFalse",
			"javax.persistence.PostLoad", "javax.persistence.PostPersist", "javax.persistence.PostRemove", "javax.persistence.PostUpdate",
			"javax.persistence.PrePersist", "javax.persistence.PreRemove", "javax.persistence.PreUpdate");
	}

	// -------------------------------------------------------------------------
	// Beans
	// -------------------------------------------------------------------------

	public String getJeeScopedBeanAnnotation(ClassDef cd) {
		// CDI names come before EJB names in the combined list. A class with both
		// @ApplicationScoped and @Stateless therefore yields ApplicationScoped. Returns null when
		// neither kind is present.
		IList<String> ans = CollectionTools.concat(CdiScopedBeanAnnotations, EjbScopedBeanAnnotations);
		return getFirstAnnotated(cd, ans.toArray(String.class));
	}

	public String getFirstAnnotated(ClassDef cd, String... names) {
		// The order of names, not the order of annotations on the class, decides which match is
		// returned. No names, or no match, gives null.
		for (String name : names) {
			if (isAnnotated(cd, name)) return name;
		}
		return null;
	}

	public boolean isJeeScopedBean(ClassDef cd) {
		return isCdiScopedBean(cd) || isEjbScopedBean(cd);
	}

	/**
	 * The same three names are written out inline in isEjbScopedBean. Changing one place without
	 * the other would make getJeeScopedBeanAnnotation and isJeeScopedBean disagree.
	 */
	public static final IList<String> EjbScopedBeanAnnotations = GapList.create(
		"javax.ejb.Singleton",
		"javax.ejb.Stateless",
		"javax.ejb.Stateful"
	);

	/**
	 * Read by ClassDefSpecializes to apply the nearest-scope rule and by
	 * getJeeScopedBeanAnnotation. isCdiScopedBean lists the same names inline.
	 */
	public static final IList<String> CdiScopedBeanAnnotations = GapList.create(
		"javax.enterprise.context.ApplicationScoped",
		"javax.enterprise.context.ConversationScoped",
		"javax.enterprise.context.SessionScoped",
		"javax.enterprise.context.RequestScoped",
		"javax.enterprise.context.Dependent",
		"javax.inject.Singleton"
	);
	/**
	 * The scope names of CdiScopedBeanAnnotations without ConversationScoped and RequestScoped.
	 * The same four names appear inline in isCdiMtUnsafeBean.
	 */
	public static final IList<String> CdiScopedMtUnsafeBeanAnnotations = GapList.create(
		"javax.enterprise.context.ApplicationScoped",
		"javax.enterprise.context.SessionScoped",
		"javax.enterprise.context.Dependent",
		"javax.inject.Singleton"
	);

	/**
	 * True for the scopes in CdiScopedMtUnsafeBeanAnnotations. Request- and conversation-scoped
	 * beans give false.
	 */
	public boolean isCdiMtUnsafeBean(ClassDef cd) {
		return isAnnotatedAny(cd,
			"javax.enterprise.context.ApplicationScoped",
			"javax.enterprise.context.SessionScoped",
			"javax.enterprise.context.Dependent",
			"javax.inject.Singleton"
		);
	}

	public boolean isCdiScopedBean(ClassDef cd) {
		return isAnnotatedAny(cd,
			"javax.enterprise.context.ApplicationScoped",
			"javax.enterprise.context.ConversationScoped",
			"javax.enterprise.context.SessionScoped",
			"javax.enterprise.context.RequestScoped",
			"javax.enterprise.context.Dependent",
			"javax.inject.Singleton"
		);
	}

	public boolean isEjbScopedBean(ClassDef cd) {
		return isAnnotatedAny(cd,
			"javax.ejb.Singleton",
			"javax.ejb.Stateless",
			"javax.ejb.Stateful"
		);
	}

	// -------------------------------------------------------------------------
	// Extended CDI classes (Decorators, Specializes, Interceptors, producers)
	// -------------------------------------------------------------------------

	/**
	 * Returns whether a class is an extended implementation of an existing CDI class,
	 * by using @Alternative or @Specializes.
	 */
	public boolean isCdiExtendedClass(ClassDef cd) {
		// Either annotation on the class itself is enough. Superclasses are not consulted.
		return isAnnotated(cd, "javax.enterprise.inject.Alternative") || isAnnotated(cd, "javax.enterprise.inject.Specializes");
	}

	public boolean isCdiDecoratedClass(ClassDef cd) {
		return isAnnotated(cd, "javax.decorator.Decorator");
	}

	public boolean isAnnotatedOrInherited(ClassDef cd, String name) {
		// Tests the annotation on each class returned by isClassOrAllTypes, so an annotation on a
		// supertype also counts.
		return isClassOrAllTypes(cd, c -> isAnnotated(c, name));
	}

	public boolean isCdiInterceptorClass(ClassDef cd) {
		return isAnnotated(cd, "javax.interceptor.Interceptor");
	}

	public boolean isCdiInterceptorBindingClass(ClassDef cd) {
		return isAnnotated(cd, "javax.interceptor.InterceptorBinding");
	}

	public boolean isCdiProducesClass(ClassDef cd) {
		// True if cd or any type reported by getAllTypes declares a producer field or method.
		return isClassOrAllTypes(cd, c -> doIsCdiProducesClass(c));
	}

	boolean doIsCdiProducesClass(ClassDef cd) {
		// Declared fields are scanned before declared methods, and the first producer found ends
		// the scan. Synthetic members are not filtered out here.
		for (FieldDef fd : cd.getDeclaredFields()) {
			if (isCdiProducesMember(fd)) return true;
		}
		for (MethodDef md : cd.getDeclaredMethods()) {
			if (isCdiProducesMember(md)) return true;
		}

		return false;
	}

	public boolean isCdiObservesClass(ClassDef cd) {
		// Like isCdiProducesClass, but looks for methods with an @Observes or @ObservesAsync
		// parameter.
		return isClassOrAllTypes(cd, c -> doIsCdiObservesClass(c));
	}

	boolean doIsCdiObservesClass(ClassDef cd) {
		for (MethodDef md : cd.getDeclaredMethods()) {
			if (isCdiObservesMethod(md)) return true;
		}

		return false;
	}

	public boolean isClassOrAllTypes(ClassDef cd, Predicate<ClassDef> predicate) {
		// Tests the predicate on each class that getAllTypes reports for cd, resolved through
		// getClasses and so following allowMissingTypes. It stops at the first match and returns
		// false when nothing matches.
		IReflection.IReferencedClasses<ClassDef> rcs = analyzerReflection.getAllTypes(cd);
		IList<ClassDef> cds = getClasses(rcs);
		for (ClassDef c : cds) {
			if (predicate.test(c)) return true;
		}
		return false;
	}

	/**
	 * Returns true if class (or super class in case of @Specializes) is
	 * accepted by the specified predicate.
	 *
	 * @param cd class
	 * @param predicate predicate
	 * @return true if class is accepted
	 */
	public boolean isClassOrSpecializedSubclass(ClassDef cd, Predicate<ClassDef> predicate) {
		// cd is tested first. Only for a @Specializes class is its direct superclass tested as
		// well, one level and no further.
		if (predicate.test(cd)) return true;
		if (isAnnotatedSpecialized(cd)) {
			return predicate.test(cd.getSuperclass());
		}
		return false;
	}

	// -------------------------------------------------------------------------
	// Annotations
	// -------------------------------------------------------------------------

	public boolean isAnnotated(ModifierDef md, String name) {
		AnnotationsDef as = getAnnotations(md);
		// Goes through getAnnotations, so with missing types allowed an element without annotation
		// data gives false instead of passing null.
		return AnnotationTools.isAnnotatedWith(as, name);
	}

	public boolean isAnnotatedAny(ModifierDef md, String... names) {
		AnnotationsDef as = getAnnotations(md);
		return AnnotationTools.isAnnotatedWithAny(as, names);
	}

	/**
	 * The predicate receives annotation names. This lets callers match by prefix or pattern
	 * instead of one exact name.
	 */
	public boolean isAnnotated(ModifierDef md, Predicate<String> nameFilter) {
		AnnotationsDef as = getAnnotations(md);
		return AnnotationTools.isAnnotatedWith(as, nameFilter);
	}

	public ParameterDef getMethodParameterAnnotated(MethodDef md, String name) {
		// Parameters are tried in declaration order, and the first one carrying the annotation is
		// returned. Null means none does.
		for (ParameterDef p : md.getParameters()) {
			AnnotationsDef ad = getAnnotations(p);
			// Matches the exact annotation name and ignores parameter values. With missing types
			// not allowed, getAnnotations can return null here and the parameter is then skipped.
			if (ad != null && ad.getAnnotations().getDistinctKeys1().contains(name)) return p;
		}
		return null;
	}

	public boolean isMethodAnnotatedOverride(MethodDef md) {
		// @Override has source retention and so is absent from compiled class files. It is read
		// from the parsed source, and the result is false when no source node is attached.
		return isAnnotatedSource(md, Override.class.getName());
	}

	boolean isAnnotatedGeneratedMethodOrClass(MethodDef md) {
		// A method counts as generated if it is annotated or its declaring class is.
		if (isAnnotatedGenerated(md)) return true;
		return isAnnotatedGenerated(md.getDeclaringClass());
	}

	public boolean isAnnotatedDeprecated(ModifierDef md) {
		return isAnnotated(md, Deprecated.class.getName());
	}

	public boolean isAnnotatedSpecialized(ModifierDef md) {
		// This check decides whether applySpecializes wraps a class, how far ClassDefSpecializes
		// walks up, and whether isClassOrSpecializedSubclass also tests the superclass.
		return isAnnotated(md, "javax.enterprise.inject.Specializes");
	}

	public boolean isAnnotatedGenerated(ModifierDef md) {
		// Generated markers are read from source, through getGeneratedAnnotations, and not from
		// the class model.
		return isAnnotatedSourceAny(md, getGeneratedAnnotations());
	}

	public boolean isAnnotatedSource(ModifierDef md, String annotation) {
		// A null source node, or one that is not a body declaration, fails the instanceof test and
		// gives false.
		Node node = md.getSourceDefinition();
		if (node instanceof BodyDeclaration) {
			return JavaParserTools.isElementAnnotated((BodyDeclaration<?>)node, annotation);
		}
		return false;
	}

	/**
	 * @return annotations indicating generated code.
	 */
	public IList<String> getGeneratedAnnotations() {
		// A new list is built on each call. Both isAnnotatedGenerated overloads read their names
		// only through this method, so overriding it changes what counts as generated.
		return GapList.create("javax.annotation.Generated");
	}

	public boolean isAnnotatedSourceAny(ModifierDef md, IList<String> annotations) {
		Node node = md.getSourceDefinition();
		if (node instanceof BodyDeclaration) {
			// Stops at the first annotation name found on the source node.
			for (String annotation : annotations) {
				if (JavaParserTools.isElementAnnotated((BodyDeclaration<?>)node, annotation)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Does the same check as isAnnotatedGenerated(ModifierDef), for callers that already hold a
	 * JavaParser declaration.
	 */
	public boolean isAnnotatedGenerated(BodyDeclaration<?> bd) {
		IList<String> annotations = getGeneratedAnnotations();
		for (String annotation : annotations) {
			if (JavaParserTools.isElementAnnotated(bd, annotation)) {
				return true;
			}
		}
		return false;
	}

	// -------------------------------------------------------------------------

	static final String NAME_SuppressWarnings = ClassTools.getLocalNameByDot(SuppressWarnings.class.getName());

	public boolean isAnnotatedSuppressWarningUnused(ModifierDef fd) {
		// True only when @SuppressWarnings in the source lists "unused". Members without source
		// never match.
		return getAnnotatedSuppressWarnings(fd).contains(WARNING_Unused);
	}

	public boolean isAnnotatedSuppressWarningUnusedAnyMember(ClassDef cd) {
		// Scans declared methods first, then declared fields, and stops at the first member that
		// suppresses "unused".
		for (MethodDef md : cd.getDeclaredMethods()) {
			if (getAnnotatedSuppressWarnings(md).contains(WARNING_Unused)) return true;
		}
		for (FieldDef fd : cd.getDeclaredFields()) {
			if (getAnnotatedSuppressWarnings(fd).contains(WARNING_Unused)) return true;
		}
		return false;
	}

	static final String WARNING_Unused = "unused";

	/**
	 * Returns an empty list, never null, when there is no source node, so callers can call
	 * contains directly.
	 */
	public IList<String> getAnnotatedSuppressWarnings(ModifierDef cd) {
		Node node = cd.getSourceDefinition();
		if (node == null) return GapList.create();
		JavassistAnnotations.AnnotationSetCt ans = JavaParserTools.getAnnotations(node);
		return getAnnotatedSuppressWarnings(ans);
	}

	IList<String> getAnnotatedSuppressWarnings(JavassistAnnotations.AnnotationSetCt ans) {
		// The lookup uses NAME_SuppressWarnings, the simple name taken from SuppressWarnings.class
		// through getLocalNameByDot, not the qualified name.
		ReflectAnnotations.IAnnotationVal an = ans.getAnnotations().getByKey1(NAME_SuppressWarnings);
		// An empty list, not null, when the annotation is absent, which keeps
		// getAnnotatedSuppressWarnings(ModifierDef) null-free.
		if (an == null) return GapList.create();
		return AnnotationTools.getAnnotationStringListValue(an);
	}

	public String getAnnotationNamed(ModifierDef md) {
		// Null when @Named is absent. Otherwise it is whatever AnnotationTools reads as the
		// annotation's string value.
		return getAnnotationStringValue(md, "javax.inject.Named");
	}

	/**
	 * @param md
	 * @return transaction type
	 */
	public String getAnnotationTransaction(MethodDef md) {
		// The method's own annotation wins. Only when it gives null is the declaring class asked.
		// Example: a class with @Transactional and a value, and a method without it, returns the
		// class's value.
		String t = doGetAnnotationTransaction(md);
		if (t == null) {
			t = doGetAnnotationTransaction(md.getDeclaringClass());
		}
		return t;
	}

	protected String doGetAnnotationTransaction(ModifierDef md) {
		// When the first annotation name yields null, a second name is tried on the same element.
		String t = getAnnotationStringValue(md, "javax.transaction.Transactional");
		if (t == null) {
			t = getAnnotationStringValue(md, "javax.transaction.Transactional.TxType");
		}
		return t;
	}

	public <T> IList<T> getAnnotationListValue(ModifierDef md, String anno, Class<T> clazz) {
		AnnotationDef an = getAnnotationByType(md, anno);
		// Null means the annotation is absent. This lets callers tell a missing annotation apart
		// from an empty value list.
		if (an == null) return null;
		return AnnotationTools.getAnnotationListValue(an, clazz);
	}

	public IList<String> getAnnotationStringListValue(ModifierDef md, String anno) {
		AnnotationDef an = getAnnotationByType(md, anno);
		if (an == null) return null;
		return AnnotationTools.getAnnotationStringListValue(an);
	}

	public String getAnnotationStringValue(ModifierDef md, String anno) {
		AnnotationDef an = getAnnotationByType(md, anno);
		if (an == null) return null;
		return AnnotationTools.getAnnotationStringValue(an);
	}

	public Object getAnnotationValue(ModifierDef md, String anno) {
		AnnotationDef an = getAnnotationByType(md, anno);
		if (an == null) return null;
		return AnnotationTools.getAnnotationValue(an);
	}

	/**
	 * Reads one named parameter of the annotation. Null is returned both when the annotation is
	 * missing and when that parameter is not present, so a null result does not tell the two
	 * apart.
	 */
	public Object getAnnotationValue(ModifierDef md, String anno, String param) {
		AnnotationDef an = getAnnotationByType(md, anno);
		if (an == null) return null;
		ReflectAnnotations.IAnnotationParameter apd = an.getParameters().getByKey1(param);
		if (apd == null) return null;
		Object val = apd.getValue();
		return val;
	}

	public AnnotationDef getAnnotationByType(ModifierDef md, String anno) {
		// Reads md's annotations directly, not through getAnnotations. All value getters therefore
		// return null for an element without annotation data, whatever allowMissingTypes says.
		AnnotationsDef ans = md.getAnnotationsDef();
		if (ans == null) return null;
		AnnotationDef an = ans.getAnnotationByType(anno);
		return an;
	}

	// -------------------------------------------------------------------------

	public boolean isRunnableRunMethod(MethodDef md) {
		if (!analyzerMethods.isRunnableRunMethod(md)) return false;
		// Besides the method shape checked by analyzerMethods, the declaring class must inherit
		// Runnable, directly or indirectly. This step honours allowMissingTypes.
		if (!isClassInheriting(md.getDeclaringClass(), Runnable.class.getName(), false)) return false;
		return true;
	}

	public boolean isConcurrentAtomicType(ClassDef cd) {
		// Matches exact class names only, so a subclass of one of these types gives false.
		return ObjectTools.isOneOf(cd.getName(),
			"java.util.concurrent.atomic.AtomicBoolean",
			"java.util.concurrent.atomic.AtomicInteger",
			"java.util.concurrent.atomic.AtomicLong",
			"java.util.concurrent.atomic.AtomicReference",
			"java.util.concurrent.atomic.AtomicReferenceArray")
		;
	}

	public boolean isConcurrentCollectionType(ClassDef cd) {
		// Exact names only, as in isConcurrentAtomicType. Other concurrent collections give false.
		return ObjectTools.isOneOf(cd.getName(),
			"java.util.concurrent.ConcurrentHashMap",
			"java.util.concurrent.ConcurrentLinkedDeque",
			"java.util.concurrent.ConcurrentLinkedQueue",
			"java.util.concurrent.CopyOnWriteArrayList",
			"java.util.concurrent.CopyOnWriteArraySet")
		;
	}

	public boolean isMethodWithCreatingConcurrentCollectionType(MethodDef md) {
		// True if any method that md accesses is a constructor of one of the listed concurrent
		// collections.
		return ICollectionTools.containsIf(md.getAccessedMethods(), m -> isMethodCreatingConcurrentCollectionType(m));
	}

	public boolean isMethodCreatingConcurrentCollectionType(MethodDef md) {
		// A constructor stands for object creation, so only constructors of the listed types
		// count.
		return md.isConstructor() && isConcurrentCollectionType(md.getDeclaringClass());
	}

	public boolean isMethodWithCreatingConcurrentAtomicType(MethodDef md) {
		return ICollectionTools.containsIf(md.getAccessedMethods(), m -> isMethodCreatingConcurrentAtomicType(m));
	}

	public boolean isMethodAroundInvoke(MethodDef md) {
		return isAnnotated(md, "javax.interceptor.AroundInvoke");
	}

	public boolean isMethodCreatingConcurrentAtomicType(MethodDef md) {
		return md.isConstructor() && isConcurrentAtomicType(md.getDeclaringClass());
	}

	public boolean isMethodWithCreatingSynchronizedCollections(MethodDef md) {
		return ICollectionTools.containsIf(md.getAccessedMethods(), m -> isMethodCreatingSynchronizedCollection(m));
	}

	public boolean isMethodCreatingSynchronizedCollection(MethodDef md) {
		// The cheap name check comes first. A method named synchronizedFoo is still rejected below
		// unless it belongs to java.util.Collections.
		if (!md.getName().startsWith("synchronized")) return false;
		// With missing types allowed, a method that resolves to a declared method is replaced by
		// it before the class check. Otherwise md's own declaring class is used.
		MethodDef m = analyzerReflection.getDeclaredMethod(md);
		if (m != null && allowMissingTypes) {
			md = m;
		}
		// Example: a call to Collections.synchronizedList passes both checks and gives true. A
		// method of the same name on another class gives false.
		if (!"java.util.Collections".equals(md.getDeclaringClass().getName())) return false;
		return true;
	}

	public boolean isMethodCreatingUnmodifiableCollection(MethodDef md) {
		// Same steps as isMethodCreatingSynchronizedCollection, but with the prefix unmodifiable.
		if (!md.getName().startsWith("unmodifiable")) return false;
		MethodDef m = analyzerReflection.getDeclaredMethod(md);
		if (m != null && allowMissingTypes) {
			md = m;
		}
		if (!"java.util.Collections".equals(md.getDeclaringClass().getName())) return false;
		return true;
	}

	// -------------------------------------------------------------------------

	/**
	 * @param fd
	 * @param mode
	 * @param onlyDeclared
	 * @return list of used methods
	 * @see #getFieldAccessMemberPaths(FieldDef, AccessField.AccessMode, boolean, boolean)
	 */
	public IList<IList<MethodDef>> getFieldAccessMethodPaths(FieldDef fd, AccessField.AccessMode mode, boolean onlyDeclared) {
		// Calls the member-path variant with self false. The accessing method itself is not added
		// to the paths, and the member lists are cast to method lists.
		return CollectionTools.cast(getFieldAccessMemberPaths(fd, mode, onlyDeclared, false));
	}

	/**
	 * @param fd
	 * @param mode
	 * @param stopper
	 * @return list of used methods
	 * @see #getFieldAccessMemberPaths(FieldDef, AccessField.AccessMode, Predicate, boolean)
	 */
	public IList<IList<MethodDef>> getFieldAccessMethodPaths(FieldDef fd, AccessField.AccessMode mode, Predicate<MethodDef> stopper) {
		// Same as the overload above, but the caller supplies the stop predicate.
		return CollectionTools.cast(getFieldAccessMemberPaths(fd, mode, stopper, false));
	}

	/**
	 * Analyzes the path how a field is accessed by other (or same) methods.
	 *
	 * @param fd
	 * @param mode access mode
	 * @param onlyDeclared only methods of same class
	 * @param self include the method accessing the field
	 * @return list of paths
	 */
	public IList<IList<MethodDef>> getFieldAccessMemberPaths(FieldDef fd, AccessField.AccessMode mode, boolean onlyDeclared, boolean self) {
		// With onlyDeclared, analysis stops at any method whose declaring ClassDef is not the same
		// object as the field's, compared by reference. Otherwise Predicates.deny() is passed as
		// the stop predicate.
		Predicate<MethodDef> stopper = onlyDeclared ? m -> m.getDeclaringClass() != fd.getDeclaringClass() : Predicates.deny();
		return getFieldAccessMemberPaths(fd, mode, stopper, self);
	}

	/**
	 * Analyzes the path how a field is accessed by other (or same) methods.
	 *
	 * @param fd
	 * @param mode access mode
	 * @param stopPredicate methods to stop analysis
	 * @param self include the method accessing the field
	 * @return list of paths
	 */
	public IList<IList<MethodDef>> getFieldAccessMemberPaths(FieldDef fd, AccessField.AccessMode mode, Predicate<MethodDef> stopPredicate, boolean self) {
		// A new analysis object is built on each call. The paths come from getCalledByPaths and
		// are cast to lists of MethodDef.
		JavaAnalyzerTools.MethodCalledByAnalysis cba = new JavaAnalyzerTools.MethodCalledByAnalysis().setStopPredicate(stopPredicate);
		return CollectionTools.cast(cba.getCalledByPaths(fd, mode, self));
	}

}
