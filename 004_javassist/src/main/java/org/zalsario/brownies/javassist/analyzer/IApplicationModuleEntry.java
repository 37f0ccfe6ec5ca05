package org.zalsario.brownies.javassist.analyzer;

import org.zalsario.brownies.core.files.FileInfo;
import org.zalsario.brownies.core.files.FilePath;

/**
 * An entry of an application module, located by a path relative to the module.
 */
public interface IApplicationModuleEntry {

	IApplicationModule getModule();

	FilePath getRelativePath();

	FileInfo getFileInfo();
}
