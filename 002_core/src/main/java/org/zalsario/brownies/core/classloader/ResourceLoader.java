package org.zalsario.brownies.core.classloader;

/**
 * Finds resources by their path relative to the class path, e.g. "a/b/C.class".
 */
public abstract class ResourceLoader {

	/**
	 * @return the resource, null if not found
	 */
	abstract ClassPathResource getResource(String relativePath);
}
