package org.zalsario.brownies.javassist.analyzer;

import org.zalsario.brownies.collections.Key1List;
import org.zalsario.brownies.core.reflect.ReflectAnnotations;

/**
 * An annotation with its parameters. Parameters which are not given take the default values of
 * the annotation type unless only declared annotations are handled.
 */
public class AnnotationDef extends AnnotationBaseDef implements ReflectAnnotations.IAnnotationVal {

	/** Parent: the annotations of an element, a parameter for a nested annotation, null for default values. */
	AnnotationBaseDef parent;
	ClassDef annotationType;
	/** True if only the declared parameters are present. */
	boolean declared;
	Key1List<AnnotationParameterDef, String> parameters = new Key1List.Builder<AnnotationParameterDef, String>()
			.withPrimaryKey1Map(AnnotationParameterDef::getName).build();

	public AnnotationDef(String name, AnnotationBaseDef parent, ClassDef annotationType) {
		super(name);
		this.parent = parent;
		this.annotationType = annotationType;
	}

	@Override
	public String getTypeName() {
		return "annotation";
	}

	/** Returns the qualified name of the parent, "@" and the name, e.g. "a.B@a.MyAnnotation". */
	@Override
	public String getQualifiedName() {
		return ((parent != null) ? parent.getQualifiedName() : "") + "@" + name;
	}

	@Override
	public AnnotationBaseDef getParent() {
		return parent;
	}

	@Override
	public ApplicationDef getApplication() {
		return annotationType.getApplication();
	}

	@Override
	public AnnotationsDef getAnnotationsDef() {
		return (parent != null) ? parent.getAnnotationsDef() : null;
	}

	public ClassDef getAnnotationType() {
		return annotationType;
	}

	@Override
	public AnalyzerReflection.ReferencedClassDef getType() {
		return new AnalyzerReflection.ReferencedClassDef(annotationType);
	}

	public Key1List<AnnotationParameterDef, String> getParametersTyped() {
		return parameters;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Key1List<ReflectAnnotations.IAnnotationParameter, String> getParameters() {
		return (Key1List) parameters;
	}

	@Override
	public String toString() {
		return "@" + annotationType.getName() + parameters;
	}
}
