package org.zalsario.brownies.javassist.analyzer;

import java.util.HashSet;
import java.util.Set;

import org.zalsario.brownies.collections.Key1List;
import org.zalsario.brownies.core.objects.IArray;
import org.zalsario.brownies.core.reflect.ReflectAnnotations;

/**
 * The annotations of a class, member or parameter. Annotations are keyed by the name of their
 * type; a repeated annotation appears several times with the same key.
 */
public class AnnotationsDef extends AnnotationBaseDef implements ReflectAnnotations.IAnnotationSet {

	IHasAnnotations annotatedElement;
	Key1List<AnnotationDef, String> annotations = new Key1List.Builder<AnnotationDef, String>()
			.withKey1Map(ad -> ad.getAnnotationType().getName()).build();

	public AnnotationsDef(IHasAnnotations annotatedElement) {
		super("annotations");
		this.annotatedElement = annotatedElement;
	}

	@Override
	public String getTypeName() {
		return "annotations";
	}

	/** Returns the qualified name of the annotated element. */
	@Override
	public String getQualifiedName() {
		return ((BaseDef) annotatedElement).getQualifiedName();
	}

	@Override
	public BaseDef getParent() {
		return (BaseDef) annotatedElement;
	}

	@Override
	public ApplicationDef getApplication() {
		return annotatedElement.getDeclaringModule().getApplication();
	}

	@Override
	public AnnotationsDef getAnnotationsDef() {
		return this;
	}

	public IAnnotatedElement getAnnotatedElement() {
		return annotatedElement;
	}

	public Key1List<AnnotationDef, String> getAnnotationsTyped() {
		return annotations;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Key1List<ReflectAnnotations.IAnnotationVal, String> getAnnotations() {
		return (Key1List) annotations;
	}

	/** Returns the (first) annotation of the given type, null if there is none. */
	public AnnotationDef getAnnotationByType(String type) {
		return annotations.getByKey1(type);
	}

	/** Returns the annotation types and the classes given as parameter values, also in nested annotations. */
	public Set<ClassDef> getReferencedClasses() {
		Set<ClassDef> cds = new HashSet<>();
		annotations.forEach(ad -> addReferencedClasses(cds, ad));
		return cds;
	}

	void addReferencedClasses(Set<ClassDef> cds, Object value) {
		if (value instanceof ClassDef) {
			cds.add((ClassDef) value);
		} else if (value instanceof AnnotationDef) {
			AnnotationDef ad = (AnnotationDef) value;
			cds.add(ad.getAnnotationType());
			ad.getParametersTyped().forEach(apd -> addReferencedClasses(cds, apd.getValue()));
		} else if (value instanceof IArray) {
			((IArray<?>) value).forEach(v -> addReferencedClasses(cds, v));
		}
	}
}
