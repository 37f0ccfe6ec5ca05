/*
 * Adapts the generic class-reflection helper to analyzer class definitions by binding it to the
 * shared AnalyzerReflection backend.
 */
package org.zalsario.brownies.javassist.analyzer;

import org.zalsario.brownies.core.reflect.IReflectClasses;

public class AnalyzerClasses extends
		IReflectClasses<ClassDef, MethodDef, FieldDef> {

	public AnalyzerClasses(ClassDef clazz) {
		this();
		setClass(clazz);
	}

	public AnalyzerClasses() {
		super(AnalyzerReflection.REFLECT);
	}
}
