package org.zalsario.brownies.javassist.analyzer;

import org.zalsario.brownies.core.reflect.ReflectSignature;

/**
 * An element with a generic type.
 */
public interface IHasGenerics {

	ReflectSignature.IGeneric getGenericType();

	ModuleDef getDeclaringModule();
}
