/*
 * Adapts the generic method-reflection helper to analyzer method definitions by binding it to the
 * shared AnalyzerReflection backend.
 */
package org.zalsario.brownies.javassist.analyzer;

import org.zalsario.brownies.core.reflect.IReflectMethods;

public class AnalyzerMethods extends
		IReflectMethods<ClassDef, MethodDef, FieldDef> {

	public AnalyzerMethods(MethodDef method) {
		this();
		setMethod(method);
	}

	public AnalyzerMethods() {
		super(AnalyzerReflection.REFLECT);
	}
}
