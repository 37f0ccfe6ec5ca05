package org.zalsario.brownies.javassist.analyzer;

/**
 * An element declared in a package and therefore in a module.
 */
public interface IHasPackage {

	ModuleDef getDeclaringModule();
}
