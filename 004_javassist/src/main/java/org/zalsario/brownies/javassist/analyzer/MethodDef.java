package org.zalsario.brownies.javassist.analyzer;

import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Set;

import javassist.CtBehavior;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.Key2Set;
import org.zalsario.brownies.core.reflect.Access;
import org.zalsario.brownies.core.reflect.ReflectSignature.GenericMethodType;

/**
 * A method, constructor ("&lt;init&gt;") or class initializer ("&lt;clinit&gt;"). A method is
 * created when it is declared or first called; parameter and return types are known in both
 * cases, modifiers, annotations and generic type only for declared methods.
 */
public class MethodDef extends MemberDef implements IHasPackage {

	CtBehavior ctMethod;
	/** Java signature of the parameters, e.g. "(int,java.lang.String)". */
	String javaSignature;
	IList<ParameterDef> parameters = GapList.create();
	ClassDef returnType;
	IList<ClassDef> exceptionTypes;
	GenericMethodType genericType;
	/** Classes referenced in the method body, null if none has been recorded. */
	Set<ClassDef> referencedClassesByBody;
	/** Calls made by this method. */
	Key2Set<AccessMethod, MethodDef, MethodDef> accessMethods = createAccessMethodSet();
	/** Field accesses made by this method. */
	Key2Set<AccessField, MethodDef, FieldDef> accessFields = createAccessFieldSet();

	MethodDef(ClassDef parentClass, String name, String javaSignature) {
		super(parentClass, name);
		this.javaSignature = javaSignature;
	}

	/** Returns the name of a method with the given parameter types, e.g. "m(int,java.lang.String)". */
	public static String buildFullName(String name, ClassDef[] parameterTypes) {
		StringBuilder buf = new StringBuilder(name).append('(');
		for (int i = 0; i < parameterTypes.length; i++) {
			if (i > 0) {
				buf.append(',');
			}
			buf.append(parameterTypes[i].getName());
		}
		return buf.append(')').toString();
	}

	public static Key2Set<AccessMethod, MethodDef, MethodDef> createAccessMethodSet() {
		return new Key2Set.Builder<AccessMethod, MethodDef, MethodDef>().withKey1Map(AccessMethod::getAccessingMethod)
				.withKey2Map(AccessMethod::getAccessedMethod).build();
	}

	public static Key2Set<AccessField, MethodDef, FieldDef> createAccessFieldSet() {
		return new Key2Set.Builder<AccessField, MethodDef, FieldDef>().withKey1Map(AccessField::getAccessingMethod)
				.withKey2Map(AccessField::getAccessedField).build();
	}

	public static Key2Set<AccessMember, MethodDef, MemberDef> createAccessMemberSet() {
		return new Key2Set.Builder<AccessMember, MethodDef, MemberDef>().withKey1Map(AccessMember::getAccessingMethod)
				.withKey2Map(AccessMember::getAccessedMember).build();
	}

	@Override
	public String getTypeName() {
		return "method";
	}

	/** Returns name and parameter types, e.g. "m(int,java.lang.String)". */
	@Override
	public String getTypedName() {
		return name + javaSignature;
	}

	/** Returns name and simple parameter types, e.g. "m(int,String)". */
	@Override
	public String getSimpleTypedName() {
		return name + javaSignature.replaceAll("[\\w$]+\\.", "");
	}

	public CtBehavior getCtBehavior() {
		return ctMethod;
	}

	@Override
	public boolean isBytecodeDefined() {
		return ctMethod != null;
	}

	public Access getAccess() {
		return AnalyzerReflection.REFLECT.getMethodAccess(this);
	}

	public IList<ParameterDef> getParams() {
		return parameters;
	}

	public IList<ParameterDef> getParameters() {
		return parameters;
	}

	public ClassDef getReturnType() {
		return returnType;
	}

	/** Returns the declared exception types, null if the method is not declared in bytecode. */
	public IList<ClassDef> getExceptionTypes() {
		return exceptionTypes;
	}

	@Override
	public GenericMethodType getGenericType() {
		return genericType;
	}

	public boolean isConstructor() {
		return name.equals("<init>");
	}

	public boolean isClassConstructor() {
		return name.equals("<clinit>");
	}

	public boolean isDefaultConstructor() {
		return isConstructor() && parameters.isEmpty();
	}

	public boolean isAbstract() {
		return Modifier.isAbstract(modifiers);
	}

	//---------------------------------------------------------------------
	// Accesses
	//---------------------------------------------------------------------

	public Key2Set<AccessMethod, MethodDef, MethodDef> getAccessMethods() {
		return accessMethods;
	}

	public Key2Set<AccessField, MethodDef, FieldDef> getAccessFields() {
		return accessFields;
	}

	/** Returns the methods called by this method. */
	public Set<MethodDef> getAccessedMethods() {
		Set<MethodDef> mds = new LinkedHashSet<>();
		accessMethods.forEach(am -> mds.add(am.getAccessedMethod()));
		return mds;
	}

	/** Returns the fields accessed by this method. */
	public Set<FieldDef> getAccessedFields() {
		Set<FieldDef> fds = new LinkedHashSet<>();
		accessFields.forEach(af -> fds.add(af.getAccessedField()));
		return fds;
	}

	/** Returns the calls of this method in the application. */
	public Key2Set<AccessMethod, MethodDef, MethodDef> getClientAccess() {
		return getApplication().getAccessMethods().getAllByKey2(this);
	}

	/** Returns the methods calling this method. */
	public Set<MethodDef> getClientMethods() {
		Set<MethodDef> mds = new LinkedHashSet<>();
		getClientAccess().forEach(am -> mds.add(am.getAccessingMethod()));
		return mds;
	}
}
