package org.zalsario.brownies.core.reflect;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;

/**
 * Types shared by the reflection implementations (java.lang.reflect, bytecode, analyzer model): class types,
 * method types and references to classes which may be known by name only.
 */
public interface IReflection {

	/**
	 * A type known by its class name.
	 */
	interface IClassType {
		/**
		 * @return Java class name, e.g. "java.lang.String", "a.A$B" or "int[]"
		 */
		String getClassName();
	}

	/**
	 * A type known by its class name which may also hold the class object of the implementation.
	 *
	 * @param <T> type of class object
	 */
	interface IClassRefType<T> extends IClassType {
		/**
		 * @return class object, null if the class is only known by name
		 */
		T getClassObject();
	}

	/**
	 * A method known by its name and parameter types.
	 */
	interface IMethodName {
		String getMethodName();

		<T extends IClassType> IList<T> getParameterTypes();
	}

	/**
	 * A method type: return type and parameter types.
	 */
	interface IMethodType {
		IClassType getReturnType();

		<T extends IClassType> IList<T> getParameterTypes();
	}

	/**
	 * Reference to a class: the class object if it is available and the class name. A reference with neither
	 * stands for a missing class, e.g. the superclass of java.lang.Object.
	 *
	 * @param <T> type of class object
	 */
	class IReferencedClass<T> implements IClassRefType<T> {
		final T classObject;
		final String classReference;

		public IReferencedClass(T classObject, String classReference) {
			this.classObject = classObject;
			this.classReference = classReference;
		}

		@Override
		public T getClassObject() {
			return this.classObject;
		}

		@Override
		public String getClassName() {
			return this.classReference;
		}

		/**
		 * @return name by which the class is referenced
		 */
		public String getClassReference() {
			return this.classReference;
		}

		/**
		 * @return list holding this reference, or no reference if this one stands for a missing class
		 */
		public IReferencedClasses<T> toClasses() {
			IReferencedClasses<T> rcs = new IReferencedClasses<>();
			if (this.classObject != null || this.classReference != null) {
				rcs.getClasses().add(this);
			}
			return rcs;
		}

		@Override
		public String toString() {
			return this.classReference;
		}
	}

	/**
	 * List of class references.
	 *
	 * @param <T> type of class object
	 */
	class IReferencedClasses<T> {
		final IList<IReferencedClass<T>> classes = GapList.create();

		/**
		 * @return the (modifiable) list of references
		 */
		public IList<IReferencedClass<T>> getClasses() {
			return this.classes;
		}

		/**
		 * @return class objects of the references which have one
		 */
		public IList<T> getClassObjects() {
			IList<T> objs = GapList.create();
			for (IReferencedClass<T> rc : this.classes) {
				if (rc.getClassObject() != null) {
					objs.add(rc.getClassObject());
				}
			}
			return objs;
		}

		/**
		 * @return class names of all references
		 */
		public IList<String> getClassNames() {
			IList<String> names = GapList.create();
			for (IReferencedClass<T> rc : this.classes) {
				names.add(rc.getClassName());
			}
			return names;
		}

		@Override
		public String toString() {
			return getClassNames().toString();
		}
	}

	/**
	 * Class type given by name only.
	 */
	class SimpleClassType implements IClassType {
		final String className;

		public SimpleClassType(String className) {
			this.className = className;
		}

		@Override
		public String getClassName() {
			return this.className;
		}

		@Override
		public String toString() {
			return this.className;
		}
	}

	/**
	 * Method type whose types are given by name only.
	 */
	class SimpleMethodType implements IMethodType {
		final SimpleClassType returnType;
		final IList<SimpleClassType> parameterTypes;

		public SimpleMethodType(SimpleClassType returnType, IList<SimpleClassType> parameterTypes) {
			this.returnType = returnType;
			this.parameterTypes = parameterTypes;
		}

		@Override
		public SimpleClassType getReturnType() {
			return this.returnType;
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T extends IClassType> IList<T> getParameterTypes() {
			return (IList<T>) this.parameterTypes;
		}

		@Override
		public String toString() {
			return this.parameterTypes + " " + this.returnType;
		}
	}
}
