/*
 * Represents one resource file by its path relative to its resource module. getModule casts the
 * stored module back to the ResourceModuleDef type that the constructor accepts.
 */
package org.zalsario.brownies.javassist.analyzer;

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
}
