package org.zalsario.brownies.javassist.analyzer;

import java.util.LinkedHashSet;
import java.util.Set;

import javassist.CtField;

import org.zalsario.brownies.collections.Key2Set;
import org.zalsario.brownies.core.reflect.ReflectSignature.GenericType;

/**
 * A field. A field is created when it is declared or first accessed; modifiers, annotations and
 * generic type are only known for declared fields.
 */
public class FieldDef extends MemberDef {

	CtField ctField;
	/** Java signature of the field type, e.g. "java.lang.String[]". */
	String javaSignature;
	ClassDef fieldType;
	GenericType genericType;

	FieldDef(ClassDef parentClass, String name, String javaSignature) {
		super(parentClass, name);
		this.javaSignature = javaSignature;
	}

	@Override
	public String getTypeName() {
		return "field";
	}

	public String getJavaSignature() {
		return javaSignature;
	}

	/** Returns the type of the field; for an accessed field it is created from its signature. */
	public ClassDef getFieldType() {
		if (fieldType == null) {
			fieldType = getApplicationLoader().createFieldType(this);
		}
		return fieldType;
	}

	public ClassDef getType() {
		return getFieldType();
	}

	@Override
	public GenericType getGenericType() {
		return genericType;
	}

	@Override
	public boolean isBytecodeDefined() {
		return ctField != null;
	}

	/** Returns the accesses of this field in the application. */
	public Key2Set<AccessField, MethodDef, FieldDef> getClientAccess() {
		return getApplication().getAccessFields().getAllByKey2(this);
	}

	/** Returns the methods accessing this field. */
	public Set<MethodDef> getClientMethods() {
		Set<MethodDef> mds = new LinkedHashSet<>();
		getClientAccess().forEach(af -> mds.add(af.getAccessingMethod()));
		return mds;
	}
}
