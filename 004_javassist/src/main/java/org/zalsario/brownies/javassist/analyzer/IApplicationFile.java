package org.zalsario.brownies.javassist.analyzer;

import org.zalsario.brownies.core.files.FilePath;

/**
 * An element with a location in the file system.
 */
public interface IApplicationFile {

	FilePath getFullPath();
}
