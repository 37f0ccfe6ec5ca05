package org.zalsario.brownies.core.files;

import java.net.URL;

import org.zalsario.brownies.core.exceptions.FilesException;

/**
 * Tools for resources on the class path.
 */
public class FileResourceTools {

	/**
	 * Return URI (e.g. "file:/dir/style.css" or "jar:file:/lib.jar!/style.css") of the resource
	 * with the given name relative to the class.
	 */
	public static String getResorceFileUriString(Class<?> clazz, String name) {
		URL url = clazz.getResource(name);
		if (url == null) {
			throw new FilesException("Resource " + name + " not found for " + clazz.getName());
		}
		return url.toExternalForm();
	}
}
