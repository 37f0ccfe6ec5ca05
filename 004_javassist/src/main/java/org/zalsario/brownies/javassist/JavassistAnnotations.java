package org.zalsario.brownies.javassist;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.bytecode.AnnotationDefaultAttribute;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.AttributeInfo;
import javassist.bytecode.ClassFile;
import javassist.bytecode.ParameterAnnotationsAttribute;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.AnnotationMemberValue;
import javassist.bytecode.annotation.ArrayMemberValue;
import javassist.bytecode.annotation.BooleanMemberValue;
import javassist.bytecode.annotation.ByteMemberValue;
import javassist.bytecode.annotation.CharMemberValue;
import javassist.bytecode.annotation.ClassMemberValue;
import javassist.bytecode.annotation.DoubleMemberValue;
import javassist.bytecode.annotation.EnumMemberValue;
import javassist.bytecode.annotation.FloatMemberValue;
import javassist.bytecode.annotation.IntegerMemberValue;
import javassist.bytecode.annotation.LongMemberValue;
import javassist.bytecode.annotation.MemberValue;
import javassist.bytecode.annotation.ShortMemberValue;
import javassist.bytecode.annotation.StringMemberValue;

import java.util.function.Function;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.Key1List;
import org.zalsario.brownies.core.objects.Array;
import org.zalsario.brownies.core.reflect.ClassTools;
import org.zalsario.brownies.core.reflect.ReflectAnnotations;
import org.zalsario.brownies.core.reflect.ReflectAnnotations.AnnotationParameterRef;
import org.zalsario.brownies.core.reflect.ReflectAnnotations.IAnnotationParameter;
import org.zalsario.brownies.core.reflect.ReflectAnnotations.IAnnotationVal;
import org.zalsario.brownies.javassist.JavassistReflection.ReferencedCtClass;

/**
 * Reads annotations from class files into the model of {@link ReflectAnnotations}, both runtime visible and
 * invisible ones.
 * <p>
 * Parameter values are kept as follows: nested annotations as {@link AnnotationValCt}, classes by their name, enum
 * constants by their name, arrays as {@link Array} and other values as their wrapper objects. The type of an array
 * parameter is the type of its elements.
 */
public class JavassistAnnotations {

	/**
	 * Set of annotations.
	 */
	public static class AnnotationSetCt extends ReflectAnnotations.AnnotationSet<AnnotationValCt, AnnotationParameterCt> {
	}

	/**
	 * An annotation: its type and parameters keyed by name.
	 */
	public static class AnnotationValCt implements IAnnotationVal {
		final ReferencedCtClass type;
		final Key1List<IAnnotationParameter, String> parameters = new Key1List.Builder<IAnnotationParameter, String>()
				.withPrimaryKey1Map(IAnnotationParameter::getName).build();

		public AnnotationValCt(ReferencedCtClass type) {
			this.type = type;
		}

		@Override
		public ReferencedCtClass getType() {
			return this.type;
		}

		@Override
		public Key1List<IAnnotationParameter, String> getParameters() {
			return this.parameters;
		}

		/**
		 * @return the parameters, typed as read from a class file
		 */
		@SuppressWarnings("unchecked")
		public Key1List<AnnotationParameterCt, String> getParametersTyped() {
			return (Key1List<AnnotationParameterCt, String>) (Key1List<?, ?>) this.parameters;
		}

		@Override
		public String toString() {
			AnnotationSetCt as = new AnnotationSetCt();
			as.getAnnotations().add(this);
			return as.toString();
		}
	}

	/**
	 * A parameter of an annotation. Its value: nested annotation as {@link AnnotationValCt}, array as {@link Array},
	 * class and enum constant by name.
	 */
	public static class AnnotationParameterCt extends AnnotationParameterRef {

		AnnotationParameterCt(String name, ReferencedCtClass type, Object value) {
			super(name, type, value);
		}
	}

	// ------------------------------------------------------------------------

