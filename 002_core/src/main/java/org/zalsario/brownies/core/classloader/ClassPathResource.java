package org.zalsario.brownies.core.classloader;

import org.zalsario.brownies.core.files.FileInfo;
import org.zalsario.brownies.core.files.FilePath;

/**
 * A file found on a class path: the class path entry (directory, archive or module) and the path relative to it,
 * e.g. "a/b/C.class". The full path is the relative path below the class path entry; an archive is a directory
 * in it (e.g. "lib/x.jar/a/b/C.class"). An empty class path entry means the entry is not known and the relative
 * path is the full path.
 */
public class ClassPathResource {

	final FilePath classPathDir;
	final FilePath relativePath;
	final FilePath fullPath;

	ClassPathResource(FilePath classPathDir, FilePath relativePath, FilePath fullPath) {
		this.classPathDir = classPathDir;
		this.relativePath = relativePath;
		this.fullPath = fullPath;
	}

	/**
	 * Creates the resource from its full path and its path relative to the class path entry. If the full path does
	 * not end with the relative path, the class path entry is not known.
	 */
	public static ClassPathResource ofPaths(FilePath fullPath, FilePath relativePath) {
		if (relativePath.isEmpty() || !fullPath.endsWith(relativePath)) {
			return new ClassPathResource(FilePath.of(""), fullPath, fullPath);
		}
		return new ClassPathResource(fullPath.remove(relativePath), relativePath, fullPath);
	}

	/**
	 * Creates the resource from the class path entry and the path relative to it.
	 */
	public static ClassPathResource ofRelativePath(FilePath classPathDir, FilePath relativePath) {
		return new ClassPathResource(classPathDir, relativePath, classPathDir.get(relativePath.getPath()));
	}

	/**
	 * @return class path entry (directory, archive or module), empty if not known
	 */
	public FilePath getClassPathDir() {
		return this.classPathDir;
	}

	/**
	 * @return path relative to the class path entry, e.g. "a/b/C.class"
	 */
	public FilePath getRelativePath() {
		return this.relativePath;
	}

	public FilePath getFullPath() {
		return this.fullPath;
	}

	/**
	 * @return file info of the full path
	 */
	public FileInfo getFileInfo() {
		return new FileInfo(this.fullPath);
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof ClassPathResource) && ((ClassPathResource) obj).fullPath.equals(this.fullPath)
				&& ((ClassPathResource) obj).classPathDir.equals(this.classPathDir);
	}

	@Override
	public int hashCode() {
		return this.fullPath.hashCode();
	}

	@Override
	public String toString() {
		return this.classPathDir.isEmpty() ? this.fullPath.getPath() : this.classPathDir + " : " + this.relativePath;
	}
}
