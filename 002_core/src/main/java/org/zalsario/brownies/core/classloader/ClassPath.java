package org.zalsario.brownies.core.classloader;

import java.io.File;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.files.FilePath;

/**
 * A class path: its entries (directories and archives) in order.
 */
public class ClassPath {

	final IList<FilePath> entries = GapList.create();

	/**
	 * @param classPath class path with entries separated by the path separator of the platform (':' or ';')
	 */
	public ClassPath(String classPath) {
		for (String e : classPath.split(File.pathSeparator)) {
			if (!e.isEmpty()) {
				this.entries.add(FilePath.of(e));
			}
		}
	}

	IList<FilePath> getEntries() {
		return this.entries;
	}

	@Override
	public String toString() {
		return this.entries.toString();
	}
}
