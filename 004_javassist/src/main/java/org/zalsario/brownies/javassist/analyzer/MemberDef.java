package org.zalsario.brownies.javassist.analyzer;

import com.github.javaparser.ast.Node;

import java.util.EnumSet;
import java.util.Set;

/**
 * Base of methods and fields, members declared in a class.
 */
public abstract class MemberDef extends ModifierDef implements ClassMember {

	ClassDef parentClass;

	MemberDef(ClassDef parentClass, String name) {
		super(name);
		this.parentClass = parentClass;
	}

	/** Qualified name of the class, a dot and the typed name, e.g. "a.B.m(int)". */
	@Override
	public String getQualifiedName() {
		return parentClass.getQualifiedName() + "." + getTypedName();
	}

	@Override
	public String getQualifiedSimpleName() {
		return parentClass.getSimpleName() + "." + getSimpleTypedName();
	}

	@Override
	public ClassDef getDeclaringClass() {
		return parentClass;
	}

	public ClassDef getClassDef() {
		return parentClass;
	}

	public ClassDef getImplementingClass() {
		return parentClass;
	}

	@Override
	public ClassDef getParent() {
		return parentClass;
	}

	@Override
	public ClassDef getDeclaring() {
		return parentClass;
	}

	@Override
	public ApplicationDef getApplication() {
		return parentClass.getApplication();
	}

	@Override
	public ModuleDef getDeclaringModule() {
		return parentClass.getDeclaringModule();
	}

	public PackageDef getDeclaringPackage() {
		return parentClass.getDeclaringPackage();
	}

	@Override
	public Node getSourceDefinition() {
		if (!sourceNode.hasData()) {
			getApplicationSourceLoader().attachSource(this);
		}
		return sourceNode.getIfExists();
	}

	/** Returns the classes referenced by this member in the given modes. */
	public Set<ClassDef> getReferencedClasses(EnumSet<ClassReferencesMode> crms) {
		return getApplicationLoader().getClassReferences(this, crms);
	}
}
