/*
 * Merges several ApplicationDef graphs into one target, matching modules, packages, classes,
 * fields and methods by name. merge runs a copy phase for each source, which moves elements into
 * the target maps and queues new packages and whichever class instances end up registered. It then
 * runs a link phase, which rewrites every queued element's parent, type and access references to
 * the instance the target registers under the same name. The target and both queues are fields
 * that are never reset, so a second call keeps adding to the same target. The check methods are
 * assertion-only consistency tests for a merged application.
 */
package org.zalsario.brownies.javassist.analyzer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.Key2Set;

/**
 * Merge {@link ApplicationDef} elements into one.
 * The qualified name of all elements is used to identify common elements.
 */
public class ApplicationMerger {

	/**
	 * Target application, created from the first source and kept for all later sources.
	 */
	ApplicationDef tgtAd;
	/**
	 * Elements queued during the copy phase; linking waits until every source is copied, because a
	 * reference may point at an element that a later source adds or replaces.
	 */
	IList<PackageDef> linkPds = GapList.<PackageDef>create();
	IList<ClassDef> linkCds = GapList.<ClassDef>create();

	/**
	 * Merge ApplicationDef elements into one.
	 * 
	 * @param ads ApplicationDef elements to merge
	 * @return merged ApplicationDef.
	 */
	public ApplicationDef merge(Collection<ApplicationDef> ads) {
		for (ApplicationDef ad : ads) {
			if (tgtAd == null) {
				tgtAd = new ApplicationDef();
				// The target uses the loader of the first application, which looks up and creates
				// classes in the target from now on.
				tgtAd.applicationLoader = ad.getApplicationLoader();
				tgtAd.applicationLoader.javaAnalyzer.app = tgtAd;
			}
			// The first source is merged like all others, so its elements are re-parented to the
			// target as well.
			merge(ad);
		}

		// Both link passes resolve references against the finished target maps.
		linkPackages(linkPds);
		linkClasses(linkCds);
		return tgtAd;
	}

	/**
	 * The check methods do all their work in assert statements, so they test nothing unless
	 * assertions are enabled. They verify that every class, field, method and parameter reports
	 * app as its application and the expected owner as its parent.
	 */
	boolean check(ApplicationDef app) {
		app.classes.forEach(cd -> checkClass(app, cd));
		return true;
	}

	boolean checkClass(ApplicationDef app, ClassDef cd) {
		doCheckClass(app, cd);

		cd.fields.forEach(fd -> checkField(app, cd, fd));
		cd.methods.forEach(md -> checkMethod(app, cd, md));

		return true;
	}

	boolean doCheckClass(ApplicationDef app, ClassDef cd) {
		assert cd.getApplication() == app;
		assert cd.getDeclaringModule().getApplication() == app;
		assert cd.getDeclaringPackage().getApplication() == app;
		return true;
	}

	boolean checkField(ApplicationDef app, ClassDef cd, FieldDef fd) {
		assert fd.getApplication() == app;
		assert fd.getDeclaringModule().getApplication() == app;
		assert fd.getDeclaringPackage().getApplication() == app;
		assert fd.getDeclaringClass() == cd;
		assert fd.getImplementingClass() == cd;
		assert fd.getParent() == cd;
		return true;
	}

	boolean checkMethod(ApplicationDef app, ClassDef cd, MethodDef md) {
		assert md.getApplication() == app;
		assert md.getDeclaringModule().getApplication() == app;
		assert md.getDeclaringPackage().getApplication() == app;
		assert md.getDeclaringClass() == cd;
		assert md.getImplementingClass() == cd;
		assert md.getParent() == cd;

		md.parameters.forEach(pd -> checkParameter(app, cd, md, pd));

		return true;
	}

	boolean checkParameter(ApplicationDef app, ClassDef cd, MethodDef md, ParameterDef pd) {
		assert pd.getApplication() == app;
		assert pd.getDeclaringModule().getApplication() == app;
		assert pd.getDeclaringPackage().getApplication() == app;
		assert pd.getDeclaringClass() == cd;
		assert pd.getImplementingClass() == cd;
		assert pd.getParent() == md;
		assert pd.getDeclaringMethod() == md;

		// The parameter type gets only the class-level check, so it too must belong to app.
		doCheckClass(app, pd.getParamType());
		return true;
	}

	/**
	 * Copies one source into the target; the copied elements still point into their source graph
	 * until the link phase rewrites them.
	 */
	void merge(ApplicationDef srcAd) {
		mergeLinkModules(srcAd);
		mergeLinkSourceModules(srcAd);
		mergeLinkSources(srcAd);
		mergePackages(srcAd);
		mergeClasses(srcAd);
	}

