package org.zalsario.brownies.javassist.analyzer;

import org.zalsario.brownies.core.files.FilePath;

/**
 * This class represents a resource for which the classpath is known (i.e. it's a class or package member).
 */
public class ClassResourceDef extends ResourceDef implements PackageMember {

	/**
	 * Constructor.
	 * 
	 * @param resourcePath
	 *            resource path
	 * @param path
	 *            full path
	 */
	ClassResourceDef(String resourcePath, FilePath path) {
		// The resource path is relative to the classpath, while path is the full location.
		super(resourcePath, path);
	}

	@Override
	public String getTypeName() {
		return "resource";
	}
	
	@Override
	public BaseDef getParent() {
		// Always null, so callers walking up parent or declaring links stop here.
		return null;
	}

	@Override
	public BaseDef getDeclaring() {
		return null;
	}

	/**
	 * Application, module and package are always null for now; callers must handle null.
	 */
	@Override
	public ApplicationDef getApplication() {
		// TODO: to be implemented
		return null;
	}

	@Override
	public ModuleDef getModuleDef() {
		// TODO: to be implemented
		return null;
	}

	@Override
	public PackageDef getPackageDef() {
		// TODO: to be implemented
		return null;
	}
}
