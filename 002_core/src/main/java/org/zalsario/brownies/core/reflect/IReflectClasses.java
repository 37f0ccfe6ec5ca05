package org.zalsario.brownies.core.reflect;

import java.lang.reflect.Modifier;

import org.zalsario.brownies.collections.IList;

/**
 * Queries on classes over an {@link IReflectImpl}. The class can be passed to each query or set before.
 *
 * @param <C> class type
 * @param <M> method type
 * @param <F> field type
 */
public class IReflectClasses<C, M, F> {

	final IReflectImpl<C, M, F> reflect;
	C clazz;

	public IReflectClasses(IReflectImpl<C, M, F> reflect) {
		this.reflect = reflect;
	}

	public IReflectClasses<C, M, F> setClass(C clazz) {
		this.clazz = clazz;
		return this;
	}

	/**
	 * @return main method of the class set
	 * @see #getMainMethod(Object)
	 */
	public M getMainMethod() {
		return getMainMethod(this.clazz);
	}

	/**
	 * Returns the method "public static void main(String[])" which starts the class: declared by the class or
	 * inherited from a superclass, null if there is none.
	 */
	public M getMainMethod(C clazz) {
		for (C c : this.reflect.getAllClasses(clazz).getClassObjects()) {
			for (M m : this.reflect.getDeclaredMethods(c)) {
				if (isMainMethod(m)) {
					return m;
				}
			}
		}
		return null;
	}

	boolean isMainMethod(M m) {
		int mod = this.reflect.getMethodModifiers(m);
		if (!"main".equals(this.reflect.getMethodName(m)) || !Modifier.isPublic(mod) || !Modifier.isStatic(mod)) {
			return false;
		}
		IList<String> pts = this.reflect.getMethodParameterTypes(m).getClassNames();
		return pts.size() == 1 && "java.lang.String[]".equals(pts.get(0)) && isVoid(this.reflect, m);
	}

	static <C, M> boolean isVoid(IReflectImpl<C, M, ?> reflect, M m) {
		IReflection.IReferencedClass<C> rt = reflect.getMethodReturnType(m);
		return rt != null && "void".equals(rt.getClassName());
	}

	/**
	 * Returns true if the only constructor of the class set is one the compiler may have generated, i.e. there is
	 * no explicitly declared constructor apart from a possible default one.
	 */
	public boolean hasDefaultConstructorOnly() {
		IList<M> ctors = this.reflect.getDeclaredMethods(this.clazz).filter(this.reflect::isMethodInstanceConstructor);
		return ctors.size() == 1 && new IReflectMethods<>(this.reflect).isPossibleDefaultConstructor(ctors.get(0));
	}
}
