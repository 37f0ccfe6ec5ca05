package org.zalsario.brownies.core.reflect;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;

/**
 * Reflection queries over an abstract model of classes, methods and fields. An implementation (for
 * java.lang.reflect, bytecode or the analyzer model) supplies the accessors, the queries on hierarchies and members
 * are written here once.
 * <p>
 * Naming: "all" includes the class itself, "parent" excludes it. Methods are matched by name and parameter type
 * names; constructors are methods named "&lt;init&gt;", class initializers "&lt;clinit&gt;". Supertypes known by
 * name only are reported as references without class object, but their own supertypes cannot be followed.
 *
 * @param <C> class type
 * @param <M> method type (including constructors)
 * @param <F> field type
 */
public abstract class IReflectImpl<C, M, F> implements IReflection {

	// ------------------------------------------------------------------------
	// Accessors supplied by the implementation

	/**
	 * @return reference to the class, a reference with neither class nor name for null
	 */
	public abstract IReferencedClass<C> createReferencedClass(C clazz);

	/**
	 * @return new empty list of references
	 */
	public abstract IReferencedClasses<C> createReferencedClasses();

	/**
	 * @return reference to the superclass, a reference with neither class nor name if there is none
	 */
	public abstract IReferencedClass<C> getSuperclass(C clazz);

	/**
	 * @return references to the directly implemented or extended interfaces
	 */
	public abstract IReferencedClasses<C> getInterfaces(C clazz);

	public abstract boolean isArrayType(C clazz);

	public abstract C getArrayComponentType(C clazz);

	/**
	 * @return reference to the class declaring this nested class
	 */
	public abstract IReferencedClass<C> getClassDeclaringClass(C clazz);

	public abstract C getMethodDeclaringClass(M method);

	public abstract C getFieldDeclaringClass(F field);

	public abstract IReferencedClasses<C> getMethodParameterTypes(M method);

	public abstract IReferencedClass<C> getMethodReturnType(M method);

	public abstract IReferencedClass<C> getFieldType(F field);

	/**
	 * @return true if clazz2 is clazz1 or a subtype of it, as {@link Class#isAssignableFrom}
	 */
	public abstract boolean isClassAssignableFrom(C clazz1, C clazz2);

	/**
	 * @return true for constructors and class initializers
	 */
	public abstract boolean isMethodConstructor(M method);

	protected abstract M[] doGetDeclaredMethods(C clazz);

	protected abstract M[] doGetDeclaredConstructors(C clazz);

	protected abstract F[] doGetDeclaredFields(C clazz);

	public abstract int getClassModifiers(C clazz);

	public abstract int getMethodModifiers(M method);

	public abstract int getFieldModifiers(F field);

	/**
	 * @return method name, "&lt;init&gt;" for constructors
	 */
	public abstract String getMethodName(M method);

	public abstract String getFieldName(F field);

	public abstract String doGetClassName(C clazz);

	// ------------------------------------------------------------------------
	// Classes

	/**
	 * @return Java class name, e.g. "a.A$B" or "int[]", null for null
	 */
	public String getClassName(C clazz) {
		return clazz != null ? doGetClassName(clazz) : null;
	}

	public ClassType getClassType(C clazz) {
		int mod = getClassModifiers(clazz);
		if (isArrayType(clazz)) {
			return ClassType.ARRAY;
		} else if (ClassTools.isPrimitiveClass(getClassName(clazz))) {
			return ClassType.PRIMITVE;
		} else if (Modifier.isInterface(mod)) {
			return ClassType.INTERFACE;
		} else if (ReflectModifier.isEnum(mod)) {
			return ClassType.ENUM;
		}
		return ClassType.CLASS;
	}

	/**
	 * Returns the nested class type given by the class name, telling inner from static nested classes by the
	 * modifiers.
	 */
	public NestedClassType getNestedClassType(C clazz) {
		NestedClassType type = ClassTools.getNestedClassType(getClassName(clazz));
		if (type == NestedClassType.NESTED_CLASS && !isClassStatic(clazz)) {
			type = NestedClassType.INNER_CLASS;
		}
		return type;
	}

	public Access getClassAccess(C clazz) {
		return Access.of(getClassModifiers(clazz));
	}

	public boolean isClassStatic(C clazz) {
		return Modifier.isStatic(getClassModifiers(clazz));
	}

