package org.zalsario.brownies.javassist.analyzer;

/**
 * Base of the annotation definitions: the annotations of an element, an annotation and an
 * annotation parameter.
 */
public abstract class AnnotationBaseDef extends BaseDef {

	AnnotationBaseDef(String name) {
		super(name);
	}

	/** Returns the annotations of the element this belongs to, null for a default annotation. */
	public abstract AnnotationsDef getAnnotationsDef();

	@Override
	public BaseDef getDeclaring() {
		return (BaseDef) getParent();
	}
}
