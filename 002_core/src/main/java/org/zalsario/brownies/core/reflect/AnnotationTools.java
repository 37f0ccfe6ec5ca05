package org.zalsario.brownies.core.reflect;

import java.util.function.Predicate;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.objects.IArray;
import org.zalsario.brownies.core.reflect.ReflectAnnotations.IAnnotationParameter;
import org.zalsario.brownies.core.reflect.ReflectAnnotations.IAnnotationSet;
import org.zalsario.brownies.core.reflect.ReflectAnnotations.IAnnotationVal;

/**
 * Queries on annotation sets and on the "value" parameter of annotations.
 */
public class AnnotationTools {

	static final String VALUE = "value";

	/**
	 * @return true if the set holds an annotation with the given class name
	 */
	public static boolean isAnnotatedWith(IAnnotationSet as, String name) {
		return as.getAnnotations().containsKey1(name);
	}

	/**
	 * @return true if the set holds an annotation with one of the given class names
	 */
	public static boolean isAnnotatedWithAny(IAnnotationSet as, String... names) {
		for (String name : names) {
			if (isAnnotatedWith(as, name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if the set holds an annotation whose class name matches the filter
	 */
	public static boolean isAnnotatedWith(IAnnotationSet as, Predicate<String> nameFilter) {
		for (IAnnotationVal av : as.getAnnotations()) {
			if (nameFilter.test(av.getType().getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return value of the parameter "value", null if the annotation has none
	 */
	public static Object getAnnotationValue(IAnnotationVal an) {
		IAnnotationParameter ap = an.getParameters().getByKey1(VALUE);
		return ap != null ? ap.getValue() : null;
	}

	/**
	 * @return value of the parameter "value" as string, null if the annotation has none
	 */
	public static String getAnnotationStringValue(IAnnotationVal an) {
		Object val = getAnnotationValue(an);
		return val != null ? val.toString() : null;
	}

	/**
	 * @return elements of the parameter "value" as strings (a single value gives one element, none an empty list)
	 */
	public static IList<String> getAnnotationStringListValue(IAnnotationVal an) {
		return getAnnotationListValue(an, Object.class).mappedList(String::valueOf);
	}

	/**
	 * @return elements of the parameter "value" (a single value gives one element, none an empty list)
	 */
	public static <T> IList<T> getAnnotationListValue(IAnnotationVal an, Class<T> clazz) {
		IList<T> list = GapList.create();
		Object val = getAnnotationValue(an);
		if (val instanceof IArray) {
			for (Object v : (IArray<?>) val) {
				list.add(clazz.cast(v));
			}
		} else if (val != null) {
			list.add(clazz.cast(val));
		}
		return list;
	}
}
