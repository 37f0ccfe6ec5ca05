/*
 * Binds the generic property-reflection helper to analyzer definitions through the shared
 * AnalyzerReflection backend.
 */
package org.zalsario.brownies.javassist.analyzer;

import org.zalsario.brownies.core.reflect.IReflectProperties;

public class AnalyzerProperties extends IReflectProperties<ClassDef, MethodDef, FieldDef> {

	public AnalyzerProperties() {
		super(AnalyzerReflection.REFLECT);
	}
}
