/*
 * Answers structural queries about a ClassDef for an ApplicationLoader: its superclass, enclosing
 * class and method, interfaces, nested classes, and transitive classes, interfaces and types. Each
 * query first calls getCtClass, which analyzes the class by name so that its ctClass gets filled.
 * If ctClass is still null, config.missingMode decides between returning null, throwing, or
 * returning an empty list. For related names, LAZY loading mode only gets or creates a ClassDef in
 * the referring class's module, while any other mode analyzes each name through doAnalyzeClass.
 * Transitive queries go through one shared AnalyzerReflection, and its result is flattened into a
 * list.
 */
package org.zalsario.brownies.javassist.analyzer;

import javassist.CtClass;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.reflect.ClassType;
import org.zalsario.brownies.core.reflect.IReflection;
import org.zalsario.brownies.core.reflect.ReflectSignature;
import org.zalsario.brownies.javassist.JavassistReflection;
import org.zalsario.brownies.javassist.JavassistTools;
import org.zalsario.brownies.javassist.analyzer.AnalyzerReflection;
import org.slf4j.Logger;

/**
 * ApplicationLoader for Classes.
 * 
 */
public class ApplicationLoaderClass {
	static final Logger LOG = LogbackTools.getLogger();

	static final JavassistReflection javassistReflection = new JavassistReflection();
	/**
	 * One static instance shared by every loader in the JVM, used for the transitive type queries
	 * and the assignability checks.
	 */
	static final AnalyzerReflection analyzerReflection = new AnalyzerReflection();

	ApplicationLoader applicationLoader;
	/**
	 * Holds the config reference the loader had at construction, so replacing the loader's config
	 * object later is not seen here.
	 */
	JavaAnalyzer.Config config;

	ApplicationLoaderClass(ApplicationLoader applicationLoader) {
		this.applicationLoader = applicationLoader;
		this.config = applicationLoader.config;
	}

	/**
	 * Only forces analysis as a side effect, then returns the same object that was passed in.
	 */
	ClassDef getClassDefined(ClassDef cd) {
		getCtClass(cd);
		return cd;
	}

	ClassDef getSuperclass(ClassDef cd) {
		CtClass cc = getCtClass(cd);
		if (cc == null) {
			return getMissingClass();
		}

		String cn = JavassistTools.getSuperclassName(cc);
		if (cn == null) {
			return null;
		}

		// A superclass entry always names a class, so the lazily created ClassDef can be typed as
		// CLASS without analyzing it.
		if (config.loadingMode == JavaAnalyzer.LoadingMode.LAZY) {
			ClassDef newCd = toClassDef(cn, cd);
			newCd.classType = ClassType.CLASS;
			return newCd;
		} else {
			return analyzeClass(cn);
		}
	}

	ClassDef getEnclosingClass(ClassDef cd) {
		CtClass cc = getCtClass(cd);
		if (cc == null) {
			return getMissingClass();
		}

		String cn = JavassistTools.getEnclosingClassName(cc);
		if (cn == null) {
			return null;
		}

		if (config.loadingMode == JavaAnalyzer.LoadingMode.LAZY) {
			return toClassDef(cn, cd);
		} else {
			return analyzeClass(cn);
		}
	}

	MethodDef getEnclosingMethod(ClassDef cd) {
		CtClass cc = getCtClass(cd);
		if (cc == null) {
			// The generic return type of getMissingClass lets the same missing-class handling
			// return a MethodDef here.
			return getMissingClass();
		}

		ReflectSignature.Signatures ss = JavassistTools.getEnclosingMethodBytecodeSignature(cc);
		if (ss == null) {
			return null;
		}

		// The enclosing-method attribute gives the class as a bytecode signature, which must be
		// turned into a Java name before it can be looked up.
		String cn = ReflectSignature.getJavaSignatureFromBytecodeSignature(ss.classSignature);
		ClassDef cd2;
		if (config.loadingMode == JavaAnalyzer.LoadingMode.LAZY) {
			cd2 = toClassDef(cn, cd);
		} else {
			cd2 = analyzeClass(cn);
		}
		// The method is found by name and bytecode signature, and is created with its parameter
		// and return types if it has not been seen before.
		MethodDef md = applicationLoader.applicationLoaderMethods.getOrCreateMethodByAccess(cd2, ss.memberSignature, ss.methodSignature);
		return md;
	}

	IList<ClassDef> getInterfaces(ClassDef cd) {
		CtClass cc = getCtClass(cd);
		if (cc == null) {
			return getMissingClasses();
		}

		IList<String> cns = JavassistTools.getInterfaceNames(cc);
		if (config.loadingMode == JavaAnalyzer.LoadingMode.LAZY) {
			IList<ClassDef> interfaceCds = cns.map(c -> toClassDef(c, cd));
			// Names from the interfaces table can only be interfaces, so each lazily created
			// ClassDef is marked INTERFACE.
			interfaceCds.forEach(c -> c.classType = ClassType.INTERFACE);
			return interfaceCds;
		} else {
			// Classes that fail to analyze come back as null and are dropped, so the result can be
			// shorter than the list of names.
			return cns.mapFilter(cn -> analyzeClass(cn), c -> c != null);
		}
	}

