package org.zalsario.brownies.javassist.analyzer;

import org.zalsario.brownies.core.files.FilePath;

/**
 * A resource file in a resource module.
 */
public class ResourceDef extends ApplicationFileDef {

	ResourceDef(ResourceModuleDef module, String relativePath) {
		super(module, relativePath);
	}

	@Override
	public String getTypeName() {
		return "resource";
	}

	@Override
	public ResourceModuleDef getModule() {
		return (ResourceModuleDef) module;
	}

	@Override
	public FilePath getFullPath() {
		// Module path and relative path, null if the module has no directory
		FilePath mp = module.getFullPath();
		return (mp != null) ? mp.get(relativePath) : null;
	}

	@Override
	public BaseDef getDeclaring() {
		return getModule();
	}
}
