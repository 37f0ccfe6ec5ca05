package org.zalsario.brownies.core.classloader;

import java.io.File;
import java.util.List;

import org.zalsario.brownies.core.files.FilePath;

/**
 * Builds class path strings.
 */
public class ClassPathBuilder {

	/**
	 * @return the paths joined by the path separator of the platform
	 */
	public String getClassPath(List<String> paths) {
		return String.join(File.pathSeparator, paths);
	}

	/**
	 * @return the paths (in the form of the platform) joined by the path separator of the platform
	 */
	public String getClassPathFromFilePaths(FilePath[] paths) {
		StringBuilder buf = new StringBuilder();
		for (FilePath p : paths) {
			if (buf.length() > 0) {
				buf.append(File.pathSeparator);
			}
			buf.append(p.getFilePath());
		}
		return buf.toString();
	}
}
