package org.zalsario.brownies.javassist.analyzer;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;

/**
 * A package. There is one definition for each package name; the modules declaring classes in the
 * package are its parent modules.
 */
public class PackageDef extends BaseDef {

	/** Modules of the package, the first is the one it was created in (the default module). */
	IList<ModuleDef> parentModules = GapList.create();
	/** Enclosing package, null for the default package. */
	PackageDef parentPackage;

	PackageDef(ModuleDef module, String name) {
		super(name);
		parentModules.add(module);
	}

	void addParentModule(ModuleDef module) {
		if (!parentModules.contains(module)) {
			parentModules.add(module);
		}
	}

	@Override
	public String getTypeName() {
		return "package";
	}

	/**
	 * Returns the first module of the package that is not the default module, or the default
	 * module if there is no other.
	 */
	public ModuleDef getDeclaringModule() {
		ModuleDef md = parentModules.getIf(m -> !m.isDefaultModule());
		return (md != null) ? md : parentModules.getFirst();
	}

	public ModuleDef getModuleDef() {
		return getDeclaringModule();
	}

	/** Returns the package-info class of this package, null if it is not known. */
	public ClassDef getPackageInfo() {
		String cn = name.isEmpty() ? "package-info" : name + ".package-info";
		return getApplication().getClassDef(cn);
	}

	@Override
	public ApplicationDef getApplication() {
		return parentModules.getFirst().getApplication();
	}

	@Override
	public BaseDef getParent() {
		return (parentPackage != null) ? parentPackage : getDeclaringModule();
	}

	@Override
	public BaseDef getDeclaring() {
		return getDeclaringModule();
	}
}