	IList<ClassDef> getNestedClasses(ClassDef cd) {
		CtClass cc = getCtClass(cd);
		if (cc == null) {
			return getMissingClasses();
		}

		IList<String> cns = JavassistTools.getNestedClassNames(cc);
		if (config.loadingMode == JavaAnalyzer.LoadingMode.LAZY) {
			// Unlike interfaces, nested classes get no classType here.
			IList<ClassDef> interfaceCds = cns.map(c -> toClassDef(c, cd));
			return interfaceCds;
		} else {
			return cns.mapFilter(cn -> analyzeClass(cn), c -> c != null);
		}
	}

	IList<ClassDef> getAllClasses(ClassDef cd) {
		CtClass cc = getCtClass(cd);
		if (cc == null) {
			// The CtClass is only checked for presence, because the transitive walk itself runs on
			// ClassDefs.
			return getMissingClasses();
		}

		IReflection.IReferencedClasses<ClassDef> rcs = analyzerReflection.getAllClasses(cd);
		return getClassDefs(rcs);
	}

	IList<ClassDef> getAllInterfaces(ClassDef cd) {
		CtClass cc = getCtClass(cd);
		if (cc == null) {
			return getMissingClasses();
		}

		IReflection.IReferencedClasses<ClassDef> rcs = analyzerReflection.getAllInterfaces(cd);
		return getClassDefs(rcs);
	}

	IList<ClassDef> getAllTypes(ClassDef cd) {
		CtClass cc = getCtClass(cd);
		if (cc == null) {
			return getMissingClasses();
		}

		IReflection.IReferencedClasses<ClassDef> rcs = analyzerReflection.getAllTypes(cd);
		return getClassDefs(rcs);
	}

	Boolean isAssignable(ClassDef assignClass, ClassDef objClass) {
		return analyzerReflection.isAssignable(assignClass, objClass);
	}

	Boolean isInstance(ClassDef instClass, ClassDef objClass) {
		return analyzerReflection.isInstance(instClass, objClass);
	}

	public ClassDef getArrayComponentType(ClassDef cd) {
		String name = ReflectSignature.getJavaSignatureArrayComponentType(cd.getName());
		// Expects cd to name an array type, because a non-array name yields null here.
		assert name != null;
		return applicationLoader.getOrCreateClassFromModule(cd.getDeclaringModule(), name);
	}

	@SuppressWarnings("unchecked")
	<T> T getMissingClass() {
		// For a single class, USE_DEFAULT behaves like RETURN_NULL, and only the list variant
		// below has a default value.
		switch (config.missingMode) {
			case RETURN_NULL:
				return null;
			case THROW_EXCEPTION:
				throw CheckTools.error();
			case USE_DEFAULT:
				return null;
			default:
				throw new AssertionError();
		}
	}

	@SuppressWarnings("unchecked")
	<T> IList<T> getMissingClasses() {
		switch (config.missingMode) {
			case RETURN_NULL:
				return null;
			case THROW_EXCEPTION:
				throw CheckTools.error();
			case USE_DEFAULT:
				// USE_DEFAULT gives a new empty list, so callers can iterate without a null check.
				return (IList<T>) GapList.create();
			default:
				throw new AssertionError();
		}
	}

	ClassDef toClassDef(String cn, ClassDef refCd) {
		// The name is resolved in the module of the referring class, not in a module looked up for
		// the name itself.
		return applicationLoader.getOrCreateClassFromModule(refCd.getDeclaringModule(), cn);
	}

	ClassDef analyzeClass(String cn) {
		return applicationLoader.doAnalyzeClass(cn);
	}

	/**
	 * Relies on doAnalyzeClass filling ctClass on this same ClassDef instance, and returns null if
	 * the class could not be loaded.
	 */
	CtClass getCtClass(ClassDef cd) {
		// Ensure that we have retrieved CtClass object
		analyzeClass(cd.getName());
		return cd.ctClass;
	}

	/**
	 * The result keeps the order of rcs.getClasses() and asserts that every entry has a resolved
	 * ClassDef.
	 */
	IList<ClassDef> getClassDefs(IReflection.IReferencedClasses<ClassDef> rcs) {
		IList<ClassDef> cds = GapList.create();
		for (IReflection.IReferencedClass<ClassDef> rc : rcs.getClasses()) {
			ClassDef cd = rc.getClassObject();
			assert cd != null;
			cds.add(cd);
		}
		return cds;
	}

}
