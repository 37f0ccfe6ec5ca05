/*
 * Holds one parameter of an annotation definition: its name, type and default value. It also keeps
 * the owning AnnotationDef, through whose AnnotationsDef the annotated element is reached.
 */
package org.zalsario.brownies.javassist.analyzer;

public class AnnotationParameter {

	AnnotationDef annotationDef;
	String name;
	ClassDef type;
	Object defaultValue;

	public AnnotationParameter(AnnotationDef annotationDef) {
		this.annotationDef = annotationDef;
	}
		
	public IAnnotatedElement getAnnotatedElement() {
		return getAnnotationDefs().getAnnotatedElement();
	}

	public AnnotationsDef getAnnotationDefs() {
		return annotationDef.getAnnotationsDef();
	}

	public AnnotationDef getAnnotationDef() {
		return annotationDef;
	}
		
	
}
