/*
 * Models one method parameter by its owning method, its position and its type. The qualified name,
 * application, module, package and implementing class all come from the owning method, so each of
 * these calls needs that method to be set. Annotations are fetched through the application loader.
 * doGetAnnotationsDef keeps the stored set and fills in an empty one only when the missing mode is
 * USE_DEFAULT.
 */
package org.zalsario.brownies.javassist.analyzer;

/**
 * A parameter of a method. Parameter names come from the local variable table; if there is none,
 * they are "arg0", "arg1", ...
 */
public class ParameterDef extends BaseDef implements IHasAnnotations, MethodMember {

	MethodDef parentMethod;
	/** Position in the parameter list. */
	int index;
	ClassDef paramType;
	AnnotationsDef annotationsDef;

	ParameterDef(MethodDef parentMethod, int index, String name, ClassDef paramType) {
		super(name);
		this.parentMethod = parentMethod;
		this.index = index;
		this.paramType = paramType;
	}

	@Override
	public String getTypeName() {
		return "parameter";
	}

	@Override
	public String getQualifiedName() {
		// Appends the parameter name to the method's qualified name, e.g. "a.B.m(int).x" for a
		// parameter x of m(int) in class a.B.
		return parentMethod.getQualifiedName() + "." + name;
	}

	public ClassDef getParamType() {
		return paramType;
	}

	@Override
	public MethodDef getDeclaringMethod() {
		return parentMethod;
	}

	public ClassDef getImplementingClass() {
		return parentMethod.getImplementingClass();
	}

	@Override
	public MethodDef getParent() {
		return parentMethod;
	}

	@Override
	public MethodDef getDeclaring() {
		return parentMethod;
	}

	@Override
	public ApplicationDef getApplication() {
		return parentMethod.getApplication();
	}

	@Override
	public ModuleDef getDeclaringModule() {
		return parentMethod.getDeclaringModule();
	}

	public PackageDef getDeclaringPackage() {
		return parentMethod.getDeclaringPackage();
	}

	@Override
	public AnnotationsDef getAnnotationsDef() {
		return getApplicationLoader().getAnnotationsDef(this);
	}

	/** See {@link ModifierDef#doGetAnnotationsDef()}. */
	@Override
	public AnnotationsDef doGetAnnotationsDef() {
		if (annotationsDef == null && getApplicationLoader().config.missingMode == JavaAnalyzer.MissingMode.USE_DEFAULT) {
			annotationsDef = new AnnotationsDef(this);
		}
		return annotationsDef;
	}
}
