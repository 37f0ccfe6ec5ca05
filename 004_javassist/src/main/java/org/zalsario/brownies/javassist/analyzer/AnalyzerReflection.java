/*
 * Implements the generic reflection backend over analyzer definitions (ClassDef, MethodDef,
 * FieldDef), so the IReflect helpers can inspect analyzed classes. Most lookups go straight to the
 * definition objects. Declaring-class and assignability questions go to the underlying Javassist
 * CtClass, and array component types are resolved by name through the owning application.
 * Referenced classes are wrapped so that a type can be carried either as a resolved ClassDef or
 * only as a name. The Analyzer helper classes all use the single static REFLECT instance.
 */
package org.zalsario.brownies.javassist.analyzer;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.NotFoundException;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.Key1List;
import org.zalsario.brownies.collections.Key2List;
import org.zalsario.brownies.core.reflect.ClassTools;
import org.zalsario.brownies.core.reflect.ClassType;
import org.zalsario.brownies.core.reflect.IReflectImpl;
import org.zalsario.brownies.core.reflect.NestedClassType;
import org.zalsario.brownies.core.reflect.ReflectSignature;
import org.zalsario.brownies.javassist.JavassistImpl;

public class AnalyzerReflection extends IReflectImpl<ClassDef, MethodDef, FieldDef> {

	// ------------------------------------------------------------------------
	// Constants
	// ------------------------------------------------------------------------

	/** Cached instance */
	static final AnalyzerReflection REFLECT = new AnalyzerReflection();

	// ------------------------------------------------------------------------
	// Public classes
	// ------------------------------------------------------------------------

	public static class ReferencedClassDef extends IReflectImpl.IReferencedClass<ClassDef> {
		/**
		 * A null class is accepted and yields a reference with neither a definition nor a name.
		 */
		public ReferencedClassDef(ClassDef clazz) {
			super(clazz, (clazz != null ? clazz.getName() : null));
		}

		/**
		 * Name-only reference, used when the application holds no ClassDef for the name, as in
		 * getClassDeclaringClass.
		 */
		public ReferencedClassDef(String ref) {
			super(null, ref);
		}
	}

	/**
	 * The list constructor wraps each ClassDef in order, and a null entry becomes an empty
	 * reference.
	 */
	public static class ReferencedClassDefs extends IReflectImpl.IReferencedClasses<ClassDef> {
		public ReferencedClassDefs() {
		}

		public ReferencedClassDefs(IList<ClassDef> classes) {
			for (ClassDef clazz : classes) {
				getClasses().add(new ReferencedClassDef(clazz));
			}
		}

		public Class<?> getType() {
			return ClassDef.class;
		}
	}

	// ------------------------------------------------------------------------
	// AnalyzerReflection
	// ------------------------------------------------------------------------

	@Override
	public ReferencedClassDef createReferencedClass(ClassDef clazz) {
		return new ReferencedClassDef(clazz);
	}

	@Override
	public ReferencedClassDefs createReferencedClasses() {
		return new ReferencedClassDefs();
	}

	@Override
	public ReferencedClassDef getSuperclass(ClassDef clazz) {
		// The superclass is wrapped even when it is null, so callers always get a reference
		// object. getMethodReturnType and getFieldType return null instead.
		ClassDef cd = clazz.getSuperclass();
		return new ReferencedClassDef(cd);
	}

	@Override
	public ReferencedClassDefs getInterfaces(ClassDef clazz) {
		// A class which is not defined has no known interfaces
		IList<ClassDef> cds = clazz.getInterfaces();
		// A null interface list gives an empty collection rather than null.
		return (cds != null) ? new ReferencedClassDefs(cds) : new ReferencedClassDefs();
	}

	@Override
	public boolean isArrayType(ClassDef c) {
		// Array classes are recognized only by name, for example String[] ends with a closing
		// bracket. No bytecode is consulted.
		return c.getName().endsWith("]");
	}

	@Override
	public ClassDef getArrayComponentType(ClassDef c) {
		// A null component name from the signature helper is passed on as a null result.
		String n = ReflectSignature.getJavaSignatureArrayComponentType(c.getName());
		if (n == null) {
			return null;
		}
		// Uses getOrCreateClassDef, unlike getClassDeclaringClass, which uses getClassDef and can
		// come back empty.
		return c.getApplication().getOrCreateClassDef(n);
	}

	@Override
	public IReflectImpl.IReferencedClass<ClassDef> getClassDeclaringClass(ClassDef c) {
		CtClass cc = c.getCtClass();
		// The declaring class is found from the Javassist CtClass and mapped back to a ClassDef by
		// name. If the application has no definition for that name, a name-only reference is
		// returned.
		JavassistImpl.ReferencedCtClass ref = JavassistImpl.REFLECT.getClassDeclaringClass(cc);
		String name = ref.getClassReference();
		ClassDef dc = c.getApplication().getClassDef(name);
		if (dc != null) {
			return new ReferencedClassDef(dc);
		} else {
			return new ReferencedClassDef(name);
		}
	}

