package org.zalsario.brownies.core.reflect;

import java.lang.reflect.Modifier;

import org.zalsario.brownies.collections.IList;

/**
 * Queries on methods over an {@link IReflectImpl}. The method can be passed to each query or set before.
 *
 * @param <C> class type
 * @param <M> method type
 * @param <F> field type
 */
public class IReflectMethods<C, M, F> {

	final IReflectImpl<C, M, F> reflect;
	M method;

	public IReflectMethods(IReflectImpl<C, M, F> reflect) {
		this.reflect = reflect;
	}

	public IReflectMethods<C, M, F> setMethod(M method) {
		this.method = method;
		return this;
	}

	public boolean isSynthetic() {
		return isSynthetic(this.method);
	}

	/**
	 * @return true if the compiler generated the method, e.g. a bridge method or a lambda body
	 */
	public boolean isSynthetic(M method) {
		return ReflectModifier.isSynthetic(this.reflect.getMethodModifiers(method));
	}

	public boolean isEnumMethod() {
		return isEnumMethod(this.method);
	}

	/**
	 * @return true for the methods the compiler adds to each enum: static values() and valueOf(String)
	 */
	public boolean isEnumMethod(M method) {
		C c = this.reflect.getMethodDeclaringClass(method);
		if (!ReflectModifier.isEnum(this.reflect.getClassModifiers(c)) || !this.reflect.isMethodStatic(method)) {
			return false;
		}
		String name = this.reflect.getMethodName(method);
		IList<String> pts = this.reflect.getMethodParameterTypes(method).getClassNames();
		return ("values".equals(name) && pts.isEmpty())
				|| ("valueOf".equals(name) && pts.size() == 1 && "java.lang.String".equals(pts.get(0)));
	}

	public boolean isClassConstructor() {
		return isClassConstructor(this.method);
	}

	/**
	 * @return true for a class initializer ("static" block)
	 */
	public boolean isClassConstructor(M method) {
		return this.reflect.isMethodClassConstructor(method);
	}

	/**
	 * Returns true if the constructor has the form of the default constructor the compiler generates for a class
	 * without constructors: the access of the class (private for an enum) and no parameters apart from the hidden
	 * ones (the enclosing instance of an inner class, name and ordinal of an enum constant). Each constructor of a
	 * local or anonymous class qualifies, as their hidden parameters vary.
	 */
	public boolean isPossibleDefaultConstructor(M method) {
		if (!this.reflect.isMethodInstanceConstructor(method)) {
			return false;
		}
		C c = this.reflect.getMethodDeclaringClass(method);
		NestedClassType nct = this.reflect.getNestedClassType(c);
		if (nct == NestedClassType.LOCAL_CLASS || nct == NestedClassType.ANONYMOUS_CLASS) {
			return true;
		}
		IList<String> pts = this.reflect.getMethodParameterTypes(method).getClassNames();
		Access access = this.reflect.getMethodAccess(method);
		if (ReflectModifier.isEnum(this.reflect.getClassModifiers(c))) {
			return access == Access.PRIVATE && pts.size() == 2 && "java.lang.String".equals(pts.get(0))
					&& "int".equals(pts.get(1));
		}
		if (access != this.reflect.getClassAccess(c)) {
			return false;
		}
		if (nct == NestedClassType.INNER_CLASS) {
			return pts.size() == 1 && pts.get(0).equals(this.reflect.getClassDeclaringClass(c).getClassName());
		}
		return pts.isEmpty();
	}

	/**
	 * @return true if the method has the signature of Runnable.run(): an instance method "void run()"
	 */
	public boolean isRunnableRunMethod(M method) {
		return "run".equals(this.reflect.getMethodName(method))
				&& !Modifier.isStatic(this.reflect.getMethodModifiers(method))
				&& this.reflect.getMethodParameterTypes(method).getClasses().isEmpty()
				&& IReflectClasses.isVoid(this.reflect, method);
	}
}
