/*
 * Converts annotation data read through Javassist into the analyzer's AnnotationsDef,
 * AnnotationDef and AnnotationParameterDef objects, and fills in annotation default values. The
 * getAnnotationSet overloads read the declared annotations of a class, field or behavior and pass
 * them to applyDefaultAnnotations. That step finds each annotation type's CtClass, analyzing the
 * class on demand through the loader, adds any missing default parameters and recurses into nested
 * annotations. convertAnnotationSet then turns such a set into defs, resolving every class name it
 * meets to a ClassDef in the owner's module through the loader given to the constructor.
 */
package org.zalsario.brownies.javassist.analyzer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtField;

import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.Key1List;
import org.zalsario.brownies.core.CollectionTools;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.objects.Array;
import org.zalsario.brownies.core.reflect.IReflection.IClassRefType;
import org.zalsario.brownies.core.reflect.ReflectAnnotations.IAnnotationParameter;
import org.zalsario.brownies.core.reflect.ReflectAnnotations.IAnnotationSet;
import org.zalsario.brownies.core.reflect.ReflectAnnotations.IAnnotationVal;
import org.zalsario.brownies.javassist.JavassistAnnotations;
import org.zalsario.brownies.javassist.JavassistAnnotations.AnnotationParameterCt;
import org.zalsario.brownies.javassist.JavassistAnnotations.AnnotationSetCt;
import org.zalsario.brownies.javassist.JavassistAnnotations.AnnotationValCt;
import org.zalsario.brownies.javassist.JavassistReflection.ReferencedCtClass;
import org.zalsario.brownies.javassist.analyzer.AnalyzerReflection.ReferencedClassDef;
import org.slf4j.Logger;

public class ApplicationLoaderAnnotations {
	static final Logger LOG = LogbackTools.getLogger();

	ApplicationLoader applicationLoader;

	ApplicationLoaderAnnotations(ApplicationLoader applicationLoader) {
		this.applicationLoader = applicationLoader;
	}

	public AnnotationDef getDefaultAnnotation(ClassDef cd) {
		// Default values come from the annotation type's own class, so cd must already have its
		// CtClass.
		assert cd.ctClass != null;
		IAnnotationVal av = JavassistAnnotations.getDefaultAnnotationValue(cd.ctClass);
		return convertDefaultAnnotationVal(av, cd);
	}

	public AnnotationsDef convertAnnotationSet(IAnnotationSet ans, IHasAnnotations ae, boolean declared) {
		Key1List<IAnnotationVal, String> avs = ans.getAnnotations();

		// Build mapping of key to all annotation values with this key
		Map<String, IList<IAnnotationVal>> avMap = new HashMap<>();
		for (String key : avs.getDistinctKeys1()) {
			// Keys come from getDistinctKeys1, so each key is inserted exactly once with all
			// values sharing it.
			avMap.computeIfAbsent(key, (k) -> avs.getAllByKey1(key));
		}

		// Create annotations using map set before
		AnnotationsDef ads = new AnnotationsDef(ae);
		Function<IAnnotationVal, String> mapper = avs.getKey1Mapper();
		for (IAnnotationVal av : avs) {
			String key = mapper.apply(av);
			IList<IAnnotationVal> vals = avMap.get(key);

			// If same annotation class referenced several times we add a suffix to ensure unique name.
			int index = (vals.size() > 1 ? CollectionTools.indexOfIdentity(vals, av) : -1);
			// Example: two @Foo values get indexes 0 and 1 and the names "Foo:0" and "Foo:1",
			// while a lone value gets -1 and keeps the plain class name. Identity is used so that
			// repeats with equal content still get distinct indexes.
			AnnotationDef ad = convertAnnotationVal(av, index, ads, ae.getDeclaringModule());
			// The declared flag comes from the caller and is the same for every annotation in this
			// set.
			ad.declared = declared;
			ads.getAnnotationsTyped().add(ad);
		}
		return ads;
	}

	AnnotationDef convertDefaultAnnotationVal(IAnnotationVal av, ClassDef cd) {
		ModuleDef ud = cd.getModule();
		// A default annotation has no parent and takes the annotation class's own name; its
		// parameters resolve classes in cd's module.
		AnnotationDef ad = new AnnotationDef(cd.getClassName(), null, cd);
		for (IAnnotationParameter ap : av.getParameters()) {
			AnnotationParameterDef apd = convertAnnotationParameter(ap, ad, ud);
			ad.getParametersTyped().add(apd);
		}
		return ad;
	}

	AnnotationDef convertAnnotationVal(IAnnotationVal av, int index, AnnotationBaseDef parent, ModuleDef pm) {
		String cn = av.getType().getClassName();
		// The annotation type is resolved in the owner's module pm, and the resulting ClassDef
		// supplies the name.
		ClassDef cd = applicationLoader.getOrCreateClassFromModule(pm, cn);

		String name = cd.getClassName();
		if (index != -1) {
			name += ":" + index;
		}

		AnnotationDef ad = new AnnotationDef(name, parent, cd);
		for (IAnnotationParameter ap : av.getParameters()) {
			AnnotationParameterDef apd = convertAnnotationParameter(ap, ad, pm);
			ad.getParametersTyped().add(apd);
		}
		return ad;
	}

