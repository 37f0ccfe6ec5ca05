/*
 * Abstract base for one module of an application, identified by its root directory. The directory
 * serves as the typed name and, unless empty, as the full path. The owning application is both
 * parent and declaring element.
 */
package org.zalsario.brownies.javassist.analyzer;

import org.zalsario.brownies.core.StringTools;
import org.zalsario.brownies.core.files.FileInfo;
import org.zalsario.brownies.core.files.FilePath;

public abstract class ApplicationModuleDef extends BaseDef implements IApplicationModule {

	/**
	 * Known values for the classifier field, for main and test modules.
	 */
	public static final String MODULE_CLASSIFIER_MAIN = "main";
	public static final String MODULE_CLASSIFIER_TEST = "test";

	ApplicationDef app;
	String moduleDir; // (root) directory of module
	String classifier;
	FileInfo fileInfo;

	ApplicationModuleDef(ApplicationDef app, String name, String moduleDir) {
		super(name);

		assert app != null;
		assert moduleDir != null;
		// Module directories must use forward slashes; a backslash fails this assertion when
		// assertions are enabled.
		assert moduleDir.indexOf('\\') == -1;
		this.app = app;
		this.moduleDir = moduleDir;
	}

	public String getClassifier() {
		return classifier;
	}

	@Override
	public ApplicationDef getApplication() {
		return app;
	}

	@Override
	public String getTypedName() {
		return moduleDir;
	}

	@Override
	public FilePath getFullPath() {
		// An empty directory gives no path, so callers receive null.
		return !StringTools.isEmpty(moduleDir) ? FilePath.of(moduleDir) : null;
	}

	@Override
	public BaseDef getParent() {
		return getApplication();
	}

	@Override
	public BaseDef getDeclaring() {
		return getApplication();
	}

	@Override
	public FileInfo getFileInfo() {
		return this.fileInfo;
	}
}