	/**
	 * Returns the annotations declared on the class.
	 */
	public static AnnotationSetCt getDeclaredAnnotationSet(CtClass cc) {
		ClassFile cf = cc.isPrimitive() || cc.isArray() ? null : cc.getClassFile2();
		if (cf == null) {
			return new AnnotationSetCt();
		}
		return getAnnotationSet(cc.getClassPool(), cf::getAttribute);
	}

	/**
	 * Returns the annotations declared on the field.
	 */
	public static AnnotationSetCt getDeclaredAnnotationSet(CtField cf) {
		return getAnnotationSet(cf.getDeclaringClass().getClassPool(), cf.getFieldInfo2()::getAttribute);
	}

	/**
	 * Returns the annotations declared on the method or constructor.
	 */
	public static AnnotationSetCt getDeclaredAnnotationSet(CtBehavior cb) {
		return getAnnotationSet(cb.getDeclaringClass().getClassPool(), cb.getMethodInfo2()::getAttribute);
	}

	/**
	 * Returns the annotations of the parameters, one set for each parameter listed in the class file. This may be less
	 * than the parameters of the method (the compiler does not list e.g. the outer instance of an inner class), and
	 * none if no parameter is annotated.
	 */
	public static IList<AnnotationSetCt> getDeclaredParameterAnnotationSet(CtBehavior cb) {
		ClassPool cp = cb.getDeclaringClass().getClassPool();
		Annotation[][] visible = getParameterAnnotations(cb, ParameterAnnotationsAttribute.visibleTag);
		Annotation[][] invisible = getParameterAnnotations(cb, ParameterAnnotationsAttribute.invisibleTag);
		int num = Math.max(visible.length, invisible.length);
		IList<AnnotationSetCt> sets = new GapList<>(num);
		for (int i = 0; i < num; i++) {
			AnnotationSetCt as = new AnnotationSetCt();
			if (i < visible.length) {
				addAnnotations(as, cp, visible[i]);
			}
			if (i < invisible.length) {
				addAnnotations(as, cp, invisible[i]);
			}
			sets.add(as);
		}
		return sets;
	}

	/**
	 * Returns the default values of the annotation class: the parameters which have a default value.
	 */
	public static AnnotationValCt getDefaultAnnotationValue(CtClass cc) {
		ClassPool cp = cc.getClassPool();
		AnnotationValCt av = new AnnotationValCt(new ReferencedCtClass(cc, cc.getName()));
		for (CtMethod cm : cc.getDeclaredMethods()) {
			AnnotationDefaultAttribute ada = (AnnotationDefaultAttribute) cm.getMethodInfo2().getAttribute(AnnotationDefaultAttribute.tag);
			if (ada != null) {
				String type = ClassTools.getBaseName(JavassistTools.getReturnTypeName(cm));
				Object value = getValue(cp, ada.getDefaultValue());
				av.getParameters().add(new AnnotationParameterCt(cm.getName(), new ReferencedCtClass(type), value));
			}
		}
		return av;
	}

	// ------------------------------------------------------------------------

	static AnnotationSetCt getAnnotationSet(ClassPool cp, Function<String, AttributeInfo> attributes) {
		AnnotationSetCt as = new AnnotationSetCt();
		for (String tag : new String[] { AnnotationsAttribute.visibleTag, AnnotationsAttribute.invisibleTag }) {
			AnnotationsAttribute aa = (AnnotationsAttribute) attributes.apply(tag);
			if (aa != null) {
				addAnnotations(as, cp, aa.getAnnotations());
			}
		}
		return as;
	}

	static Annotation[][] getParameterAnnotations(CtBehavior cb, String tag) {
		ParameterAnnotationsAttribute paa = (ParameterAnnotationsAttribute) cb.getMethodInfo2().getAttribute(tag);
		return (paa != null) ? paa.getAnnotations() : new Annotation[0][];
	}

	static void addAnnotations(AnnotationSetCt as, ClassPool cp, Annotation[] ans) {
		for (Annotation an : ans) {
			as.getAnnotations().add(getAnnotationVal(cp, an));
		}
	}

