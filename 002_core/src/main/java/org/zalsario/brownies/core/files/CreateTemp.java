package org.zalsario.brownies.core.files;

import java.io.File;
import java.io.IOException;

import org.zalsario.brownies.core.exceptions.FilesException;

/**
 * Creates an empty temporary file in the directory for temporary files.
 */
public class CreateTemp {

	String prefix = "tmp";
	String suffix;

	public CreateTemp setPrefix(String prefix) {
		this.prefix = prefix;
		return this;
	}

	/** Set suffix of the file name including the dot, e.g. ".html" (default ".tmp"). */
	public CreateTemp setSuffix(String suffix) {
		this.suffix = suffix;
		return this;
	}

	/** Create the file and return its path. */
	public String create() {
		try {
			return File.createTempFile(prefix, suffix, new File(FileTools.TMP_DIR)).getPath();
		} catch (IOException e) {
			throw new FilesException("Cannot create temporary file in " + FileTools.TMP_DIR, e);
		}
	}
}
