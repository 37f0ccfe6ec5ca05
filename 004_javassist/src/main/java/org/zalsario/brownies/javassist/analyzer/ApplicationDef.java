/*
 * Holds the top-level model of an analyzed application: keyed sets of libraries, modules,
 * packages, classes, resource and source modules, and resource and source files, each looked up by
 * a string key. Lookups by qualified name split the name into a class part and a local part, find
 * the class in the class set and hand the local part to that ClassDef. Class references, field and
 * method accesses and the class hierarchy graph are built lazily in caches from the current class
 * set. release() resets those caches and releases every class, so the next access rebuilds them.
 */
package org.zalsario.brownies.javassist.analyzer;

import org.zalsario.brownies.collections.ICollection;
import org.zalsario.brownies.collections.Key1Set;
import org.zalsario.brownies.collections.Key2Set;
import org.zalsario.brownies.core.ObjectHelper;
import org.zalsario.brownies.core.cache.Cache;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.graph.Graph;
import org.zalsario.brownies.core.reflect.ClassTools;
import org.zalsario.brownies.javassist.analyzer.tools.JavaAnalyzerHelper;
import org.zalsario.brownies.javassist.analyzer.tools.JavaAnalyzerTools;

/**
 * Represents a java application.
 */
public class ApplicationDef extends BaseDef {

	/**
	 * Name passed to the constructor; setName replaces it later.
	 */
	public static final String DEFAULT_APPLICATION_NAME = "";

	/**
	 * Package-private and not assigned here; getApplicationSourceLoader and getOrCreateClassDef
	 * dereference it, so it must be set before they are called.
	 */
	ApplicationLoader applicationLoader;

	Key1Set<LibraryDef, String> libraries = JavaAnalyzerHelper.createLibrarySet();
	Key1Set<ModuleDef, String> modules = JavaAnalyzerHelper.createModuleSet();
	Key1Set<PackageDef, String> packages = JavaAnalyzerHelper.createPackageSet();
	Key1Set<ClassDef, String> classes = JavaAnalyzerHelper.createClassSet();

	Key1Set<ResourceModuleDef, String> resourceModules
			= new Key1Set.Builder<ResourceModuleDef, String>().
			  withPrimaryKey1Map(ApplicationModuleDef::getTypedName).
			  build();
	/**
	 * Unlike sources, built with withKey1Map rather than withPrimaryKey1Map; the path-based
	 * lookups below use getAllByKey1 and then compare full paths, so a relative path alone is not
	 * relied on to pick one resource.
	 */
	Key1Set<ResourceDef, String> resources
			= new Key1Set.Builder<ResourceDef, String>().
			  withKey1Map(ApplicationFileDef::getTypedName).
			  build();

	Key1Set<SourceModuleDef, String> sourceModules
			= new Key1Set.Builder<SourceModuleDef, String>().
			  withPrimaryKey1Map(ApplicationModuleDef::getTypedName).
			  build();
	Key1Set<SourceDef, String> sources
			= new Key1Set.Builder<SourceDef, String>().
			  withPrimaryKey1Map(ApplicationFileDef::getTypedName).
			  build();

	/**
	 * Each cache runs its init method on the first get() and keeps the result until release()
	 * resets it, so changes to the class set only show up after a reset.
	 */
	Cache<Key2Set<AccessClass, ClassDef, ClassDef>> accessClasses
			= Cache.of(this::initAccessClasses);
	Cache<Key2Set<AccessField, MethodDef, FieldDef>> accessFields
			= Cache.of(this::initAccessFields);
	Cache<Key2Set<AccessMethod, MethodDef, MethodDef>> accessMethods
			= Cache.of(this::initAccessMethods);
	Cache<Graph<ClassDef>> classHierarchy
			= Cache.of(this::initClassHierarchy);