	static AnnotationValCt getAnnotationVal(ClassPool cp, Annotation an) {
		String name = an.getTypeName();
		AnnotationValCt av = new AnnotationValCt(new ReferencedCtClass(cp.getOrNull(name), name));
		if (an.getMemberNames() != null) {
			for (String pn : an.getMemberNames()) {
				MemberValue mv = an.getMemberValue(pn);
				String type = getType(cp, mv, av, pn);
				av.getParameters().add(new AnnotationParameterCt(pn, new ReferencedCtClass(type), getValue(cp, mv)));
			}
		}
		return av;
	}

	/**
	 * Returns the type of a value, for an array the type of its elements. The element type of an empty array is
	 * taken from the annotation class, java.lang.Object if it is not found.
	 */
	static String getType(ClassPool cp, MemberValue mv, AnnotationValCt av, String param) {
		if (mv instanceof ArrayMemberValue) {
			MemberValue[] mvs = ((ArrayMemberValue) mv).getValue();
			if (mvs != null && mvs.length > 0) {
				return getType(cp, mvs[0], av, param);
			}
			CtClass cc = av.getType().getClassObject();
			CtMethod cm = (cc != null) ? JavassistTools.getMethodByName(cc, param) : null;
			return (cm != null) ? ClassTools.getBaseName(JavassistTools.getReturnTypeName(cm)) : "java.lang.Object";
		} else if (mv instanceof AnnotationMemberValue) {
			return ((AnnotationMemberValue) mv).getValue().getTypeName();
		} else if (mv instanceof EnumMemberValue) {
			return ((EnumMemberValue) mv).getType();
		} else if (mv instanceof ClassMemberValue) {
			return "java.lang.Class";
		} else if (mv instanceof StringMemberValue) {
			return "java.lang.String";
		} else if (mv instanceof BooleanMemberValue) {
			return "boolean";
		} else if (mv instanceof ByteMemberValue) {
			return "byte";
		} else if (mv instanceof CharMemberValue) {
			return "char";
		} else if (mv instanceof ShortMemberValue) {
			return "short";
		} else if (mv instanceof IntegerMemberValue) {
			return "int";
		} else if (mv instanceof LongMemberValue) {
			return "long";
		} else if (mv instanceof FloatMemberValue) {
			return "float";
		} else if (mv instanceof DoubleMemberValue) {
			return "double";
		}
		throw new IllegalArgumentException("Unknown member value: " + mv);
	}

	static Object getValue(ClassPool cp, MemberValue mv) {
		if (mv instanceof ArrayMemberValue) {
			MemberValue[] mvs = ((ArrayMemberValue) mv).getValue();
			int len = (mvs != null) ? mvs.length : 0;
			Array<Object> array = new Array<>(len);
			for (int i = 0; i < len; i++) {
				array.set(i, getValue(cp, mvs[i]));
			}
			return array;
		} else if (mv instanceof AnnotationMemberValue) {
			return getAnnotationVal(cp, ((AnnotationMemberValue) mv).getValue());
		} else if (mv instanceof EnumMemberValue) {
			return ((EnumMemberValue) mv).getValue();
		} else if (mv instanceof ClassMemberValue) {
			return ((ClassMemberValue) mv).getValue();
		} else if (mv instanceof StringMemberValue) {
			return ((StringMemberValue) mv).getValue();
		} else if (mv instanceof BooleanMemberValue) {
			return ((BooleanMemberValue) mv).getValue();
		} else if (mv instanceof ByteMemberValue) {
			return ((ByteMemberValue) mv).getValue();
		} else if (mv instanceof CharMemberValue) {
			return ((CharMemberValue) mv).getValue();
		} else if (mv instanceof ShortMemberValue) {
			return ((ShortMemberValue) mv).getValue();
		} else if (mv instanceof IntegerMemberValue) {
			return ((IntegerMemberValue) mv).getValue();
		} else if (mv instanceof LongMemberValue) {
			return ((LongMemberValue) mv).getValue();
		} else if (mv instanceof FloatMemberValue) {
			return ((FloatMemberValue) mv).getValue();
		} else if (mv instanceof DoubleMemberValue) {
			return ((DoubleMemberValue) mv).getValue();
		}
		throw new IllegalArgumentException("Unknown member value: " + mv);
	}
}