	void mergeLinkModules(ApplicationDef srcAd) {
		for (ModuleDef srcUd : srcAd.modules) {
			ModuleDef tgtUd = tgtAd.modules.getByKey1(srcUd.getQualifiedName());
			// A source module is taken when the target has none with that qualified name, or when
			// the target's entry has an empty name; otherwise the module already in the target is
			// kept and the source one is not added.
			if ((tgtUd == null) || ("".equals(tgtUd.getName()))) {
				srcUd.app = tgtAd;
				tgtAd.modules.put(srcUd);
			}
		}
	}

	void mergeLinkSourceModules(ApplicationDef srcAd) {
		for (SourceModuleDef srcOd : srcAd.sourceModules) {
			// Source modules and sources are put and re-parented with no name check, unlike
			// modules.
			srcOd.app = tgtAd;
			tgtAd.sourceModules.put(srcOd);
		}
	}

	void mergeLinkSources(ApplicationDef srcAd) {
		for (SourceDef srcSd : srcAd.sources) {
			srcSd.getModule().app = tgtAd;

			tgtAd.sources.put(srcSd);
		}
	}

	void mergePackages(ApplicationDef srcAd) {
		for (PackageDef srcPd : srcAd.packages) {
			// Only packages that add accepts are queued for linking.
			if (tgtAd.packages.add(srcPd)) {
				linkPds.add(srcPd);
			}
		}
	}

	void mergeClasses(ApplicationDef srcAd) {
		for (ClassDef srcCd : srcAd.classes) {
			// When both sides have the class, the instance with a CtClass wins. It is registered
			// under the name and receives the other instance's data, so the argument order of
			// mergeClass flips between the two branches. The instance that stays registered is the
			// one queued.
			ClassDef tgtCd = tgtAd.classes.getByKey1(srcCd.getQualifiedName());
			if (tgtCd == null) {
				tgtAd.classes.put(srcCd);
				linkCds.add(srcCd);
			} else {
				if (srcCd.getCtClass() != null) {
					tgtAd.classes.put(srcCd);
					mergeClass(tgtCd, srcCd);
					linkCds.add(srcCd);
				} else {
					mergeClass(srcCd, tgtCd);
					linkCds.add(tgtCd);
				}
			}
		}
	}

	void mergeClass(ClassDef srcCd, ClassDef tgtCd) {
		// A class whose module has an empty name takes the other instance's parent module.
		if ("".equals(tgtCd.getDeclaringModule().getName())) {
			tgtCd.parentModule = srcCd.parentModule;
		}

		// References are not yet linked to their target classes here,
		// this is done later by linkClasses -> linkClass
		tgtCd.referencedClasses.addAll(srcCd.referencedClasses);

		mergeFields(srcCd, tgtCd);
		mergeMethods(srcCd, tgtCd);
	}

	void mergeFields(ClassDef srcCd, ClassDef tgtCd) {
		for (FieldDef srcFd : srcCd.fields) {
			FieldDef tgtFd = tgtCd.fields.getByKey1(srcFd.getName());
			// A source field is put when the target lacks that name or when the source field is
			// bytecode-defined, so bytecode definitions take precedence.
			if ((tgtFd == null) || srcFd.isBytecodeDefined()) {
				tgtCd.fields.put(srcFd);
			}
		}
	}

	void mergeMethods(ClassDef srcCd, ClassDef tgtCd) {
		for (MethodDef srcMd : srcCd.methods) {
			// Methods match by typed name, so overloads stay apart; the same bytecode precedence
			// applies as for fields.
			MethodDef tgtMd = tgtCd.methods.getByKey1(srcMd.getTypedName());
			if ((tgtMd == null) || srcMd.isBytecodeDefined()) {
				tgtCd.methods.put(srcMd);
			}

			// For a method both sides had, the access records of the source method are added to
			// those of the target's previous method.
			if (tgtMd != null) {
				// References are not yet linked to their target elements here,
				// this is done later by linkClasses -> linkClass
				tgtMd.accessMethods.addAll(srcMd.accessMethods);
				tgtMd.accessFields.addAll(srcMd.accessFields);
			}
		}
	}

	void linkPackages(IList<PackageDef> srcPds) {
		for (PackageDef srcPd : srcPds) {
			linkPackage(srcPd);
		}
	}

	void linkPackage(PackageDef srcPd) {
		IList<ModuleDef> parentModules = srcPd.parentModules;
		for (int i = 0; i < parentModules.size(); i++) {
			// Each entry is replaced in place by the target module with the same qualified name.
			parentModules.set(i, getTargetModule(parentModules.get(i)));
		}

		srcPd.parentPackage = getTargetPackage(srcPd.parentPackage);
	}

	void linkClasses(IList<ClassDef> srcCds) {
		for (ClassDef srcCd : srcCds) {
			linkClass(srcCd);
		}
	}

	void linkClass(ClassDef srcCd) {
		srcCd.parentModule = getTargetModule(srcCd.parentModule);
		srcCd.parentPackage = getTargetPackage(srcCd.parentPackage);
		srcCd.parentClass = getTargetClass(srcCd.parentClass);
		ClassDef tgtCd = getTargetClass(srcCd);

		linkReferencedClasses(srcCd, tgtCd);

		for (FieldDef fd : srcCd.fields) {
			linkField(fd);
		}

		for (MethodDef md : srcCd.methods) {
			linkMethod(md);
		}
	}

