package org.zalsario.brownies.javassist.analyzer;

/**
 * Call of a method or constructor from a method.
 */
public class AccessMethod extends AccessMember {

	MethodDef accessedMethod;
	/** True for a call through super (super.m() or super(...)). */
	boolean accessSuper;

	public AccessMethod(MethodDef accessingMethod, MethodDef accessedMethod, boolean accessSuper) {
		super(accessingMethod);
		this.accessedMethod = accessedMethod;
		this.accessSuper = accessSuper;
	}

	public MethodDef getAccessedMethod() {
		return accessedMethod;
	}

	@Override
	public MemberDef getAccessedMember() {
		return accessedMethod;
	}

	public boolean isAccessSuper() {
		return accessSuper;
	}

	/** Returns true for a call of a super method (super.m()), false for super constructor calls. */
	public boolean isAccessSuperMethod() {
		return accessSuper && !accessedMethod.isConstructor();
	}

	@Override
	public String toString() {
		return accessingMethod + " -> " + accessedMethod + (accessSuper ? " (super)" : "");
	}
}
