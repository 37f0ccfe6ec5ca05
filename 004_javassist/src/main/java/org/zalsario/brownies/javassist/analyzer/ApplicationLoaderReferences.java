/*
 * Collects the ClassDef instances that a class, field or method refers to, gathered in hash sets
 * so repeated references collapse. The single-argument getClassReferences applies every
 * ClassReferencesMode to the class itself, then to its declared fields and methods when the
 * loader's config enables them. The two-argument overload hands each selected mode to its own
 * helper. Classes known only by name, from generic signatures or annotations, are resolved through
 * the shared ApplicationLoader against the element's declaring module, and that lookup may create
 * them.
 */
package org.zalsario.brownies.javassist.analyzer;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.reflect.IReflection;
import org.zalsario.brownies.core.reflect.ReflectSignature;

public class ApplicationLoaderReferences {
	ApplicationLoader applicationLoader;
	JavaAnalyzer.Config config;

	public ApplicationLoaderReferences(ApplicationLoader applicationLoader) {
		this.applicationLoader = applicationLoader;
		// The config reference is taken once here, so this object keeps using the config object
		// the loader held at construction time.
		this.config = applicationLoader.config;
	}

	/**
	 * Return all classes referenced by provided ClassDef.
	 */
	public Set<ClassDef> getClassReferences(ClassDef cd) {
		EnumSet<ClassReferencesMode> crms = ClassReferencesMode.all();
		Set<ClassDef> cds = new HashSet<>();
		cds.addAll(getClassReferences(cd, crms));
		if (this.config.analyzeFields) {
			for (FieldDef fd : cd.getDeclaredFields()) {
				cds.addAll(getClassReferences(fd, crms));
			}
		}
		if (this.config.analyzeMethods) {
			for (MethodDef md : cd.getDeclaredMethods()) {
				cds.addAll(getClassReferences(md, crms));
			}
		}
		return cds;
	}

	/**
	 * Return all classes referenced by provided element wrt. to provided modes.
	 */
	public Set<ClassDef> getClassReferences(ModifierDef dd, EnumSet<ClassReferencesMode> crms) {
		Set<ClassDef> cds = new HashSet<>();
		// GenericInterface includes the plain interface references, so either mode adds the
		// supertypes, the field type or the signature types.
		if (crms.contains(ClassReferencesMode.Interface) || crms.contains(ClassReferencesMode.GenericInterface)) {
			cds.addAll(getReferencedClassesInterface(dd));
		}
		if (crms.contains(ClassReferencesMode.GenericInterface)) {
			cds.addAll(getClassReferencesGenerics(dd));
		}
		if (crms.contains(ClassReferencesMode.Annotations)) {
			cds.addAll(getClassReferencesAnnotations(dd));
		}
		// Body references exist only for methods and may be null, in which case nothing is added
		// for the implementation mode.
		if (dd instanceof MethodDef && crms.contains(ClassReferencesMode.Implementation)) {
			MethodDef md = (MethodDef) dd;
			if (md.referencedClassesByBody != null) {
				cds.addAll(md.referencedClassesByBody);
			}
		}
		return cds;
	}

	Set<ClassDef> getReferencedClassesInterface(ModifierDef dd) {
		if (dd instanceof ClassDef) {
			return getReferencedClassesInterface((ClassDef) dd);
		} else if (dd instanceof FieldDef) {
			return getReferencedClassesInterface((FieldDef) dd);
		} else if (dd instanceof MethodDef) {
			return getReferencedClassesInterface((MethodDef) dd);
		} else {
			// Only classes, fields and methods are expected here; any other ModifierDef subtype
			// fails with this error.
			throw new AssertionError();
		}
	}

	Set<ClassDef> getReferencedClassesInterface(ClassDef cd) {
		Set<ClassDef> cds = new HashSet<>();
		ClassDef sc = cd.getSuperclass();
		// A class without a superclass, or with a null interface list, simply contributes fewer
		// entries.
		if (sc != null) {
			cds.add(sc);
		}
		IList<ClassDef> ifs = cd.getInterfaces();
		if (ifs != null) {
			cds.addAll(ifs);
		}
		return cds;
	}

	Set<ClassDef> getReferencedClassesInterface(FieldDef fd) {
		return Collections.singleton(fd.getFieldType());
	}

	Set<ClassDef> getReferencedClassesInterface(MethodDef md) {
		Set<ClassDef> cds = new HashSet<>();
		cds.add(md.getReturnType());
		// Parameter and exception types join the return type; a type used several times in one
		// signature ends up once in the set.
		md.getParameters().forEach(pd -> cds.add(pd.getParamType()));

		IList<ClassDef> ets = md.getExceptionTypes();
		if (ets != null) {
			ets.forEach(cd -> cds.add(cd));
		}
		return cds;
	}

	Set<ClassDef> getClassReferencesGenerics(IHasGenerics md) {
		Set<ClassDef> cds = new HashSet<>();

		ReflectSignature.IGeneric gt = md.getGenericType();
		if (gt != null) {
			Collection<String> refClasses = gt.getRefClasses();
			for (String cn : refClasses) {
				// Each class name from the generic signature is looked up, or created, in the
				// element's declaring module, so this call can add classes to the loader.
				ClassDef cd = applicationLoader.getOrCreateClassFromModule(md.getDeclaringModule(), cn);
				cds.add(cd);
			}
		}
		return cds;
	}

	Set<ClassDef> getClassReferencesAnnotations(IHasAnnotations md) {
		Set<ClassDef> cds = new HashSet<>();
		AnnotationsDef ads = md.getAnnotationsDef();
		if (ads != null) {
			// The raw cast views the annotation references as IClassType; entries that are already
			// ClassDef are used as they are, and the others are resolved by class name in the
			// declaring module.
			Set<IReflection.IClassType> crs = (Set<IReflection.IClassType>) (Set) ads.getReferencedClasses();
			for (IReflection.IClassType cr : crs) {
				ClassDef cd;
				if (cr instanceof ClassDef) {
					cd = ((ClassDef) cr);
				} else {
					cd = applicationLoader.getOrCreateClassFromModule(md.getDeclaringModule(), cr.getClassName());
				}
				cds.add(cd);
			}
		}
		return cds;
	}
}
