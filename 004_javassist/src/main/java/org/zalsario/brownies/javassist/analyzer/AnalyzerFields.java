/*
 * Adapts the generic field-reflection helper to analyzer field definitions through the shared
 * AnalyzerReflection backend.
 */
package org.zalsario.brownies.javassist.analyzer;

import org.zalsario.brownies.core.reflect.IReflectFields;

public class AnalyzerFields extends
		IReflectFields<ClassDef, MethodDef, FieldDef> {

	public AnalyzerFields(FieldDef field) {
		this();
		setField(field);
	}

	public AnalyzerFields() {
		super(AnalyzerReflection.REFLECT);
	}
}
