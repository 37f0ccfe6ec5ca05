package org.zalsario.brownies.javassist.analyzer;

import org.zalsario.brownies.core.reflect.ReflectAnnotations;

/**
 * A parameter of an annotation. A class value is a {@link ClassDef}, a nested annotation an
 * {@link AnnotationDef}, an array value a core Array of such values.
 */
public class AnnotationParameterDef extends AnnotationBaseDef implements ReflectAnnotations.IAnnotationParameter {

	AnnotationDef parent;
	AnalyzerReflection.ReferencedClassDef type;
	Object value;

	public AnnotationParameterDef(AnnotationDef parent, String name) {
		super(name);
		this.parent = parent;
	}

	/** Sets declared type and value. */
	public void setData(AnalyzerReflection.ReferencedClassDef type, Object value) {
		this.type = type;
		this.value = value;
	}

	@Override
	public String getTypeName() {
		return "annotationParameter";
	}

	@Override
	public String getQualifiedName() {
		return parent.getQualifiedName() + "." + name;
	}

	@Override
	public AnnotationDef getParent() {
		return parent;
	}

	@Override
	public ApplicationDef getApplication() {
		return parent.getApplication();
	}

	@Override
	public AnnotationsDef getAnnotationsDef() {
		return parent.getAnnotationsDef();
	}

	@Override
	public AnalyzerReflection.ReferencedClassDef getType() {
		return type;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
