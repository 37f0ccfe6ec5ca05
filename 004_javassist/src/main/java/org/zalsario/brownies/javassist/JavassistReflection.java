package org.zalsario.brownies.javassist;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.AccessFlag;
import javassist.bytecode.ClassFile;
import javassist.bytecode.Descriptor;
import javassist.bytecode.EnclosingMethodAttribute;
import javassist.bytecode.InnerClassesAttribute;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.core.reflect.IReflectImpl;
import org.zalsario.brownies.core.reflect.NestedClassType;
import org.zalsario.brownies.core.reflect.ReflectSignature;

/**
 * {@link IReflectImpl} for javassist: classes are {@link CtClass}, methods, constructors and class initializers
 * {@link CtBehavior}, fields {@link CtField}.
 * <p>
 * Referenced types are found in the class pool of the referring class. The methods with a parameter
 * <code>resolve</code> return the names only if it is false; a type which is not found is returned by name only.
 */
public class JavassistReflection extends IReflectImpl<CtClass, CtBehavior, CtField> {

	/**
	 * Reference to a class by name, holding the {@link CtClass} if it is known.
	 */
	public static class ReferencedCtClass extends IReferencedClass<CtClass> {
		/**
		 * Reference by name only.
		 */
		public ReferencedCtClass(String name) {
			super(null, name);
		}

		public ReferencedCtClass(CtClass clazz, String name) {
			super(clazz, name);
		}
	}

	/**
	 * List of class references.
	 */
	public static class ReferencedCtClasses extends IReferencedClasses<CtClass> {
	}

	// ------------------------------------------------------------------------
	// IReflectImpl

	@Override
	public ReferencedCtClass createReferencedClass(CtClass clazz) {
		return new ReferencedCtClass(clazz, getClassName(clazz));
	}

	@Override
	public ReferencedCtClasses createReferencedClasses() {
		return new ReferencedCtClasses();
	}

	@Override
	public ReferencedCtClass getSuperclass(CtClass clazz) {
		return getSuperclass(clazz, true);
	}

	@Override
	public ReferencedCtClasses getInterfaces(CtClass clazz) {
		return getInterfaces(clazz, true);
	}

	@Override
	public boolean isArrayType(CtClass clazz) {
		return clazz.isArray();
	}

