package org.zalsario.brownies.javassist.analyzer;

/**
 * Module holding source files, identified by its source directory.
 */
public class SourceModuleDef extends ApplicationModuleDef implements IApplicationFile {

	SourceModuleDef(ApplicationDef app, String name, String moduleDir) {
		super(app, name, moduleDir);
	}

	@Override
	public String getTypeName() {
		return "sourceModule";
	}
}
