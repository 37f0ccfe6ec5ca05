package org.zalsario.brownies.javassist.analyzer;

import org.zalsario.brownies.core.files.FileInfo;
import org.zalsario.brownies.core.files.FilePath;

/**
 * A module of an application, identified by its directory.
 */
public interface IApplicationModule extends IHasApplication {

	@Override
	ApplicationDef getApplication();

	FilePath getFullPath();

	FileInfo getFileInfo();

	String getTypedName();
}
