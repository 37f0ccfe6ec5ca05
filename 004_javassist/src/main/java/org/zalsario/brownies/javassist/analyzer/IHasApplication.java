package org.zalsario.brownies.javassist.analyzer;

/**
 * Element of an application: it has a qualified name, a parent and a declaring element.
 */
public interface IHasApplication {

	String getQualifiedName();

	IHasApplication getParent();

	IHasApplication getDeclaring();

	ApplicationDef getApplication();
}