	public boolean isClassAbstract(C clazz) {
		return Modifier.isAbstract(getClassModifiers(clazz));
	}

	public boolean isClassFinal(C clazz) {
		return Modifier.isFinal(getClassModifiers(clazz));
	}

	/**
	 * Checks if an object of the class <code>from</code> can be assigned to a variable of type <code>clazz</code>,
	 * i.e. if <code>from</code> is <code>clazz</code> or one of its subtypes. Where the implementation cannot tell,
	 * the names of the supertypes of <code>from</code> decide.
	 */
	public boolean isAssignable(C clazz, C from) {
		return isClassAssignableFrom(clazz, from) || getAllTypes(from).getClassNames().contains(getClassName(clazz));
	}

	/**
	 * Checks if an object of class <code>objClass</code> is an instance of <code>instClass</code>: as
	 * {@link #isAssignable}, but false for a primitive <code>objClass</code>.
	 */
	public boolean isInstance(C instClass, C objClass) {
		return getClassType(objClass) != ClassType.PRIMITVE && isAssignable(instClass, objClass);
	}

	/**
	 * Orders classes so that supertypes come before their subtypes: by the number of types (class and supertypes),
	 * then by name.
	 */
	public int compareByDependency(C clazz1, C clazz2) {
		int cmp = Integer.compare(getAllTypes(clazz1).getClasses().size(), getAllTypes(clazz2).getClasses().size());
		return cmp != 0 ? cmp : getClassName(clazz1).compareTo(getClassName(clazz2));
	}

	// ------------------------------------------------------------------------
	// Hierarchy

	/**
	 * @return superclass (if any) and directly implemented interfaces
	 */
	public IReferencedClasses<C> getSuperTypes(C clazz) {
		IReferencedClasses<C> rcs = createReferencedClasses();
		IReferencedClass<C> sc = getSuperclass(clazz);
		if (isReference(sc)) {
			rcs.getClasses().add(sc);
		}
		rcs.getClasses().addAll(getInterfaces(clazz).getClasses());
		return rcs;
	}

	/**
	 * @return the class and all its superclasses, nearest first
	 */
	public IReferencedClasses<C> getAllClasses(C clazz) {
		IReferencedClasses<C> rcs = createReferencedClasses();
		rcs.getClasses().add(createReferencedClass(clazz));
		addParentClasses(rcs.getClasses(), clazz);
		return rcs;
	}

	/**
	 * @return all superclasses, nearest first
	 */
	public IReferencedClasses<C> getParentClasses(C clazz) {
		IReferencedClasses<C> rcs = createReferencedClasses();
		addParentClasses(rcs.getClasses(), clazz);
		return rcs;
	}

	/**
	 * @return all interfaces the class implements or extends, including the class itself if it is an interface
	 */
	public IReferencedClasses<C> getAllInterfaces(C clazz) {
		IReferencedClasses<C> rcs = createReferencedClasses();
		if (Modifier.isInterface(getClassModifiers(clazz))) {
			rcs.getClasses().add(createReferencedClass(clazz));
		}
		addDistinct(rcs.getClasses(), getDuplicateInterfaces(clazz).getClasses());
		return rcs;
	}

	/**
	 * @return all interfaces the class implements or extends, without the class itself
	 */
	public IReferencedClasses<C> getParentInterfaces(C clazz) {
		IReferencedClasses<C> rcs = createReferencedClasses();
		addDistinct(rcs.getClasses(), getDuplicateInterfaces(clazz).getClasses());
		return rcs;
	}

	/**
	 * @return all interfaces, listed once for each way the class reaches them (directly, through superclasses or
	 *         other interfaces)
	 */
	public IReferencedClasses<C> getDuplicateInterfaces(C clazz) {
		IReferencedClasses<C> rcs = createReferencedClasses();
		addInterfaces(rcs.getClasses(), clazz);
		return rcs;
	}

	/**
	 * @return the class, all its superclasses and then all its interfaces
	 */
	public IReferencedClasses<C> getAllTypes(C clazz) {
		IReferencedClasses<C> rcs = getAllClasses(clazz);
		addDistinct(rcs.getClasses(), getDuplicateInterfaces(clazz).getClasses());
		return rcs;
	}

