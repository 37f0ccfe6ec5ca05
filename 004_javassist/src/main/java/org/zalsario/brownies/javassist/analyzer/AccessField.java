/*
 * Records one read or write of a field from a method; the accessing method and its class come from
 * AccessMember, and getAccessedMember exposes the field as the common member type.
 */
package org.zalsario.brownies.javassist.analyzer;

/**
 * Read or write access of a field from a method.
 */
public class AccessField extends AccessMember {

	public enum AccessMode {
		READ, WRITE
	}

	FieldDef accessedField;
	AccessMode accessMode;

	public AccessField(MethodDef accessingMethod, FieldDef accessedField, AccessMode accessMode) {
		super(accessingMethod);
		this.accessedField = accessedField;
		this.accessMode = accessMode;
	}

	public FieldDef getAccessedField() {
		return accessedField;
	}

	@Override
	public MemberDef getAccessedMember() {
		return accessedField;
	}

	public AccessMode getAccessMode() {
		return accessMode;
	}

	@Override
	public String toString() {
		return accessingMethod + " -> " + accessedField + " (" + accessMode + ")";
	}
}