	AnnotationParameterDef convertAnnotationParameter(IAnnotationParameter ap, AnnotationDef parent, ModuleDef pm) {
		IClassRefType<?> type = ap.getType();
		String name = ap.getName();
		Object value = ap.getValue();

		AnnotationParameterDef apd = new AnnotationParameterDef(parent, name);
		// For array values each element is converted with its position as index, so nested
		// annotations in an array are named with ":0", ":1" and so on; a scalar value uses -1.
		if (value instanceof Array) {
			@SuppressWarnings("unchecked")
			Array<Object> array = (Array<Object>) value;
			for (int i = 0; i < array.size(); i++) {
				Object val = array.get(i);
				val = doConvert(type, val, i, apd, pm);
				// Converted elements are written back into the same array object that setData
				// later stores.
				array.set(i, val);
			}
		} else {
			value = doConvert(type, value, -1, apd, pm);
		}

		String cn = type.getClassName();
		// The parameter's declared type is also resolved to a ClassDef and wrapped as its type
		// reference.
		ClassDef cd = applicationLoader.getOrCreateClassFromModule(pm, cn);
		ReferencedClassDef rcd = new ReferencedClassDef(cd);
		apd.setData(rcd, value);

		return apd;
	}

	Object doConvert(IClassRefType<?> type, Object value, int index, AnnotationParameterDef apd, ModuleDef pm) {
		// For Class-typed parameters, a String value is replaced by its ClassDef and any other
		// value is left as it is.
		if (type.getClassName().equals("java.lang.Class")) {
			if (value instanceof String) {
				// Class of the annotation parameter is still a String
				String cn = (String) value;
				value = applicationLoader.getOrCreateClassFromModule(pm, cn);
			}
		} else if (value instanceof IAnnotationVal) {
			// Nested annotations are converted recursively with the parameter def as parent;
			// values of any other kind are returned unchanged.
			value = convertAnnotationVal((IAnnotationVal) value, index, apd, pm);
		}
		return value;
	}

	AnnotationSetCt getAnnotationSet(CtClass cc) {
		AnnotationSetCt ans = JavassistAnnotations.getDeclaredAnnotationSet(cc);
		// Defaults are merged before returning, so callers always see complete parameter sets.
		applyDefaultAnnotations(ans);
		return ans;
	}

	AnnotationSetCt getAnnotationSet(CtField cf) {
		AnnotationSetCt ans = JavassistAnnotations.getDeclaredAnnotationSet(cf);
		applyDefaultAnnotations(ans);
		return ans;
	}

	AnnotationSetCt getAnnotationSet(CtBehavior cb) {
		AnnotationSetCt ans = JavassistAnnotations.getDeclaredAnnotationSet(cb);
		applyDefaultAnnotations(ans);
		return ans;
	}

	IList<AnnotationSetCt> getParameterAnnotationSet(CtBehavior cb)  {
		IList<AnnotationSetCt> anss = JavassistAnnotations.getDeclaredParameterAnnotationSet(cb);
		anss.forEach(this::applyDefaultAnnotations);
		return anss;
	}

	void applyDefaultAnnotations(AnnotationSetCt ans) {
		for (AnnotationValCt an : ans.getAnnotationsTyped()) {
			applyDefaultAnnotation(an);
		}
	}

	void applyDefaultAnnotation(AnnotationValCt an) {
		ReferencedCtClass type = an.getType();

		// Find corresponding CtClass
		CtClass cc = type.getClassObject();
		// getClassObject can return null when the annotation type has no CtClass yet.
		if (cc == null) {
			// Try to load on demand
			ClassDef cd = applicationLoader.doAnalyzeClass(type.getClassName());
			if (cd != null) {
				cc = cd.getCtClass();
			}
		}
		if (cc == null) {
			// Give up, no corresponding CtClass
			return;
		}

		// Merge default parameter values with current parameter values
		AnnotationValCt an2 = JavassistAnnotations.getDefaultAnnotationValue(cc);
		for (AnnotationParameterCt ap2 : an2.getParametersTyped()) {
			// Only missing parameters are added, so explicitly given values take precedence over
			// defaults.
			if (!an.getParametersTyped().containsKey1(ap2.getName())) {
				// Parameter set is missing default value
				an.getParametersTyped().add(ap2);
			}

			// The branch follows the default value's kind, but recursion uses the current
			// parameter, which exists here because a missing one was just added.
			if (ap2.getValue() instanceof AnnotationValCt) {
				// Handle embedded annotations
				AnnotationParameterCt ap = an.getParametersTyped().getByKey1(ap2.getName());
				applyDefaultAnnotation((AnnotationValCt) ap.getValue());
			} else if (ap2.getValue() instanceof Array) {
				// Handle array of embedded annotations
				AnnotationParameterCt ap = an.getParametersTyped().getByKey1(ap2.getName());
				@SuppressWarnings("unchecked")
				Array<Object> ar = (Array<Object>) ap.getValue();
				for (int i = 0; i < ar.size(); i++) {
					Object v = ar.get(i);
					// Array elements that are not annotations need no defaults and are skipped.
					if (v instanceof AnnotationValCt) {
						applyDefaultAnnotation((AnnotationValCt) v);
					}
				}
			}
		}
	}

}