	/**
	 * @return all superclasses and then all interfaces, without the class itself
	 */
	public IReferencedClasses<C> getParentTypes(C clazz) {
		IReferencedClasses<C> rcs = getAllTypes(clazz);
		rcs.getClasses().remove(0);
		return rcs;
	}

	boolean isReference(IReferencedClass<C> rc) {
		return rc != null && (rc.getClassObject() != null || rc.getClassName() != null);
	}

	void addParentClasses(IList<IReferencedClass<C>> rcs, C clazz) {
		while (clazz != null) {
			IReferencedClass<C> sc = getSuperclass(clazz);
			if (!isReference(sc)) {
				break;
			}
			rcs.add(sc);
			clazz = sc.getClassObject();
		}
	}

	void addInterfaces(IList<IReferencedClass<C>> rcs, C clazz) {
		for (IReferencedClass<C> rc : getInterfaces(clazz).getClasses()) {
			rcs.add(rc);
			if (rc.getClassObject() != null) {
				addInterfaces(rcs, rc.getClassObject());
			}
		}
		IReferencedClass<C> sc = getSuperclass(clazz);
		if (sc != null && sc.getClassObject() != null) {
			addInterfaces(rcs, sc.getClassObject());
		}
	}

	void addDistinct(IList<IReferencedClass<C>> rcs, IList<IReferencedClass<C>> adds) {
		Set<String> names = new HashSet<>();
		for (IReferencedClass<C> rc : rcs) {
			names.add(rc.getClassName());
		}
		for (IReferencedClass<C> rc : adds) {
			if (names.add(rc.getClassName())) {
				rcs.add(rc);
			}
		}
	}

	// ------------------------------------------------------------------------
	// Modifiers of members

	public Access getMethodAccess(M method) {
		return Access.of(getMethodModifiers(method));
	}

	public boolean isMethodStatic(M method) {
		return Modifier.isStatic(getMethodModifiers(method));
	}

	public boolean isMethodAbstract(M method) {
		return Modifier.isAbstract(getMethodModifiers(method));
	}

	public boolean isMethodFinal(M method) {
		return Modifier.isFinal(getMethodModifiers(method));
	}

	public boolean isMethodSynchronized(M method) {
		return Modifier.isSynchronized(getMethodModifiers(method));
	}

	/**
	 * @return true for constructors, false for class initializers
	 */
	public boolean isMethodInstanceConstructor(M method) {
		return isMethodConstructor(method) && !isMethodStatic(method);
	}

	/**
	 * @return true for class initializers ("static" blocks)
	 */
	public boolean isMethodClassConstructor(M method) {
		return isMethodConstructor(method) && isMethodStatic(method);
	}

	public Access getFieldAccess(F field) {
		return Access.of(getFieldModifiers(field));
	}

	public boolean isFieldStatic(F field) {
		return Modifier.isStatic(getFieldModifiers(field));
	}

	public boolean isFieldFinal(F field) {
		return Modifier.isFinal(getFieldModifiers(field));
	}

	// ------------------------------------------------------------------------
	// Declared members

	/**
	 * @return constructors and methods declared by the class
	 */
	public IList<M> getDeclaredMethods(C clazz) {
		IList<M> ms = GapList.create(doGetDeclaredConstructors(clazz));
		ms.addAll(GapList.create(doGetDeclaredMethods(clazz)));
		return ms;
	}

	public IList<F> getDeclaredFields(C clazz) {
		return GapList.create(doGetDeclaredFields(clazz));
	}

	/**
	 * @return method declared by the class with the name and parameter types, null if there is none
	 */
	public M getDeclaredMethod(C clazz, String name, C[] parameterTypes) {
		IList<String> types = GapList.create();
		for (C pt : parameterTypes) {
			types.add(getClassName(pt));
		}
		String key = name + types;
		for (M m : getDeclaredMethods(clazz)) {
			if (key.equals(getMethodKey(m))) {
				return m;
			}
		}
		return null;
	}

