package org.zalsario.brownies.core.files;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.zalsario.brownies.core.exceptions.FileException;
import org.zalsario.brownies.core.exceptions.FileException.Access;

/**
 * Access to the run-time image of the JDK through paths like "jrt:/java.base/java/lang/Object.class".
 */
public class JrtFileSystem {

	/** Prefix of all paths in the run-time image */
	static final String JRT_PREFIX = "jrt:/";

	public static boolean isJrtPath(String path) {
		return path.startsWith(JRT_PREFIX);
	}

	/** Return an open stream on the resource at the given jrt path. The caller must close it. */
	public static InputStream getResourceInputStream(String path) {
		try {
			return Files.newInputStream(Paths.get(URI.create(path)));
		} catch (IOException e) {
			throw new FileException(path, Access.READ, FileException.Error.FILE_DOES_NOT_EXIST, e);
		}
	}
}
