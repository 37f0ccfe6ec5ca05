package org.zalsario.brownies.core.classloader;

import org.zalsario.brownies.collections.GapList;

/**
 * List of class path resources.
 */
public class ClassPathResources extends GapList<ClassPathResource> {
}