	/**
	 * @return field declared by the class with the name, null if there is none
	 */
	public F getDeclaredField(C clazz, String name) {
		for (F f : doGetDeclaredFields(clazz)) {
			if (getFieldName(f).equals(name)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Returns the method which declares the given method: the method with its name and parameter types found first
	 * in its class or its supertypes, null if there is none.
	 */
	public M getDeclaredMethod(M method) {
		return getAccessedMethod(method, getMethodDeclaringClass(method));
	}

	// ------------------------------------------------------------------------
	// Members of the hierarchy

	/**
	 * @return all methods and constructors declared by the class or any of its supertypes
	 */
	public IList<M> getAllMethods(C clazz) {
		IList<M> ms = GapList.create();
		for (C c : getAllTypes(clazz).getClassObjects()) {
			ms.addAll(getDeclaredMethods(c));
		}
		return ms;
	}

	/**
	 * @return all fields declared by the class or any of its supertypes
	 */
	public IList<F> getAllFields(C clazz) {
		IList<F> fs = GapList.create();
		for (C c : getAllTypes(clazz).getClassObjects()) {
			fs.addAll(getDeclaredFields(c));
		}
		return fs;
	}

	/**
	 * Returns the methods accessed through the class: its own methods and constructors, and the inherited methods
	 * (not private, no constructors) which are not overridden or hidden.
	 */
	public IList<M> getAccessedMethods(C clazz) {
		IList<M> ms = GapList.create();
		Set<String> keys = new HashSet<>();
		for (C c : getAllTypes(clazz).getClassObjects()) {
			for (M m : getDeclaredMethods(c)) {
				if ((c == clazz || isMethodInherited(m)) && keys.add(getMethodKey(m))) {
					ms.add(m);
				}
			}
		}
		return ms;
	}

	/**
	 * Returns the method accessed by calling a method with the name and parameter types of the given method on the
	 * class, null if there is none.
	 */
	public M getAccessedMethod(M method, C clazz) {
		String key = getMethodKey(method);
		for (C c : getAllTypes(clazz).getClassObjects()) {
			for (M m : getDeclaredMethods(c)) {
				if ((c == clazz || isMethodInherited(m)) && key.equals(getMethodKey(m))) {
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the fields accessed through the class: its own fields and the inherited ones (not private) which are
	 * not hidden.
	 */
	public IList<F> getAccessedFields(C clazz) {
		IList<F> fs = GapList.create();
		Set<String> names = new HashSet<>();
		for (C c : getAllTypes(clazz).getClassObjects()) {
			for (F f : getDeclaredFields(c)) {
				if ((c == clazz || !Modifier.isPrivate(getFieldModifiers(f))) && names.add(getFieldName(f))) {
					fs.add(f);
				}
			}
		}
		return fs;
	}

	/**
	 * Returns the field accessed by the name of the given field on the class, null if there is none.
	 */
	public F getAccessedField(F field, C clazz) {
		String name = getFieldName(field);
		for (F f : getAccessedFields(clazz)) {
			if (getFieldName(f).equals(name)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Returns the method and all methods of its supertypes which it overrides.
	 */
	public IList<M> getAllOverriddenMethods(M method) {
		IList<M> ms = GapList.create();
		ms.add(method);
		if (!isMethodOverridable(method)) {
			return ms;
		}
		C clazz = getMethodDeclaringClass(method);
		String pkg = ClassTools.getParentPackage(getClassName(clazz));
		String key = getMethodKey(method);
		for (C c : getParentTypes(clazz).getClassObjects()) {
			for (M m : getDeclaredMethods(c)) {
				if (isMethodOverridable(m) && key.equals(getMethodKey(m)) && (isMethodVisibleOutsidePackage(m)
						|| pkg.equals(ClassTools.getParentPackage(getClassName(c))))) {
					ms.add(m);
				}
			}
		}
		return ms;
	}

	/**
	 * Returns the methods of the supertypes which the method overrides.
	 */
	public IList<M> getParentOverriddenMethods(M method) {
		IList<M> ms = getAllOverriddenMethods(method);
		ms.remove(0);
		return ms;
	}

	/**
	 * @return name and parameter type names, e.g. "get[int]"
	 */
	String getMethodKey(M method) {
		return getMethodName(method) + getMethodParameterTypes(method).getClassNames();
	}

	boolean isMethodInherited(M method) {
		return !isMethodConstructor(method) && !Modifier.isPrivate(getMethodModifiers(method));
	}

	boolean isMethodOverridable(M method) {
		return isMethodInherited(method) && !isMethodStatic(method);
	}

	boolean isMethodVisibleOutsidePackage(M method) {
		int mod = getMethodModifiers(method);
		return Modifier.isPublic(mod) || Modifier.isProtected(mod);
	}
}