	@Override
	public CtClass getArrayComponentType(CtClass clazz) {
		try {
			return clazz.getComponentType();
		} catch (NotFoundException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Returns the class declaring a nested class: the outer class of a member class, the enclosing class of a local or
	 * anonymous class. The reference has neither class nor name for a top level class.
	 */
	@Override
	public ReferencedCtClass getClassDeclaringClass(CtClass clazz) {
		String name = null;
		ClassFile cf = clazz.isPrimitive() || clazz.isArray() ? null : clazz.getClassFile2();
		if (cf != null) {
			InnerClassesAttribute ica = (InnerClassesAttribute) cf.getAttribute(InnerClassesAttribute.tag);
			int index = getInnerClassIndex(ica, cf.getName());
			if (index != -1) {
				name = ica.outerClass(index);
			}
			if (name == null) {
				EnclosingMethodAttribute ema = (EnclosingMethodAttribute) cf.getAttribute(EnclosingMethodAttribute.tag);
				name = (ema != null) ? ema.className() : null;
			}
		}
		return getReferencedClass(clazz.getClassPool(), name, true);
	}

	@Override
	public CtClass getMethodDeclaringClass(CtBehavior method) {
		return method.getDeclaringClass();
	}

	@Override
	public CtClass getFieldDeclaringClass(CtField field) {
		return field.getDeclaringClass();
	}

	@Override
	public ReferencedCtClasses getMethodParameterTypes(CtBehavior method) {
		return getMethodParameterTypes(method, true);
	}

	@Override
	public ReferencedCtClass getMethodReturnType(CtBehavior method) {
		return getMethodReturnType(method, true);
	}

	@Override
	public ReferencedCtClass getFieldType(CtField field) {
		String name = ReflectSignature.getClassNameFromBytecodeSignature(field.getSignature());
		return getReferencedClass(field.getDeclaringClass().getClassPool(), name, true);
	}

	@Override
	public boolean isClassAssignableFrom(CtClass clazz1, CtClass clazz2) {
		try {
			return clazz2.subtypeOf(clazz1);
		} catch (NotFoundException e) {
			return false;
		}
	}

	@Override
	public boolean isMethodConstructor(CtBehavior method) {
		return method instanceof CtConstructor;
	}

	/**
	 * Returns the nested class type as given by the InnerClasses attribute of the class.
	 */
	@Override
	public NestedClassType getNestedClassType(CtClass clazz) {
		if (clazz.isPrimitive() || clazz.isArray()) {
			return NestedClassType.TOP_LEVEL;
		}
		ClassFile cf = clazz.getClassFile2();
		InnerClassesAttribute ica = (InnerClassesAttribute) cf.getAttribute(InnerClassesAttribute.tag);
		int index = getInnerClassIndex(ica, cf.getName());
		if (index == -1) {
			return NestedClassType.TOP_LEVEL;
		} else if (ica.innerName(index) == null) {
			return NestedClassType.ANONYMOUS_CLASS;
		} else if (ica.outerClass(index) == null) {
			return NestedClassType.LOCAL_CLASS;
		}
		return (ica.accessFlags(index) & AccessFlag.STATIC) != 0 ? NestedClassType.NESTED_CLASS : NestedClassType.INNER_CLASS;
	}

	static int getInnerClassIndex(InnerClassesAttribute ica, String name) {
		if (ica != null) {
			for (int i = 0; i < ica.tableLength(); i++) {
				if (name.equals(ica.innerClass(i))) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	protected CtBehavior[] doGetDeclaredMethods(CtClass clazz) {
		return clazz.getDeclaredMethods();
	}

	/**
	 * Returns the constructors and the class initializer.
	 */
	@Override
	protected CtBehavior[] doGetDeclaredConstructors(CtClass clazz) {
		IList<CtBehavior> cbs = GapList.create(clazz.getDeclaredConstructors());
		CtConstructor ci = clazz.getClassInitializer();
		if (ci != null) {
			cbs.add(ci);
		}
		return cbs.toArray(new CtBehavior[cbs.size()]);
	}

	@Override
	protected CtField[] doGetDeclaredFields(CtClass clazz) {
		return clazz.getDeclaredFields();
	}

	/**
	 * Returns the modifiers of the class; for a nested class those of its declaration (as the InnerClasses attribute
	 * holds them), e.g. private or static.
	 */
	@Override
	public int getClassModifiers(CtClass clazz) {
		if (clazz.isPrimitive() || clazz.isArray()) {
			return clazz.getModifiers();
		}
		ClassFile cf = clazz.getClassFile2();
		int inner = cf.getInnerAccessFlags();
		int acc = (inner != -1) ? inner : cf.getAccessFlags();
		return AccessFlag.toModifier(AccessFlag.clear(acc, AccessFlag.SUPER));
	}

	@Override
	public int getMethodModifiers(CtBehavior method) {
		return method.getModifiers();
	}

	@Override
	public int getFieldModifiers(CtField field) {
		return field.getModifiers();
	}

	/**
	 * Returns the method name, "&lt;init&gt;" for constructors and "&lt;clinit&gt;" for the class initializer.
	 */
	@Override
	public String getMethodName(CtBehavior method) {
		return method.getMethodInfo2().getName();
	}

	@Override
	public String getFieldName(CtField field) {
		return field.getName();
	}

	@Override
	public String doGetClassName(CtClass clazz) {
		return clazz.getName();
	}

	// ------------------------------------------------------------------------
	// Types by name

	/**
	 * Returns the superclass as named in the class file: none for interfaces, primitive types and java.lang.Object,
	 * java.lang.Object for arrays.
	 *
	 * @param resolve	if true, the class is looked up in the class pool
	 */
	public ReferencedCtClass getSuperclass(CtClass clazz, boolean resolve) {
		return getReferencedClass(clazz.getClassPool(), getSuperclassName(clazz), resolve);
	}

	/**
	 * Returns the superclass as {@link #getSuperclass(CtClass, boolean)} does, null if there is none.
	 *
	 * @throws NotFoundException if the superclass is not found in the class pool
	 */
	public CtClass doGetSuperclass(CtClass clazz) throws NotFoundException {
		String name = getSuperclassName(clazz);
		return (name != null) ? clazz.getClassPool().get(name) : null;
	}

	static String getSuperclassName(CtClass clazz) {
		if (clazz.isPrimitive() || clazz.isInterface()) {
			return null;
		} else if (clazz.isArray()) {
			return "java.lang.Object";
		}
		return clazz.getClassFile2().getSuperclass();
	}

	/**
	 * Returns the interfaces as named in the class file, java.lang.Cloneable and java.io.Serializable for arrays.
	 *
	 * @param resolve	if true, the classes are looked up in the class pool
	 */
	public ReferencedCtClasses getInterfaces(CtClass clazz, boolean resolve) {
		ReferencedCtClasses rcs = createReferencedClasses();
		for (String name : JavassistTools.getInterfaceNames(clazz)) {
			rcs.getClasses().add(getReferencedClass(clazz.getClassPool(), name, resolve));
		}
		return rcs;
	}

	/**
	 * @param resolve	if true, the classes are looked up in the class pool
	 */
	public ReferencedCtClasses getMethodParameterTypes(CtBehavior method, boolean resolve) {
		ClassPool cp = method.getDeclaringClass().getClassPool();
		ReferencedCtClasses rcs = createReferencedClasses();
		for (String name : JavassistTools.getParameterTypeNames(method)) {
			rcs.getClasses().add(getReferencedClass(cp, name, resolve));
		}
		return rcs;
	}

	/**
	 * Returns the return type, void for constructors.
	 *
	 * @param resolve	if true, the class is looked up in the class pool
	 */
	public ReferencedCtClass getMethodReturnType(CtBehavior method, boolean resolve) {
		ClassPool cp = method.getDeclaringClass().getClassPool();
		return getReferencedClass(cp, JavassistTools.getReturnTypeName(method), resolve);
	}

	ReferencedCtClass getReferencedClass(ClassPool cp, String name, boolean resolve) {
		CtClass cc = (resolve && name != null && cp != null) ? cp.getOrNull(name) : null;
		return new ReferencedCtClass(cc, name);
	}

	// ------------------------------------------------------------------------
	// Signatures

	/**
	 * Returns the bytecode signature of a class, e.g. "Ljava/lang/String;" or "[I".
	 */
	public String getClassBytecodeSignature(CtClass clazz) {
		return Descriptor.of(clazz);
	}

	/**
	 * Returns the bytecode signature of a method, e.g. "(I)V".
	 */
	public String getMethodBytecodeSignature(CtMethod method) {
		return method.getSignature();
	}
}
