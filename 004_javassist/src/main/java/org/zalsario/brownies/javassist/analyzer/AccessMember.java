package org.zalsario.brownies.javassist.analyzer;

/**
 * Access of a member (method call or field access) from a method, with its position in the
 * source file and in the bytecode. Every access site is a distinct object.
 */
public abstract class AccessMember {

	MethodDef accessingMethod;
	/** Source file name, line number and bytecode position of the access. */
	String fileName;
	int lineNumber;
	int codePos;

	AccessMember(MethodDef accessingMethod) {
		this.accessingMethod = accessingMethod;
	}

	public MethodDef getAccessingMethod() {
		return accessingMethod;
	}

	public ClassDef getAccessingClass() {
		return accessingMethod.getDeclaringClass();
	}

	public abstract MemberDef getAccessedMember();

	public int getCodePos() {
		return codePos;
	}
}
