package org.zalsario.brownies.javassist.analyzer;

/**
 * An element with annotations. {@link #getAnnotationsDef()} applies the configured
 * {@link JavaAnalyzer.MissingMode} if no annotations are known, {@link #doGetAnnotationsDef()}
 * returns what is stored.
 */
public interface IHasAnnotations extends IAnnotatedElement {

	AnnotationsDef getAnnotationsDef();

	AnnotationsDef doGetAnnotationsDef();

	ModuleDef getDeclaringModule();
}
