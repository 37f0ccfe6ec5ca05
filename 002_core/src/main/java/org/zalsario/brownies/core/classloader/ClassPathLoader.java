package org.zalsario.brownies.core.classloader;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.reflect.ClassTools;

/**
 * Finds class files and other resources through a list of resource loaders, which are asked in order.
 */
public class ClassPathLoader {

	final IList<ResourceLoader> resourceLoaders = GapList.create();

	/**
	 * @return the (modifiable) list of resource loaders
	 */
	public IList<ResourceLoader> getResourceLoaders() {
		return this.resourceLoaders;
	}

	/**
	 * Returns the class file of the class, e.g. "a/b/C$D.class" for "a.b.C$D", from the first resource loader which
	 * has it.
	 *
	 * @return class file, null if not found
	 */
	public ClassPathResource getClassFile(String className) {
		return getResource(ClassTools.getClassFileFromClass(className));
	}

	ClassPathResource getResource(String relativePath) {
		for (ResourceLoader rl : this.resourceLoaders) {
			ClassPathResource cpr = rl.getResource(relativePath);
			if (cpr != null) {
				return cpr;
			}
		}
		return null;
	}
}