	@Override
	public ClassDef getMethodDeclaringClass(MethodDef m) {
		return m.getClassDef();
	}

	@Override
	public ClassDef getFieldDeclaringClass(FieldDef f) {
		return f.getClassDef();
	}

	@Override
	public IReflectImpl.IReferencedClasses<ClassDef> getMethodParameterTypes(MethodDef m) {
		IList<ParameterDef> rds = m.getParams();
		IList<ClassDef> cds;
		// A null parameter list gives an empty reference collection. Otherwise each parameter is
		// mapped, in order, to its declared type.
		if (rds == null) {
			cds = GapList.<ClassDef> create();
		} else {
			cds = rds.mappedList(ParameterDef::getParamType);
		}
		return new ReferencedClassDefs(cds);
	}

	@Override
	public IReflectImpl.IReferencedClass<ClassDef> getMethodReturnType(MethodDef m) {
		ClassDef cd = m.getReturnType();
		// A missing return type gives null, not an empty reference.
		return (cd != null ? new ReferencedClassDef(cd) : null);
	}

	@Override
	public boolean isClassAssignableFrom(ClassDef clazz1, ClassDef clazz2) {
		CtClass cc1 = clazz1.getCtClass();
		CtClass cc2 = clazz2.getCtClass();

		// The argument order matches Class.isAssignableFrom: the test asks whether clazz2 is a
		// subtype of clazz1. Classes without a CtClass count as not assignable.
		if (cc1 == null || cc2 == null) {
			return false;
		}

		try {
			return cc2.subtypeOf(cc1);
		} catch (NotFoundException e) {
			return false;
		}
	}

	@Override
	public boolean isMethodConstructor(MethodDef m) {
		CtBehavior cm = m.ctMethod;
		// The kind of Javassist behavior decides the result, and a null ctMethod is not a
		// constructor.
		return (cm instanceof CtConstructor);
	}

	@Override
	public ClassType getClassType(ClassDef clazz) {
		return clazz.getClassType();
	}

	@Override
	public NestedClassType getNestedClassType(ClassDef clazz) {
		// Nesting is read from the class name. A nested class that is not static is reported as an
		// inner class instead.
		NestedClassType type = ClassTools.getNestedClassType(clazz.getName());
		if (type == NestedClassType.NESTED_CLASS && !isClassStatic(clazz)) {
			type = NestedClassType.INNER_CLASS;
		}
		return type;
	}

	@Override
	protected MethodDef[] doGetDeclaredMethods(ClassDef clazz) {
		// Methods known only from calls (e.g. on a sub class) are not declared by the class
		return clazz.getDeclaredMethods().filter(MethodDef::isBytecodeDefined).toArray(MethodDef.class);
	}

	@Override
	protected MethodDef[] doGetDeclaredConstructors(ClassDef clazz) {
		// Always an empty array, so constructors can only surface among the declared methods,
		// where isMethodConstructor tells them apart.
		return new MethodDef[0];
	}

	@Override
	protected FieldDef[] doGetDeclaredFields(ClassDef clazz) {
		// As with methods, only fields defined in bytecode count as declared.
		return clazz.getDeclaredFields().filter(FieldDef::isBytecodeDefined).toArray(FieldDef.class);
	}

	@Override
	public MethodDef getDeclaredMethod(ClassDef clazz, String name,
			ClassDef[] parameterTypes) {
		Key2List<MethodDef,String,String> methods = clazz.getDeclaredMethods();
		// The lookup key is a full name built from the method name and parameter types, so
		// overloads are told apart.
		return methods.getByKey1(MethodDef.buildFullName(name, parameterTypes));
	}

	@Override
	public FieldDef getDeclaredField(ClassDef clazz, String name) {
		Key1List<FieldDef,String> fields = clazz.getDeclaredFields();
		// Fields are keyed by plain name only.
		return fields.getByKey1(name);
	}

	@Override
	public int getClassModifiers(ClassDef c) {
		return c.getModifiers();
	}

	@Override
	public int getMethodModifiers(MethodDef m) {
		return m.getModifiers();
	}

	@Override
	public int getFieldModifiers(FieldDef f) {
		return f.getModifiers();
	}

	@Override
	public IReflectImpl.IReferencedClass<ClassDef> getFieldType(FieldDef f) {
		// Follows the same null rule as getMethodReturnType.
		ClassDef cd = f.getType();
		return (cd != null ? new ReferencedClassDef(cd) : null);
	}

	@Override
	public String getMethodName(MethodDef m) {
		return m.getName();
	}

	@Override
	public String getFieldName(FieldDef f) {
		return f.getName();
	}

	@Override
	public String doGetClassName(ClassDef c) {
		return c.getName();
	}
}
