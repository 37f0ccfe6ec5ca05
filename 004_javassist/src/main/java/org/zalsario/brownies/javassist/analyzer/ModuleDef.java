package org.zalsario.brownies.javassist.analyzer;

/**
 * Module holding classes, identified by its class directory or jar. The default module has an
 * empty directory and takes all classes whose module is not known.
 */
public class ModuleDef extends ApplicationModuleDef {

	ModuleDef(ApplicationDef app, String name, String moduleDir) {
		super(app, name, moduleDir);
	}

	@Override
	public String getTypeName() {
		return "module";
	}

	/** Returns true for the default module, the one with an empty directory. */
	public boolean isDefaultModule() {
		return moduleDir.isEmpty();
	}
}
