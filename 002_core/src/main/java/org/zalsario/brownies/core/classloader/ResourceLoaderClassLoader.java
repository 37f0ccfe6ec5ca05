/*
 * Turns the URL that the system class loader returns for a relative path into a ClassPathResource,
 * deriving the class path entry from the URL protocol. A missing resource gives null, and URL or
 * URI syntax errors are rethrown wrapped.
 */
package org.zalsario.brownies.core.classloader;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;

import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.core.files.FilePath;

/**
 * Finds resources through the system class loader. Resources in the run-time image of the JDK get paths like
 * "jrt:/java.base/java/lang/Object.class", resources in archives paths like "lib/x.jar/a/b/C.class".
 */
public class ResourceLoaderClassLoader extends ResourceLoader {

	final ClassLoader classLoader = ClassLoader.getSystemClassLoader();

	@Override
	ClassPathResource getResource(String relativePath) {
		URL url = this.classLoader.getResource(relativePath);
		if (url == null) {
			return null;
		}
		FilePath rel = FilePath.of(relativePath);
		try {
			switch (url.getProtocol()) {
			case "file":
				// A plain file URL becomes a platform path, and ofPaths cuts the relative path off
				// its end to get the directory.
				return ClassPathResource.ofPaths(FilePath.of(Paths.get(url.toURI()).toString()), rel);
			case "jar":
				String path = url.getPath();
				// The part before the "!/" separator is the archive's own URL, which is turned
				// into the platform path of the archive.
				int pos = path.indexOf("!/");
				FilePath archive = FilePath.of(Paths.get(new URL(path.substring(0, pos)).toURI()).toString());
				return ClassPathResource.ofRelativePath(archive, rel);
			default:
				// Other protocols, such as jrt, keep the full URL text as the path, and the entry
				// is that text minus the relative path's length.
				String s = url.toString();
				return new ClassPathResource(FilePath.of(s.substring(0, s.length() - relativePath.length())), rel,
						FilePath.of(s));
			}
		} catch (URISyntaxException | java.net.MalformedURLException e) {
			throw new WrapperException(e);
		}
	}
}
