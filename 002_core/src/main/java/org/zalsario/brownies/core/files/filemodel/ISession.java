package org.zalsario.brownies.core.files.filemodel;

/**
 * This interface represents a file system with path-base access. This can
 * be the real file system, but also a ZIP file can be mounted as a
 * file system.
 */
public interface ISession {

	/**
	 * Return root directory of this file system.
	 * 
	 * @return root directory
	 */
	IDirectory getRoot();

	/**
	 * Return a type of entry for specified path. Null is returned if entry does not
	 * exist.
	 * 
	 * @param path		path
	 * @return			type (file or directory)
	 */
	IEntry.Type getType(String path);

	/**
	 * Return entry for specified path. An exception is thrown unless an entry exists
	 * which is either a directory or a file.
	 * 
	 * @param path		path
	 * @return			entry (directory or file)
	 */
	IEntry getEntry(String path);

	/**
	 * Return directory for specified path. An exception is thrown unless a directory
	 * exists for the specified path.
	 * 
	 * @param path		path
	 * @return			directory
	 */
	IDirectory getDirectory(String path);

	/**
	 * Return file for specified path. An exception is thrown unless a file
	 * exists for the specified path.
	 * 
	 * @param path		path
	 * @return			file
	 */
	IFile getFile(String path);
}
