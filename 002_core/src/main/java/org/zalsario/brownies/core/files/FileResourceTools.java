package org.zalsario.brownies.core.files;

import java.io.File;
import java.net.URL;

import org.zalsario.brownies.core.exceptions.FilesException;

/**
 * Tools for resources on the class path.
 */
public class FileResourceTools {

	/**
	 * Return URI (e.g. "file:/tmp/tmp123-style.css") of a temporary file holding a copy of the resource
	 * with the given name relative to the class, so a browser can read it also from a jar.
	 */
	public static String getResorceFileUriString(Class<?> clazz, String name) {
		URL url = clazz.getResource(name);
		if (url == null) {
			throw new FilesException("Resource " + name + " not found for " + clazz.getName());
		}
		String file = FileTools.createTemp().setSuffix("-" + name.substring(name.lastIndexOf('/') + 1)).create();
		FileTools.writeFile().setFile(file).setData(FileTools.readFile().setResource(clazz, name).readData()).write();
		return new File(file).toURI().toString();
	}
}