	void linkField(FieldDef fd) {
		fd.parentClass = getTargetClass(fd.parentClass);
		fd.fieldType = getTargetClass(fd.fieldType);
	}

	void linkMethod(MethodDef md) {
		md.parentClass = getTargetClass(md.parentClass);
		md.returnType = getTargetClass(md.returnType);
		// Parameters and the rebuilt access records point at the method the target registers under
		// this method's typed name, not at md itself.
		MethodDef tgtMd = getTargetMethod(md);

		if (!md.parameters.isEmpty()) {
			for (ParameterDef pd : md.parameters) {
				linkParameter(pd, tgtMd);
			}
		}

		linkAccessFields(md, tgtMd);
		linkAccessMethods(md, tgtMd);
	}

	void linkParameter(ParameterDef pd, MethodDef tgtMd) {
		pd.parentMethod = tgtMd;
		pd.paramType = getTargetClass(pd.paramType);
	}

	void linkAccessField(AccessField af) {
		af.accessingMethod = getTargetMethod(af.accessingMethod);
		af.accessedField = getTargetField(af.accessedField);
	}

	void linkAccessMethod(AccessMethod am) {
		am.accessingMethod = getTargetMethod(am.accessingMethod);
		am.accessedMethod = getTargetMethod(am.accessedMethod);
	}

	void linkReferencedClasses(ClassDef cd, ClassDef tgtCd) {
		// The set is rebuilt, not updated in place, because each element is swapped for its target
		// instance; two source instances of the same class collapse into one entry.
		Set<ClassDef> newRefCds = new HashSet<ClassDef>();
		for (ClassDef c : cd.referencedClasses) {
			ClassDef c2 = getTargetClass(c);
			newRefCds.add(c2);
		}
		cd.referencedClasses = newRefCds;
	}

	void linkAccessMethods(MethodDef md, MethodDef tgtMd) {
		Key2Set<AccessMethod, MethodDef, MethodDef> newAms = MethodDef.createAccessMethodSet();
		for (AccessMethod am : md.accessMethods) {
			MethodDef md2 = getTargetMethod(am.getAccessedMethod());
			// Each record is recreated with the target accessing and accessed methods and keeps
			// its super flag; access fields likewise keep their access mode.
			AccessMethod newAm = new AccessMethod(tgtMd, md2, am.isAccessSuper());
			newAms.add(newAm);
		}
		md.accessMethods = newAms;
	}

	void linkAccessFields(MethodDef md, MethodDef tgtMd) {
		Key2Set<AccessField, MethodDef, FieldDef> newAfs = MethodDef.createAccessFieldSet();
		for (AccessField af : md.accessFields) {
			FieldDef fd2 = getTargetField(af.getAccessedField());
			AccessField newAf = new AccessField(tgtMd, fd2, af.getAccessMode());
			newAfs.add(newAf);
		}
		md.accessFields = newAfs;
	}

	/**
	 * The five getTarget lookups pass null through and otherwise expect the element to be
	 * registered in the target by name. With assertions off, a missing entry comes back as null,
	 * and for methods and fields a missing class then fails with a NullPointerException on the
	 * next call.
	 */
	ModuleDef getTargetModule(ModuleDef srcUd) {
		if (srcUd == null) {
			return null;
		}

		ModuleDef tgtUd = tgtAd.modules.getByKey1(srcUd.getQualifiedName());
		assert tgtUd != null;
		return tgtUd;
	}

	PackageDef getTargetPackage(PackageDef srcPd) {
		if (srcPd == null) {
			return null;
		}

		PackageDef tgtPd = tgtAd.packages.getByKey1(srcPd.getQualifiedName());
		assert tgtPd != null;
		return tgtPd;
	}

	ClassDef getTargetClass(ClassDef srcCd) {
		if (srcCd == null) {
			return null;
		}

		ClassDef tgtCd = tgtAd.classes.getByKey1(srcCd.getQualifiedName());
		assert tgtCd != null;
		return tgtCd;
	}

	MethodDef getTargetMethod(MethodDef srcMd) {
		if (srcMd == null) {
			return null;
		}

		ClassDef tgtCd = getTargetClass(srcMd.getDeclaringClass());
		MethodDef tgtMd = tgtCd.methods.getByKey1(srcMd.getTypedName());
		assert tgtMd != null;
		return tgtMd;
	}

	FieldDef getTargetField(FieldDef srcFd) {
		if (srcFd == null) {
			return null;
		}

		ClassDef tgtCd = getTargetClass(srcFd.getDeclaringClass());
		FieldDef tgtFd = tgtCd.fields.getByKey1(srcFd.getTypedName());
		assert tgtFd != null;
		return tgtFd;
	}
}
