package org.zalsario.brownies.core.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.Key1List;
import org.zalsario.brownies.core.objects.Array;
import org.zalsario.brownies.core.objects.IArray;
import org.zalsario.brownies.core.reflect.IReflection.IClassRefType;
import org.zalsario.brownies.core.reflect.IReflection.IReferencedClass;

/**
 * Model of annotations shared by the reflection implementations, and its implementation for
 * java.lang.annotation.
 * <p>
 * Parameter values are kept as follows: nested annotations as {@link IAnnotationVal}, classes by their name,
 * enum constants by their name and arrays as {@link IArray}.
 */
public class ReflectAnnotations {

	/**
	 * Annotations of an element, keyed by the class name of the annotation (several may have the same name).
	 */
	public interface IAnnotationSet {
		Key1List<IAnnotationVal, String> getAnnotations();
	}

	/**
	 * An annotation: its type and its parameters keyed by name.
	 */
	public interface IAnnotationVal {
		IClassRefType<?> getType();

		Key1List<IAnnotationParameter, String> getParameters();
	}

	/**
	 * A parameter of an annotation: name, type and value.
	 */
	public interface IAnnotationParameter {
		String getName();

		IClassRefType<?> getType();

		Object getValue();
	}

	/**
	 * Set of annotations.
	 *
	 * @param <V> type of annotation values held
	 * @param <P> type of the parameters of the annotation values
	 */
	public static class AnnotationSet<V extends IAnnotationVal, P extends IAnnotationParameter> implements IAnnotationSet {

		final Key1List<IAnnotationVal, String> annotations = createAnnotationList();

		@Override
		public Key1List<IAnnotationVal, String> getAnnotations() {
			return this.annotations;
		}

		/**
		 * @return the annotations, typed as held by this set
		 */
		@SuppressWarnings("unchecked")
		public Key1List<V, String> getAnnotationsTyped() {
			return (Key1List<V, String>) (Key1List<?, ?>) this.annotations;
		}

		/**
		 * Formats the annotations as in source, separated by a space, e.g. <code>@Named("a") @Inject</code>.
		 *
		 * @return formatted annotations, "" if there are none
		 */
		public String format(boolean useSimpleName) {
			StringBuilder buf = new StringBuilder();
			for (IAnnotationVal av : this.annotations) {
				if (buf.length() > 0) {
					buf.append(' ');
				}
				formatAnnotation(buf, av, useSimpleName);
			}
			return buf.toString();
		}

		@Override
		public String toString() {
			return format(false);
		}
	}

	/**
	 * Annotation parameter whose type is given by its class name only.
	 */
	public static class AnnotationParameterRef implements IAnnotationParameter {
		final String name;
		final IClassRefType<?> type;
		final Object value;

		public AnnotationParameterRef(String name, String type, Object value) {
			this(name, new IReferencedClass<>(null, type), value);
		}

		protected AnnotationParameterRef(String name, IClassRefType<?> type, Object value) {
			this.name = name;
			this.type = type;
			this.value = value;
		}

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public IClassRefType<?> getType() {
			return this.type;
		}

		@Override
		public Object getValue() {
			return this.value;
		}

		@Override
		public String toString() {
			return this.name + "=" + this.value;
		}
	}

	/**
	 * Annotation value read from a java.lang.annotation.Annotation.
	 */
	static class AnnotationVal implements IAnnotationVal {
		final IClassRefType<?> type;
		final Key1List<IAnnotationParameter, String> parameters = new Key1List.Builder<IAnnotationParameter, String>()
				.withPrimaryKey1Map(IAnnotationParameter::getName).build();

		AnnotationVal(IClassRefType<?> type) {
			this.type = type;
		}

		@Override
		public IClassRefType<?> getType() {
			return this.type;
		}

		@Override
		public Key1List<IAnnotationParameter, String> getParameters() {
			return this.parameters;
		}

		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			formatAnnotation(buf, this, false);
			return buf.toString();
		}
	}

	static Key1List<IAnnotationVal, String> createAnnotationList() {
		return new Key1List.Builder<IAnnotationVal, String>().withKey1Map(av -> av.getType().getClassName()).build();
	}

	// ------------------------------------------------------------------------
	// java.lang.annotation

	/**
	 * Returns the set of the given annotations.
	 */
	public static IAnnotationSet getAnnotations(IList<Annotation> annotations) {
		AnnotationSet<AnnotationVal, AnnotationParameterRef> as = new AnnotationSet<>();
		for (Annotation an : annotations) {
			as.getAnnotations().add(getAnnotationValue(an));
		}
		return as;
	}

	/**
	 * Returns the annotation with all its parameters, ordered by name.
	 */
	public static IAnnotationVal getAnnotationValue(Annotation annotation) {
		Class<? extends Annotation> at = annotation.annotationType();
		AnnotationVal av = new AnnotationVal(new IReferencedClass<>(at, at.getName()));
		Method[] ms = at.getDeclaredMethods();
		Arrays.sort(ms, Comparator.comparing(Method::getName));
		for (Method m : ms) {
			Object val = convertValue(ReflectTools.invokeMethod(m, annotation));
			IReferencedClass<Class<?>> type = new IReferencedClass<>(m.getReturnType(), ReflectTools.getName(m.getReturnType()));
			av.getParameters().add(new AnnotationParameterRef(m.getName(), type, val));
		}
		return av;
	}

	static Object convertValue(Object val) {
		if (val instanceof Annotation) {
			return getAnnotationValue((Annotation) val);
		} else if (val instanceof Class) {
			return ReflectTools.getName((Class<?>) val);
		} else if (val instanceof Enum) {
			return ((Enum<?>) val).name();
		} else if (val != null && val.getClass().isArray()) {
			int len = java.lang.reflect.Array.getLength(val);
			Array<Object> arr = new Array<>(len);
			for (int i = 0; i < len; i++) {
				arr.set(i, convertValue(java.lang.reflect.Array.get(val, i)));
			}
			return arr;
		}
		return val;
	}

	// ------------------------------------------------------------------------
	// Format

	static void formatAnnotation(StringBuilder buf, IAnnotationVal av, boolean useSimpleName) {
		String name = av.getType().getClassName();
		buf.append('@').append(useSimpleName ? ClassTools.getLocalNameByDotOrDollar(name) : name);
		Key1List<IAnnotationParameter, String> ps = av.getParameters();
		if (!ps.isEmpty()) {
			buf.append('(');
			for (int i = 0; i < ps.size(); i++) {
				if (i > 0) {
					buf.append(", ");
				}
				buf.append(ps.get(i).getName()).append('=');
				formatValue(buf, ps.get(i).getValue(), useSimpleName);
			}
			buf.append(')');
		}
	}

	static void formatValue(StringBuilder buf, Object val, boolean useSimpleName) {
		if (val instanceof IAnnotationVal) {
			formatAnnotation(buf, (IAnnotationVal) val, useSimpleName);
		} else if (val instanceof IArray) {
			buf.append('{');
			boolean first = true;
			for (Object v : (IArray<?>) val) {
				if (!first) {
					buf.append(", ");
				}
				first = false;
				formatValue(buf, v, useSimpleName);
			}
			buf.append('}');
		} else if (val instanceof String) {
			buf.append('"').append(val).append('"');
		} else {
			buf.append(val);
		}
	}
}