	public ApplicationDef() {
		super(DEFAULT_APPLICATION_NAME);
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public ApplicationDef getApplication() {
		return this;
	}

	@Override
	public ApplicationLoader getApplicationLoader() {
		return this.applicationLoader;
	}

	@Override
	public ApplicationSourceLoader getApplicationSourceLoader() {
		return this.applicationLoader.getApplicationSourceLoader();
	}

	@Override
	public String getTypeName() {
		return "application";
	}

	@Override
	public String getSimpleName() {
		return this.getName();
	}

	@Override
	public String getTypedName() {
		return this.getName();
	}

	@Override
	public BaseDef getParent() {
		// The application is the root of the parent chain, so both parent and declaring element
		// are null.
		return null;
	}

	@Override
	public BaseDef getDeclaring() {
		return null;
	}

	@Override
	void release() {
		// Resetting the caches first drops sets that hold ClassDef and MethodDef references, so
		// the next getter rebuilds them from whatever classes remain.
		accessClasses.reset();
		accessFields.reset();
		accessMethods.reset();
		classHierarchy.reset();

		classes.forEach(ClassDef::release);
	}

	public Key1Set<LibraryDef, String> getLibraryDefs() {
		return this.libraries;
	}

	public Key1Set<ModuleDef, String> getModuleDefs() {
		return this.modules;
	}

	//---------------------------------------------------------------------
	// Resources and sources
	//---------------------------------------------------------------------

	public Key1Set<ResourceDef, String> getResourceDefs() {
		return this.resources;
	}

	public ResourceDef getResourceByRelativePath(FilePath relativePath) {
		String path = relativePath.getPath();
		// Returns a single match for the key; getResourcesByRelativePath returns every resource
		// registered under the same relative path.
		return this.resources.getByKey1(path);
	}

	public ResourceDef getResourceByFullPath(FilePath fullPath) {
		int numParts = fullPath.getNumSubPaths();
		// For i from 1 up to the number of sub-paths, getRightPaths(i) is used as a candidate key;
		// the candidates are then filtered by exact full-path equality, and the first hit in order
		// of i is returned, or null if none matches.
		for (int i = 1; i <= numParts; i++) {
			String fp = fullPath.getRightPaths(i);
			ICollection<ResourceDef> rds = resources.getAllByKey1(fp);
			ResourceDef rd = rds.getIf((r) -> r.getFullPath().equals(fullPath));
			if (rd != null) {
				return rd;
			}
		}
		return null;
	}

	public Key1Set<ResourceDef, String> getResourcesByRelativePath(FilePath relativePath) {
		String path = relativePath.getPath();
		return this.resources.getAllByKey1(path);
	}

	public Key1Set<SourceDef, String> getSourceDefs() {
		return this.sources;
	}

	public SourceDef getSourceByRelativePath(FilePath relativePath) {
		String path = relativePath.getPath();
		return this.sources.getByKey1(path);
	}

	public SourceDef getSourceByFullPath(FilePath fullPath) {
		int numParts = fullPath.getNumSubPaths();
		// Same search as getResourceByFullPath, applied to the source set.
		for (int i = 1; i <= numParts; i++) {
			String fp = fullPath.getRightPaths(i);
			ICollection<SourceDef> rds = this.sources.getAllByKey1(fp);
			SourceDef rd = rds.getIf((r) -> r.getFullPath().equals(fullPath));
			if (rd != null) {
				return rd;
			}
		}
		return null;
	}

	//---------------------------------------------------------------------

	public Key1Set<ResourceModuleDef, String> getResourceModuleDefs() {
		return this.resourceModules;
	}

	public Key1Set<SourceModuleDef, String> getSourceModuleDefs() {
		return this.sourceModules;
	}

	//---------------------------------------------------------------------

	public Key1Set<PackageDef, String> getPackageDefs() {
		return this.packages;
	}

	//---------------------------------------------------------------------

	public Key1Set<ClassDef, String> getClassDefs() {
		return this.classes;
	}

	/**
	 * Return list of all methods of all classes.
	 */
	public Key1Set<MethodDef, String> getMethods() {
		// Builds a fresh set on every call from the current classes; unlike the access sets,
		// nothing is cached.
		Key1Set<MethodDef, String> set = JavaAnalyzerHelper.createMethodSet();
		set.addAll(new ApplicationQueries().setClasses(classes).getMethods());
		return set;
	}

	public MethodDef getMethodByTypedName(String name) {
		// Splits name at the last dot before the parameter types into a class part and a local
		// part. Returns null if the class is unknown.
		int pos = name.indexOf('(');
		// Cutting at the parenthesis first keeps dots inside parameter types out of the split.
		// Example: "com.x.A.m(java.lang.String)" is cut to "com.x.A.m", giving the class part
		// "com.x.A".
		String cn = ClassTools.getParentNameByDot(pos == -1 ? name : name.substring(0, pos));
		ClassDef cd = getClassDef(cn);
		if (cd == null) {
			return null;
		}
		// The +1 skips the separating dot, so in the example mn is "m(java.lang.String)", with the
		// parameter list kept for the class-level lookup.
		String mn = name.substring(cn.length() + 1);
		return cd.getMethodByTypedName(mn);
	}

	/**
	 * Searches for a method with the given fully qualified name excluding parameter types.
	 * This can lead to several results, only one is returned.
	 */
	public MethodDef getMethodByName(String name) {
		// Example: "com.x.A.m" gives the class part "com.x.A" and the local name "m"; an unknown
		// class yields null before the method is looked up.
		String cn = ClassTools.getParentNameByDot(name);
		ClassDef cd = getClassDef(cn);
		if (cd == null) {
			return null;
		}
		String mn = ClassTools.getLocalNameByDot(name);
		return cd.getMethodByName(mn);
	}

	/**
	 * Returns list of all fields of all classes.
	 */
	public Key1Set<FieldDef, String> getFields() {
		Key1Set<FieldDef, String> set = JavaAnalyzerHelper.createFieldSet();
		set.addAll(new ApplicationQueries().setClasses(classes).getFields());
		return set;
	}

	public FieldDef getFieldDef(String name) {
		// Same split as getMethodByName, with the local part used as the field name.
		String cn = ClassTools.getParentNameByDot(name);
		ClassDef cd = getClassDef(cn);
		if (cd == null) {
			return null;
		}
		String fn = ClassTools.getLocalNameByDot(name);
		return cd.getField(fn);
	}

	public ClassDef getClassDef(String clazz) {
		return this.classes.getByKey1(clazz);
	}

	/**
	 * Returns the class, creating it (without loading it) in the default module if it is not
	 * known.
	 */
	public ClassDef getOrCreateClassDef(String clazz) {
		// Resolves the module first with getOrCreateModule, then resolves or creates the class
		// inside that module.
		return applicationLoader.getOrCreateClassFromModule(applicationLoader.getOrCreateModule(this, ""), clazz);
	}

	public Key1Set<PackageDef, String> getPackagesDeclaredInModule(ModuleDef modDef) {
		Key1Set<ClassDef, String> cds = getClassesDeclaredInModule(modDef);
		return getPackageSetFromClasses(cds);
	}

	/**
	 * 
	 * @param modName  module name
	 */
	public Key1Set<PackageDef, String> getPackagesDeclaredInModule(String modName) {
		Key1Set<ClassDef, String> cds = getClassesDeclaredInModule(modName);
		return getPackageSetFromClasses(cds);
	}

	Key1Set<PackageDef, String> getPackageSetFromClasses(ICollection<ClassDef> cds) {
		Key1Set<PackageDef, String> pds = JavaAnalyzerHelper.createPackageSet();
		// Each class contributes its declaring package to the new package set.
		pds.addAll(cds.map(ClassDef::getDeclaringPackage));
		return pds;
	}

	public Key1Set<ResourceDef, String> getResourceDeclaredInModule(ResourceModuleDef modDef) {
		return this.resources.filter((r) -> r.getModule().equals(modDef));
	}

	public Key1Set<ClassDef, String> getClassesDeclaredInModule(ModuleDef modDef) {
		// isDeclared() is checked first, so getDeclaringModule is only called on classes for which
		// it holds.
		return this.classes.filter((cd) -> cd.isDeclared() && cd.getDeclaringModule().equals(modDef));
	}

	/**
	 * 
	 * @param modName  module name
	 */
	public Key1Set<ClassDef, String> getClassesDeclaredInModule(String modName) {
		return this.classes.filter((cd) -> cd.isDeclared() && cd.getDeclaringModule().getName().equals(modName));
	}

	public Key1Set<ClassDef, String> getClassesDeclaredInPackage(PackageDef pkgDef) {
		return this.classes.filter((cd) -> cd.isDeclared() && cd.getDeclaringPackage().equals(pkgDef));
	}

	public Key1Set<ClassDef, String> getClassesDeclaredInPackage(String pkg) {
		return this.classes.filter((cd) -> cd.isDeclared() && ClassTools.isClassDeclaredInPackage(cd.getName(), pkg));
	}

	public Key1Set<ClassDef, String> getClassesDeclaredInPackageTree(PackageDef pkgDef) {
		// Unlike the String overload below, this one also requires the class to be in the same
		// module as the package.
		return this.classes.filter(
				(cd) -> cd.isDeclared() && cd.getDeclaringModule().equals(pkgDef.getDeclaringModule())
						&& ClassTools.isClassDeclaredInPackageTree(cd.getName(), pkgDef.getName()));
	}

	public Key1Set<ClassDef, String> getClassesDeclaredInPackageTree(String pkg) {
		return this.classes.filter((cd) -> cd.isDeclared() && ClassTools.isClassDeclaredInPackageTree(cd.getName(), pkg));
	}

	public Key1Set<ClassDef, String> getClassesDeclaredInClass(ClassDef clazz) {
		return this.classes.filter((cd) -> cd.isDeclared() && cd.getDeclaring().equals(clazz));
	}

	public Key1Set<ClassDef, String> getClassesDeclaredInClass(String clazz) {
		return this.classes.filter((cd) -> cd.isDeclared() && ClassTools.isClassDeclaredInClass(cd.getName(), clazz));
	}

	public Key1Set<ClassDef, String> getClassesDeclaredInClassTree(ClassDef clazz) {
		// Also restricted to the module of the given class, unlike the String overload, which
		// matches across all modules.
		return this.classes.filter(
				(cd) -> cd.isDeclared() && cd.getDeclaringModule().equals(clazz.getDeclaringModule())
						&& ClassTools.isClassDeclaredInClassTree(cd.getName(), clazz.getName()));
	}

	public Key1Set<ClassDef, String> getClassesDeclaredInClassTree(String clazz) {
		return this.classes.filter((cd) -> cd.isDeclared() && ClassTools.isClassDeclaredInClassTree(cd.getName(), clazz));
	}

	public ModuleDef getModuleDef(String name) {
		return this.modules.getByKey1(name);
	}

	public PackageDef getPackageDef(String name) {
		return this.packages.getByKey1(name);
	}

	//---------------------------------------------------------------------

	public Key2Set<AccessClass, ClassDef, ClassDef> getAccessClasses() {
		return this.accessClasses.get();
	}

	Key2Set<AccessClass, ClassDef, ClassDef> initAccessClasses() {
		Key2Set<AccessClass, ClassDef, ClassDef> refClasses = ClassDef.createAccessClassSet();
		// A class whose referencedClasses is null contributes no entries; otherwise each
		// referenced class yields one AccessClass from the referencing class.
		for (ClassDef cd : this.classes) {
			if (cd.referencedClasses != null) {
				for (ClassDef refCd : cd.referencedClasses) {
					AccessClass ac = new AccessClass(cd, refCd);
					refClasses.add(ac);
				}
			}
		}
		return refClasses;
	}

	public Graph<ClassDef> getClassHierarchy() {
		return this.classHierarchy.get();
	}

	Graph<ClassDef> initClassHierarchy() {
		// Snapshot of the class count, used to detect classes added while the graph is built.
		int numCds = this.classes.size();
		Graph<ClassDef> graph = JavaAnalyzerTools.getClassGraph(this);

		// Building the graph may add classes, so build it again if the class set has changed
		if (this.classes.size() != numCds) {
			numCds = this.classes.size();
			graph = JavaAnalyzerTools.getClassGraph(this);
		}

		return graph;
	}

	//---------------------------------------------------------------------

	public Key2Set<AccessMember, MethodDef, MemberDef> getAccessMembers() {
		// The field and method access sets are cached, but this merged set is built anew on each
		// call.
		Key2Set<AccessMember, MethodDef, MemberDef> ams = MethodDef.createAccessMemberSet();
		ams.addAll(getAccessFields());
		ams.addAll(getAccessMethods());
		return ams;
	}

	public Key2Set<AccessField, MethodDef, FieldDef> getAccessFields() {
		return this.accessFields.get();
	}

	Key2Set<AccessField, MethodDef, FieldDef> initAccessFields() {
		Key2Set<AccessField, MethodDef, FieldDef> afs = MethodDef.createAccessFieldSet();
		// Gathers each class's own field accesses into one application-wide set.
		for (ClassDef cd : this.classes) {
			afs.addAll(cd.getAccessFields());
		}
		return afs;
	}

	public Key2Set<AccessMethod, MethodDef, MethodDef> getAccessMethods() {
		return this.accessMethods.get();
	}

	Key2Set<AccessMethod, MethodDef, MethodDef> initAccessMethods() {
		Key2Set<AccessMethod, MethodDef, MethodDef> ams =  MethodDef.createAccessMethodSet();
		// Gathers each class's own method accesses into one application-wide set.
		for (ClassDef cd : this.classes) {
			ams.addAll(cd.getAccessMethods());
		}
		return ams;
	}

	//---------------------------------------------------------------------
	// Basic elements
	//---------------------------------------------------------------------

	@Override
	public boolean equals(Object obj) {
		// Equality and hash code are both delegated to ObjectHelper, so they stay consistent with
		// each other.
		return ObjectHelper.implEquals(this, obj);
	}

	@Override
	public int hashCode() {
		return ObjectHelper.implHashCode(this);
	}

	@Override
	public String toString() {
		return "Application " + getName();
	}

}
