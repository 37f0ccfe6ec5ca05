package org.zalsario.brownies.javassist;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtField;

import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.reflect.IReflectMethods;
import org.zalsario.brownies.core.reflect.ReflectModifier;

/**
 * Queries on javassist methods, see {@link IReflectMethods}.
 */
public class JavassistMethods extends IReflectMethods<CtClass, CtBehavior, CtField> {

	public JavassistMethods() {
		super(JavassistImpl.REFLECT);
	}

	/**
	 * @return true for constructors and the class initializer
	 */
	public boolean isConstructor(CtBehavior method) {
		return JavassistImpl.REFLECT.isMethodConstructor(method);
	}

	public boolean isStatic(CtBehavior method) {
		return JavassistImpl.REFLECT.isMethodStatic(method);
	}

	/**
	 * @return true if the method is declared by an enum
	 */
	public boolean isEnumClass(CtBehavior method) {
		return ReflectModifier.isEnum(JavassistImpl.REFLECT.getClassModifiers(method.getDeclaringClass()));
	}

	/**
	 * @return true for the method valueOf(String) the compiler adds to each enum
	 */
	public boolean isEnumMethodValueOf(CtBehavior method) {
		return isEnumMethod(method) && "valueOf".equals(JavassistImpl.REFLECT.getMethodName(method));
	}

	/**
	 * @return true for the synthetic method holding the body of a lambda expression, e.g. "lambda$main$0"
	 */
	public boolean isLambdaMethod(CtBehavior method) {
		return isSynthetic(method) && JavassistImpl.REFLECT.getMethodName(method).startsWith("lambda$");
	}

	/**
	 * @return true if the first parameters of the method have the given types, e.g. "java.lang.String" or "int"
	 */
	public boolean startsWithParameterTypes(CtBehavior method, String[] types) {
		IList<String> pts = JavassistTools.getParameterTypeNames(method);
		if (pts.size() < types.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (!pts.get(i).equals(types[i])) {
				return false;
			}
		}
		return true;
	}
}
