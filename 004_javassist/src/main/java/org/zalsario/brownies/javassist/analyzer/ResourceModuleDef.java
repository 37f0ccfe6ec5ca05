package org.zalsario.brownies.javassist.analyzer;

/**
 * Module holding resources, identified by its directory.
 */
public class ResourceModuleDef extends ApplicationModuleDef {

	ResourceModuleDef(ApplicationDef app, String name, String moduleDir) {
		super(app, name, moduleDir);
	}

	@Override
	public String getTypeName() {
		return "resourceModule";
	}
}
