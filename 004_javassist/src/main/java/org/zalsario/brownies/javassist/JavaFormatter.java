package org.zalsario.brownies.javassist;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.objects.IArray;
import org.zalsario.brownies.core.reflect.ClassTools;
import org.zalsario.brownies.core.reflect.ReflectAnnotations.IAnnotationParameter;
import org.zalsario.brownies.core.reflect.ReflectAnnotations.IAnnotationSet;
import org.zalsario.brownies.core.reflect.ReflectAnnotations.IAnnotationVal;
import org.zalsario.brownies.javassist.sources.JavaSourceCreator;

/**
 * Formats annotations as Java source, e.g. <code>@a.b.MyAnnotation(name = "x", value = {1, 2})</code>, whether
 * they have been read by reflection, from class files or from sources.
 * <p>
 * Values of parameters of type java.lang.Class are written as class literals, values of type java.lang.String as
 * string literals; other string values (enum constants, source text) as they are.
 */
public class JavaFormatter {

	static final JavaSourceCreator javaSourceCreator = new JavaSourceCreator();

	boolean sortAnnotationsProps;

	/**
	 * Specifies whether the parameters of an annotation are written sorted by name (default false: in their order).
	 */
	public JavaFormatter setSortAnnotationsProps(boolean sortAnnotationsProps) {
		this.sortAnnotationsProps = sortAnnotationsProps;
		return this;
	}

	/**
	 * Formats the annotations separated by a blank, "" if there are none.
	 */
	public String formatAnnotations(IAnnotationSet annotations) {
		StringBuilder buf = new StringBuilder();
		for (IAnnotationVal av : annotations.getAnnotations()) {
			if (buf.length() > 0) {
				buf.append(' ');
			}
			formatAnnotation(buf, av);
		}
		return buf.toString();
	}

	public String formatAnnotation(IAnnotationVal annotation) {
		StringBuilder buf = new StringBuilder();
		formatAnnotation(buf, annotation);
		return buf.toString();
	}

	void formatAnnotation(StringBuilder buf, IAnnotationVal av) {
		buf.append('@').append(av.getType().getClassName());
		IList<IAnnotationParameter> aps = GapList.create(av.getParameters());
		if (aps.isEmpty()) {
			return;
		}
		if (sortAnnotationsProps) {
			aps.sort((ap1, ap2) -> ap1.getName().compareTo(ap2.getName()));
		}
		buf.append('(');
		for (int i = 0; i < aps.size(); i++) {
			IAnnotationParameter ap = aps.get(i);
			if (i > 0) {
				buf.append(", ");
			}
			buf.append(ap.getName()).append(" = ");
			String type = ap.getType().getClassName();
			formatValue(buf, ap.getValue(), (type != null) ? ClassTools.getClassBaseName(type) : null);
		}
		buf.append(')');
	}

	/**
	 * @param type	type of the value, for an array the type of its elements
	 */
	void formatValue(StringBuilder buf, Object value, String type) {
		if (value instanceof IAnnotationVal) {
			formatAnnotation(buf, (IAnnotationVal) value);
		} else if (value instanceof IArray) {
			buf.append('{');
			boolean first = true;
			for (Object v : (IArray<?>) value) {
				if (!first) {
					buf.append(", ");
				}
				first = false;
				formatValue(buf, v, type);
			}
			buf.append('}');
		} else if (value instanceof String && !"java.lang.String".equals(type)) {
			String str = (String) value;
			boolean isClass = "java.lang.Class".equals(type) && !str.endsWith(".class");
			buf.append(str).append(isClass ? ".class" : "");
		} else {
			buf.append(javaSourceCreator.getJavaSourceForValue(value));
		}
	}
}
