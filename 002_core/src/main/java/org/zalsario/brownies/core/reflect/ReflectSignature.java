package org.zalsario.brownies.core.reflect;

import java.lang.reflect.Executable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.CollectionTools;
import org.zalsario.brownies.core.FuncTools;
import org.zalsario.brownies.core.ObjectHelper;
import org.zalsario.brownies.core.StringTools;
import org.zalsario.brownies.core.collections.Iterate;
import org.zalsario.brownies.core.function.CharPredicates;
import org.zalsario.brownies.core.print.PrintTools;
import org.zalsario.brownies.core.strings.StringAdder;
import org.zalsario.brownies.core.strings.StringPrinter;
import org.zalsario.brownies.core.strings.StringStreamer;

/**
 * Class to manage Java signatures.
 */
public class ReflectSignature {

    /**
     * These two arrays are parallel: the name at index i belongs to the signature at index i.
     * Reordering one without the other breaks both mappings.
     */
    static final String[] primitiveTypeNames = new String[] { "byte", "short", "int", "long", "char", "float", "double",
            "boolean", "void" };
    static final String[] primitiveTypeSignatures = new String[] { "B", "S", "I", "J", "C", "F", "D", "Z", "V" };

    /**
     * Collects referenced class names without duplicates. While includePrimitive is true every
     * name is accepted. When it is false, only names containing a '.' are kept, so "int" is
     * dropped.
     */
    static class RefClassesBuilder {

        boolean includePrimitive = true;
        Set<String> refClasses = new HashSet<>();

        public Set<String> getRefClasses() {
            return refClasses;
        }

        public void addAll(Collection<String> clazzes) {
            for (String clazz: clazzes) {
                add(clazz);
            }
        }

        public void add(String clazz) {
            if (canAdd(clazz)) {
                refClasses.add(clazz);
            }
        }

        boolean canAdd(String name) {
            if (includePrimitive) {
                return true;
            }

            // Only accept qualified class names
            if (name.contains(".")) {
                return true;
            } else {
                return false;
            }
        }

    }

    // ------------------------------------------------------------------------
    // GENERIC TYPES
    public interface IGeneric {

        /**
         * @return true: generic
         */
        boolean isGeneric();

        /**
         * @return set of all classes referenced in the type
         */
        Set<String> getRefClasses();

        static <T extends IGeneric> boolean isGeneric(IList<T> types) {
            for (IGeneric type: types) {
                if (type.isGeneric()) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * GenericClassType represents a generic type, that is, a type with generic type parameters.<br>
     * Example: class A<<code>String</code>,<code>Integer</code>>
     */
    public static class GenericClassType implements IReflection.IClassType, IGeneric {

        /** Class name */
        String className;

        /**
         * Generic parameters of type: must be type variables.<br>
         * Example: &lt;<code>T1</code>, <code>T2</code>&gt;
         */
        IList<GenericParameterType> genericTypes = GapList.create();

        /**
         * Types (class or interface) from which this type inherits.<br>
         * Example: <code>java.lang.String implements 
         * java.lang.Comparable&lt;java.lang.String&gt;</code>
         */
        IList<GenericType> inheritTypes = GapList.create();

        @Override
        public String getClassName() {
            return this.className;
        }

        /**
         * @return list of inherit types (first element is superclass (can be null))
         */
        public IList<GenericType> getInheritTypes() {
            return this.inheritTypes;
        }

        /**
         * @return superclass (can be null)
         */
        public GenericType getSuperclass() {
            // By the rule on inheritTypes, the first entry is the superclass. An empty list gives
            // null.
            return this.inheritTypes.size() > 0 ? this.inheritTypes.get(0) : null;
        }

        public GenericType getInterfaceByType(String className) {
            int index = this.inheritTypes.indexOfIf(gt -> gt.getClassName().equals(className));
            // Index 0 holds the superclass, so only a match at index 1 or later (an interface) is
            // returned. A match on the superclass or no match gives null.
            return index > 0 ? this.inheritTypes.get(index) : null;
        }

        /**
         * @return true if type parameters are declared
         */
        public boolean isDeclaringTypeParameters() {
            return !this.genericTypes.isEmpty();
        }

        /**
         * Returns list of type parameters. Use {@link #isDeclaringTypeParameters} to check whether 
         * type parameters are defined.
         * 
         * @return IList of declared type parameters
         */
        public IList<String> getDeclaredTypeParameters() {
            return this.genericTypes.map(gt -> gt.getTypeName());
        }

        /**
         * @return generic parameters
         */
        public IList<GenericParameterType> getGenericTypes() {
            return this.genericTypes;
        }

        @Override
        public boolean isGeneric() {
            return IGeneric.isGeneric(this.genericTypes);
        }

        /**
         * @return set of all classes referenced in given generic type
         */
        public Set<String> getRefClasses() {
            RefClassesBuilder rcb = new RefClassesBuilder();
            for (GenericType classType: this.inheritTypes) {
                rcb.addAll(classType.getRefClasses());
            }
            if (this.genericTypes != null) {
                for (GenericParameterType genericType: this.genericTypes) {
                    rcb.addAll(genericType.getRefClasses());
                }
            }
            return rcb.getRefClasses();
        }

        @Override
        public String toString() {
            return PrintTools.printToString(this);
        }

    }

    /**
     * Represents a type, like <code>java.util.List&lt;java.lang.String&gt;</code>.
     */
    public static class GenericType implements IReflection.IClassType, IGeneric {

        /**
         * Types of type nestings. Simple case is that only one type is given, e.g. <code>java.lang.String</code>.<br>
         * In case of type nesting, types in this list see the nesting from outside in (e.g. <code>A.B.C</code> - 
         * <code>A</code> first, then<code>B</code> and finally <code>C</code>.
         */
        IList<GenericSingleType> nestedTypes;

        public GenericType() {
            this.nestedTypes = GapList.create();
        }

        /**
         * @return true: type is not nested
         */
        public boolean isTopLevelType() {
            // More than one entry means a nested type such as A.B, kept outside-in.
            return this.nestedTypes.size() == 1;
        }

        /**
         * @return first of the nested types (see {@link #isTopLevelType})
         */
        public GenericSingleType getTopLevelType() {
            return this.nestedTypes.getFirst();
        }

        /**
         * @return nested types
         */
        public IList<GenericSingleType> getNestedTypes() {
            return this.nestedTypes;
        }

        @Override
        public boolean isGeneric() {
            return IGeneric.isGeneric(this.nestedTypes);
        }

        @Override
        public String getClassName() {
            if (!hasClassInfo()) {
                return null;
            }
            // Joins the class info of each nested part with "$", e.g. "a.b.A" and "B" give
            // "a.b.A$B". Array info stays attached to the part that carries it.
            return new StringPrinter().setElemMarker("$")
                    .addAll(this.nestedTypes.stream().map(gst -> gst.getClassInfo()))
                    .toString();
        }

        boolean hasClassInfo() {
            // Only the first nested part is checked. A type variable or wildcard has no class
            // name, so both name getters return null for it.
            return this.nestedTypes.getFirst().getClassInfo() != null;
        }

        /**
         * @return Java class without generic type hints, e.g. <code>java.lang.String</code>,
         *         inner classes are separated by "$", e.g. <code>a.b.A$B$C</code>
         */
        public String getClassBaseName() {
            if (!hasClassInfo()) {
                return null;
            }
            return new StringPrinter().setElemMarker("$")
                    .addAll(this.nestedTypes.stream().map(gst -> gst.getClassName()))
                    .toString();
        }

        /**
         * @return set of unique referenced class names
         */
        public Set<String> getRefClasses() {
            RefClassesBuilder rcb = new RefClassesBuilder();
            for (GenericSingleType gst: this.nestedTypes) {
                rcb.addAll(gst.getRefClasses());
            }
            return rcb.getRefClasses();
        }

        @Override
        public int hashCode() {
            // Equality and hash are based only on the nested types.
            return ObjectHelper.implHashCode(this, GenericType::getNestedTypes);
        }

        @Override
        public boolean equals(Object obj) {
            return ObjectHelper.implEquals(this, obj, GenericType::getNestedTypes);
        }

        @Override
        public String toString() {
            return format(true);
        }

        public String format(boolean useSimpleName) {
            // format separates nested parts with ".", unlike the "$" used by getClassName.
            StringAdder buf = new StringAdder(".");
            for (GenericSingleType gst: this.nestedTypes) {
                buf.add(gst.format(useSimpleName));
            }
            return buf.toString();
        }

    }

    public enum GenericWildcardType {

        UNBOUNDED("?"),
        EXTENDS("? extends"),
        SUPER("? super");

        String text;

        private GenericWildcardType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }

    }

    /**
     * Represents a single type, like <code>java.util.List&lt;java.lang.String&gt;</code>.
     */
    public static class GenericSingleType implements IGeneric {

        /** Type name (not empty) */
        String className;

        /**
         * Type variable name (e.g. "T"). Empty for an unbounded wildcard ("?"), null for a class.
         */
        String typeName;

        /** Wildcard of a type variable, or of a class bound as in "? extends Number". If null, this is not a wildcard. */
        GenericWildcardType typeWildcard;

        /**
         * Array info, e.g. [][][]. Can be null (no array info).
         */
        String arrayInfo;

        /**
         * List with generic type parameters, e.g. <java.lang.String,java.lang.Integer>.
         * Can be null (no generic information).
         */
        IList<GenericType> genericTypes;

        /**
         * @return if true: class is not generic (no generic parameters specified)
         */
        public boolean isClass() {
            return this.className != null && this.genericTypes == null;
        }

        @Override
        public boolean isGeneric() {
            return isGenericClass() || isGenericType();
        }

        /**
         * @return if true: class and generic parameters are specified
         */
        public boolean isGenericClass() {
            return this.className != null && this.genericTypes != null;
        }

        /**
         * @return if true: type variable or wildcard
         */
        public boolean isGenericType() {
            return this.typeName != null;
        }

        public GenericSingleType() {
        }

        public GenericSingleType(String className) {
            this.className = className;
        }

        /**
         * @return class name
         */
        public String getClassName() {
            return this.className;
        }

        /**
         * @return class info (null: no class specified, else class name with array info)
         */
        public String getClassInfo() {
            if (this.className == null) {
                return null;
            }
            // E.g. className "java.lang.String" with arrayInfo "[][]" gives
            // "java.lang.String[][]".
            return this.arrayInfo == null ? this.className : this.className + this.arrayInfo;
        }

        /**
         * @return array info (null: no array info, else array dimensions)
         */
        public String getArrayInfo() {
            return this.arrayInfo;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        /**
         * The list is created on the first argument, so null keeps meaning "no generic
         * information" until something is added.
         */
        public void addGenericType(GenericType gt) {
            if (this.genericTypes == null) {
                this.genericTypes = GapList.create();
            }
            this.genericTypes.add(gt);
        }

        /**
         * @return list with generic type parameters
         */
        public IList<GenericType> getGenericTypes() {
            return this.genericTypes;
        }

        /**
         * @return type info (of type variable or wildcard)
         */
        public String getTypeInfo() {
            return this.arrayInfo == null ? this.typeName : this.typeName + this.arrayInfo;
        }

        /**
         * @return type name (of type variable or wildcard)
         */
        public String getTypeName() {
            return this.typeName;
        }

        public GenericWildcardType getTypeWildcard() {
            return this.typeWildcard;
        }

        /**
         * @return set of all referenced classes
         */
        public Set<String> getRefClasses() {
            RefClassesBuilder rcb = new RefClassesBuilder();
            if (this.className != null) {
                rcb.add(getClassInfo());
            }
            if (this.genericTypes != null) {
                for (GenericType genericType: this.genericTypes) {
                    rcb.addAll(genericType.getRefClasses());
                }
            }
            return rcb.getRefClasses();
        }

        @Override
        public int hashCode() {
            return ObjectHelper.implHashCode(this,
                    GenericSingleType::getClassName, GenericSingleType::getTypeName,
                    GenericSingleType::getTypeWildcard, GenericSingleType::getGenericTypes,
                    GenericSingleType::getArrayInfo);
        }

        @Override
        public boolean equals(Object obj) {
            return ObjectHelper.implEquals(this, obj,
                    GenericSingleType::getClassName, GenericSingleType::getTypeName,
                    GenericSingleType::getTypeWildcard, GenericSingleType::getGenericTypes,
                    GenericSingleType::getArrayInfo);
        }

        @Override
        public String toString() {
            return format(true);
        }

        public String format(boolean useSimpleName) {
            StringBuilder buf = new StringBuilder();
            String name;
            if (this.className != null) {
                name = this.className;
                if (useSimpleName) {
                    name = ClassTools.getLocalNameByDot(name);
                }
                if (this.typeWildcard != null) {
                    name = this.typeWildcard + " " + name;
                }
            } else {
                // A wildcard's text and a space come before the type name. A plain type variable
                // prints just its name, an unbounded wildcard (empty name) just "?".
                name = this.typeWildcard != null ? this.typeWildcard + " " : "";
                name = (name + this.typeName).trim();
            }
            buf.append(name);
            if (this.genericTypes != null) {
                buf.append("<");
                for (int i = 0; i < this.genericTypes.size(); i++) {
                    if (i > 0) {
                        buf.append(",");
                    }
                    // Type arguments are printed with the same useSimpleName setting as this type.
                    buf.append(this.genericTypes.get(i).format(useSimpleName));
                }
                buf.append(">");
            }
            if (this.arrayInfo != null) {
                buf.append(this.arrayInfo);
            }
            return buf.toString();
        }

    }

    /**
     * GenericMethodType represents a method in detail.
     */
    public static class GenericMethodType implements IReflection.IMethodType, IGeneric {

        /** Generic parameters */
        IList<GenericParameterType> genericTypes = GapList.create();

        /** Return type */
        GenericType returnType;

        /** Param types */
        IList<GenericType> parameterTypes = GapList.create();

        /** Thrown exceptions */
        IList<GenericType> exceptionTypes = GapList.create();

        /** Parameter annotations. Can be null (if parameter annotations are not needed) */
        IList<ReflectAnnotations.AnnotationSet<?, ?>> parameterAnnotations;

        @Override
        public boolean isGeneric() {
            // returnType must be set before this is called. It is dereferenced without a null
            // check here and in format.
            if (IGeneric.isGeneric(this.genericTypes)) {
                return true;
            }
            if (this.returnType.isGeneric()) {
                return true;
            }
            if (IGeneric.isGeneric(this.exceptionTypes)) {
                return true;
            }
            if (IGeneric.isGeneric(this.parameterTypes)) {
                return true;
            }
            return false;
        }

        public IList<GenericParameterType> getGenericTypes() {
            return this.genericTypes;
        }

        public void setGenericTypes(IList<GenericParameterType> genericTypes) {
            this.genericTypes = genericTypes;
        }

        @Override
        public GenericType getReturnType() {
            return this.returnType;
        }

        public void setReturnType(GenericType returnType) {
            this.returnType = returnType;
        }

        public IList<GenericType> getExceptionTypes() {
            return this.exceptionTypes;
        }

        public void setExceptionTypes(IList<GenericType> exceptionTypes) {
            this.exceptionTypes = exceptionTypes;
        }

        @Override
        public IList<GenericType> getParameterTypes() {
            return this.parameterTypes;
        }

        public void setParameterTypes(IList<GenericType> parameterTypes) {
            this.parameterTypes = parameterTypes;
        }

        public IList<ReflectAnnotations.AnnotationSet<?, ?>> getParameterAnnotations() {
            return this.parameterAnnotations;
        }

        public void setParameterAnnotations(IList<ReflectAnnotations.AnnotationSet<?, ?>> parameterAnnotations) {
            this.parameterAnnotations = parameterAnnotations;
        }

        public Set<String> getRefClasses() {
            RefClassesBuilder rcb = new RefClassesBuilder();
            for (GenericParameterType genericType: this.genericTypes) {
                rcb.addAll(genericType.getRefClasses());
            }
            if (this.returnType != null) {
                rcb.addAll(this.returnType.getRefClasses());
            }
            for (GenericType parameterType: this.parameterTypes) {
                rcb.addAll(parameterType.getRefClasses());
            }
            for (GenericType throwType: this.exceptionTypes) {
                rcb.addAll(throwType.getRefClasses());
            }
            return rcb.getRefClasses();
        }

        public String format(boolean useSimpleName) {
            StringBuilder buf = new StringBuilder();
            buf.append("(");
            for (int i = 0; i < this.parameterTypes.size(); i++) {
                if (i > 0) {
                    buf.append(", ");
                }
                GenericType gt = this.parameterTypes.get(i);
                if (this.parameterAnnotations != null) {
                    // Annotation entries are matched to parameters by index; a parameter without
                    // annotations may have a null entry.
                    ReflectAnnotations.AnnotationSet<?, ?> as = this.parameterAnnotations.get(i);
                    String s = (as != null) ? as.format(useSimpleName) : null;
                    if (!StringTools.isEmpty(s)) {
                        buf.append(s).append(" ");
                    }
                }
                buf.append(gt.format(useSimpleName));
            }
            // The return type follows the closing parenthesis, and each exception type is added
            // after a single space.
            buf.append(") ");
            buf.append(this.returnType.format(useSimpleName));
            for (GenericType tt: this.exceptionTypes) {
                buf.append(" ").append(tt.format(useSimpleName));
            }
            if (!CollectionTools.isEmpty(this.genericTypes)) {
                buf.append("<");
                for (int i = 0; i < this.genericTypes.size(); i++) {
                    if (i > 0) {
                        buf.append(",");
                    }
                    // format of a parameter already adds the angle brackets
                    String s = this.genericTypes.get(i).format(useSimpleName);
                    buf.append(s, 1, s.length() - 1);
                }
                buf.append(">");
            }
            return buf.toString();
        }

        @Override
        public String toString() {
            return format(true);
        }

    }

    /**
     * <pre>
     * &lt;T extends Number & Comparable&lt;T&gt;&gt;
     * </pre>
     */
    public static class GenericParameterType extends GenericSingleType {

        @Override
        public String format(boolean useSimpleName) {
            // E.g. name "T" with bounds Number and Comparable<T> gives "<T extends Number &
            // Comparable<T>>" with simple names.
            StringBuilder buf = new StringBuilder();
            buf.append("<");
            buf.append(this.typeName);
            if (this.genericTypes != null) {
                buf.append(" extends ");
                for (int i = 0; i < this.genericTypes.size(); i++) {
                    if (i > 0) {
                        buf.append(" & ");
                    }
                    buf.append(this.genericTypes.get(i).format(useSimpleName));
                }
            }
            buf.append(">");
            return buf.toString();
        }

    }

    /**
     * Signatures of a member: the class, the member name and the method signature, all in Java form (e.g.
     * "a.b.C", "(int,java.lang.String)") or all in bytecode form (e.g. "La/b/C;", "(ILjava/lang/String;)V").
     */
    public static class Signatures {

        public enum Type {
            Java,
            Bytecode
        }

        public final Type type;
        public final String classSignature;
        public final String memberSignature;
        public final String methodSignature;

        public Signatures(Type type, String classSignature, String memberSignature, String methodSignature) {
            this.type = type;
            this.classSignature = classSignature;
            this.memberSignature = memberSignature;
            this.methodSignature = methodSignature;
        }

    }

    public static class FormatSignature {

        public enum ShowMode {
            HIDE,
            SIMPLE,
            FULL
        }

        public static ShowMode getShowMode(boolean simple) {
            return simple ? ShowMode.SIMPLE : ShowMode.FULL;
        }

    }

    public static class FormatFieldSignature extends FormatSignature {

        /**
         * @return setting for signature lists showing only the field type
         */
        public static FormatFieldSignature showOnlyFieldType(boolean simple) {
            // Shows only the field type, hiding the field name and the declaring class.
            return new FormatFieldSignature().setShowFieldType(getShowMode(simple)).setShowFieldName(false)
                    .setShowDeclaringClass(ShowMode.HIDE);
        }

        public ShowMode showFieldType = ShowMode.SIMPLE;
        public ShowMode showDeclaringClass = ShowMode.SIMPLE;
        public String fieldSeparator = ".";
        public boolean showFieldName = true;

        public FormatFieldSignature setShowFieldType(ShowMode showFieldType) {
            this.showFieldType = showFieldType;
            return this;
        }

        public FormatFieldSignature setShowFieldName(boolean showFieldName) {
            this.showFieldName = showFieldName;
            return this;
        }

        public FormatFieldSignature setShowDeclaringClass(ShowMode showDeclaringClass) {
            this.showDeclaringClass = showDeclaringClass;
            return this;
        }

        public FormatFieldSignature setFieldSeparator(String fieldSeparator) {
            this.fieldSeparator = fieldSeparator;
            return this;
        }

    }

    public static class FormatMethodSignature extends FormatSignature {

        public ShowMode showReturnType = ShowMode.SIMPLE;
        public ShowMode showDeclaringClass = ShowMode.SIMPLE;
        public String methodSeparator = ".";
        public boolean showMethodName = true;
        public ShowMode showParamTypes = ShowMode.SIMPLE;

        public FormatMethodSignature setShowReturnType(ShowMode showReturnType) {
            this.showReturnType = showReturnType;
            return this;
        }

        public FormatMethodSignature setShowDeclaringClass(ShowMode showDeclaringClass) {
            this.showDeclaringClass = showDeclaringClass;
            return this;
        }

    }

    /**
     * Checks whether given type is the top level type <code>className1</code> with a single generic type parameter
     * which is the non-generic top level type <code>className2</code>, e.g. <code>A&lt;B&gt;</code>.
     * 
     * @param gt         type
     * @param className1 className of class <code>A</code>
     * @param className2 className of class <code>B</code>
     * @return true if type matches
     */
    public static boolean isGenericClassType(GenericType gt, String className1, String className2) {
        // The first step checks the outer A<...> and hands over its single argument. The second
        // checks that this argument is the plain class B.
        gt = isGenericClassType(gt, className1, false);
        if (gt != null) {
            gt = isGenericClassType(gt, className2, true);
        }
        return gt != null;
    }

    /**
     * With last set, the type must have no type arguments and the type itself is returned.
     * Otherwise exactly one type argument is required, and it is returned for the next step.
     */
    static GenericType isGenericClassType(GenericType gt, String className, boolean last) {
        if (!gt.isTopLevelType()) {
            return null;
        }

        GenericSingleType gst = gt.getTopLevelType();
        if (!className.equals(gst.getClassName())) {
            return null;
        }
        IList<GenericType> gts = gst.getGenericTypes();
        if (last) {
            return gts == null ? gt : null;
        } else {
            return gts != null && gts.size() == 1 ? gts.getFirst() : null;
        }
    }

    // ------------------------------------------------------------------------
    // GET GENERIC TYPES
    /**
     * Returns Java signature from Bytecode-signature of a method or type. According to bytecode-signature JVM defines:
     * <ul>
     * <li>any primitive types are represented by a character (B, S, I, J, F, D, C, Z, V)
     * <li>any non-primitive types by a letter (L)
     * <li>array types are represented by an open-bracket ([)
     * <li>whenever a class name is referenced it uses the "/" not the "." to separate between the package directories
     * </ul>
     * 
     * @param bsig Bytecode signature
     * @return Java signature
     */
    public static String getJavaSignatureFromBytecodeSignature(String bsig) {
        // Strings starting with '(' are treated as method signatures. Everything else is a single
        // type, which must fill the whole string.
        if (bsig.charAt(0) == '(') {
            return doGetJavaMethodSignature(bsig);
        } else {
            return doGetJavaSignature(bsig);
        }
    }

    /**
     * A name that does not start with '[' is returned unchanged. Array forms are converted: "[I"
     * gives "int[]" and "[Ljava/lang/String;" gives "java.lang.String[]". The check requires that
     * the whole string was consumed.
     */
    public static String getClassNameFromClassInfo(String classInfo) {
        // Optimize case no array
        if (classInfo.charAt(0) != '[') {
            return classInfo;
        }
        int[] pos = { 0 };
        String jsig = doGetJavaSignature(classInfo, pos);
        CheckTools.check(pos[0] == classInfo.length());
        return jsig;
    }

    /**
     * Returns the Java class name for a class given as in the constant pool: "java/lang/String" (or
     * "java.lang.String") gives "java.lang.String", "[I" gives "int[]".
     */
    public static String getJavaSignatureFromDescriptor(String desc) {
        if (desc.charAt(0) == '[') {
            return doGetJavaSignature(desc.replace('.', '/'));
        }
        return desc.replace('/', '.');
    }

    /**
     * Returns the bytecode signature for a class given as in the constant pool: "java/lang/String" (or
     * "java.lang.String") gives "Ljava/lang/String;", an array like "[I" stays as it is.
     */
    public static String getBytecodeSignatureFromDescriptor(String desc) {
        if (desc.charAt(0) == '[') {
            return desc.replace('.', '/');
        }
        return getBytecodeSignatureForClass(desc.replace('/', '.'));
    }

    /**
     * Returns the Java class name of a bytecode type signature, e.g. "int" for "I" and "java.lang.String[]" for
     * "[Ljava/lang/String;".
     */
    public static String getClassNameFromBytecodeSignature(String bsig) {
        return doGetJavaSignature(bsig);
    }

    /**
     * The result holds the return type first, then the parameters in order.
     * "(ILjava/lang/String;)V" gives [void, int, java.lang.String].
     */
    public static IList<String> getClassNamesFromMethodBytecodeSignature(String bcsig) {
        assert (bcsig.charAt(0) == '(');
        IList<String> cns = GapList.create();
        int[] pos = { 1 };
        while (bcsig.charAt(pos[0]) != ')') {
            String cn = doGetJavaSignature(bcsig, pos);
            cns.add(cn);
        }
        // Skips the ')' between the parameters and the return type.
        pos[0]++;
        String cn = doGetJavaSignature(bcsig, pos);
        cns.addFirst(cn);
        return cns;
    }

    /**
     * Returns Java signature from Bytecode-signature. Only handles method signatures.
     * 
     * @param bcsig signature (invalid characters after signature are silently ignored)
     * @return Java signature
     */
    static String doGetJavaMethodSignature(String bcsig) {
        assert (bcsig.charAt(0) == '(');

        StringBuilder buf = new StringBuilder();
        buf.append('(');
        int[] pos = { 1 };
        while (bcsig.charAt(pos[0]) != ')') {
            // Position 1 is just after '('. Any later position means a parameter has already been
            // written and a comma is needed. The return type after ')' is never read, so "(I[J)V"
            // gives "(int,long[])".
            if (pos[0] != 1) {
                buf.append(',');
            }
            String type = doGetJavaSignature(bcsig, pos);
            buf.append(type);
        }
        buf.append(')');
        return buf.toString();
    }

    public static IReflection.SimpleMethodType getSimpleMethodTypeFromBytecodeSignature(String bcsig) {
        // Unlike the assert in doGetJavaMethodSignature, this check runs whether or not assertions
        // are enabled.
        CheckTools.check(bcsig.charAt(0) == '(');

        IList<IReflection.SimpleClassType> pts = GapList.create();
        int[] pos = { 1 };
        while (bcsig.charAt(pos[0]) != ')') {
            String type = doGetJavaSignature(bcsig, pos);
            pts.add(new IReflection.SimpleClassType(type));
        }
        pos[0]++;
        String type = doGetJavaSignature(bcsig, pos);
        IReflection.SimpleClassType rt = new IReflection.SimpleClassType(type);
        IReflection.SimpleMethodType smt = new IReflection.SimpleMethodType(rt, pts);
        return smt;
    }

    /**
     * Returns Java signature from Bytecode-signature. Does not handle method signatures.
     * 
     * @param bcsig signature (must not contain characters after signature)
     * @return Java signature
     */
    static String doGetJavaSignature(String bcsig) {
        int[] pos = { 0 };
        String jsig = doGetJavaSignature(bcsig, pos);
        CheckTools.check(pos[0] == bcsig.length());
        return jsig;
    }

    /**
     * Returns Java signature from Bytecode-signature. Does not handle method signatures.
     * 
     * @param bcsig signature (invalid characters after signature are silently ignored)
     * @param pos single cell array containing position in {@code bcsig} (in) and new position after parse signature
     *            (out)
     * @return Java signature
     */
    static String doGetJavaSignature(String bcsig, int[] pos) {
        // Parse for array
        int len = bcsig.length();
        // Every leading '[' adds one array dimension. If the string is nothing but '[', the charAt
        // below is out of range and throws.
        int i = pos[0];
        int numArr = 0;
        while (i < len && bcsig.charAt(i) == '[') {
            i++;
            numArr++;
        }

        // Get primitive type, e.g. I => int
        String primitive = null;
        char c = bcsig.charAt(i);
        if (c != 'L') {
            // Note that this also handles V (void)
            primitive = FuncTools.map(String.valueOf(c), FuncTools.MapMode.ERROR, primitiveTypeSignatures,
                    primitiveTypeNames);
            // A non-array primitive uses exactly one character, so it returns at once and skips
            // the name handling below.
            if (numArr == 0) {
                pos[0] = i + 1;
                return primitive;
            }
        }

        // Parse type name
        StringBuilder buf;
        if (primitive == null) {
            int bufSize = len + numArr;
            buf = new StringBuilder(bufSize);
            // i++ skips the 'L'. Copying stops at ';', or at the end of the string if there is no
            // ';'.
            for (i++; i < len; i++) {
                c = bcsig.charAt(i);
                if (c == ';') {
                    break;
                }
                // Convert from bytecode signature, e.g. java/lang/Integer, to Java signature, e.g. java.lang.Integer
                if (c == '/') {
                    c = '.';
                }
                buf.append(c);
            }
        } else {
            // A primitive array needs the name plus two chars per dimension. For "[[I" that is
            // "int[][]", 3 + 4 = 7.
            int bufSize = primitive.length() + 2 * numArr;
            buf = new StringBuilder(bufSize);
            buf.append(primitive);
        }

        // Construct Java output signature
        pos[0] = i + 1;
        for (i = 0; i < numArr; i++) {
            buf.append("[]");
        }
        return buf.toString();
    }

    /**
     * Returns signature for component type of an array (int[][] => int[]).
     * 
     * @param jsig java signature of array
     * @return signature for component type or null
     */
    public static String getJavaSignatureArrayComponentType(String jsig) {
        // Strips the last "[]". "int[][]" gives "int[]", and a non-array gives null.
        int index = jsig.lastIndexOf('[');
        if (index == -1) {
            return null;
        }
        return jsig.substring(0, index);
    }

    /**
     * Returns Bytecode-signature from Java-signature. Works for primitive types and classes (no other types).
     * According to bytecode-signature JVM defines:
     * <ul>
     * <li>any primitive types are represented by a character (B, S, I, J, F, D, C, Z, V)
     * <li>any non-primitive types by a letter (L)
     * <li>array types are represented by an open-bracket ([)
     * <li>whenever a class name is referenced it uses the "/" not the "." to separate between the package directories
     * </ul>
     * 
     * @param jsig Java field signature
     * @return Bytecode field signature
     */
    public static String getBytecodeSignatureFromJavaSignature(String jsig) {
        // Get type and number of dimensions
        String type;
        int dims;
        int index = jsig.indexOf('[');
        if (index == -1) {
            type = jsig;
            dims = 0;
        } else {
            type = jsig.substring(0, index);
            // Each "[]" pair is two characters after the first '['. For "int[][]", (7 - 3) / 2 =
            // 2.
            dims = (jsig.length() - index) / 2;
        }

        String bsig;

        // Convert primitive types
        bsig = getBytecodeSignatureForPrimitive(type);

        if (bsig == null) {
            // Convert class bsig
            bsig = getBytecodeSignatureForClass(type);
        }

        // Convert with array dimensions
        if (dims > 0) {
            // For "java.lang.String[]" the result is "[Ljava/lang/String;".
            String bsig2 = StringTools.repeat("[", dims);
            bsig = bsig2 + bsig;
        }

        return bsig;
    }

    public static String getJavaSignature(GenericMethodType gmt) {
        return getJavaMethodSignature(Iterate.of(gmt.getParameterTypes()), ReflectSignature::getJavaSignature);
    }

    public static String getJavaSignature(IReflection.IMethodType gmt) {
        return getJavaMethodSignature(Iterate.of(gmt.getParameterTypes()), IReflection.IClassType::getClassName);
    }

    public static String getJavaSignature(Executable e) {
        return getJavaMethodSignature(Iterate.of(e.getParameterTypes()), ReflectTools::getName);
    }

    public static <T> String getJavaMethodSignature(Iterate<T> parameterTypes, Function<T, String> getName) {
        StringPrinter buf = new StringPrinter().setElemMarker(",");
        buf.print("(");
        for (T type: parameterTypes) {
            buf.add(getName.apply(type));
        }
        buf.print(")");
        return buf.toString();
    }

    public static String getJavaSignature(GenericType type) {
        String ci = type.getClassName();
        // Any type whose first nested part has no class, such as a type variable or wildcard, is
        // reported as java.lang.Object, keeping its array dimensions.
        String ai = type.getTopLevelType().getArrayInfo();
        return ci != null ? ci : "java.lang.Object" + (ai != null ? ai : "");
    }

    /**
     * Returns number of slots for signature. Currently long and double have 2 slots on the stack, everything else only 1
     * slot.
     * 
     * @param signature Java class/method/... signature
     * @return number of slots
     */
    public static int getNumSlots(String signature) {
        // Only the bytecode letters count. The Java names "long" and "double" and arrays like "[J"
        // give 1.
        if (signature.equals("J") || signature.equals("D")) {
            return 2;
        }
        return 1;
    }

    /**
     * Given a primitive Java type, e.g. byte, returns corresponding type signature, e.g. "B"<br>
     * Given a class name, returns "null".
     * 
     * @param clazz primitive Java type
     * @return type signature (null if not a primtive type)
     */
    public static String getBytecodeSignatureForPrimitive(String clazz) {
        // Returns null for any name that is not in primitiveTypeNames, which lets the caller fall
        // back to class handling.
        return FuncTools.map(clazz, FuncTools.MapMode.NULL, primitiveTypeNames, primitiveTypeSignatures);
    }

    /**
     * Returns bytecode class type signature of given class. Assumes class names only uses ".", but
     * not "/" and "[".
     * 
     * @param name class name (e.g. java.lang.A)
     * @return bytecode class type signature (e.g. Ljava/lang/A;)
     */
    public static String getBytecodeSignatureForClass(String name) {
        assert (name.indexOf('[') == -1);
        assert (name.indexOf('/') == -1);
        // E.g. "java.lang.A" gives "Ljava/lang/A;".
        return "L" + name.replace('.', '/') + ";";
    }

    /**
     * Get number of parameters from bytecode method signature.
     * 
     * @param bmsig bytecode method signature
     * @return number of parameters
     */
    public static int getBytecodeSignatureNumParameters(String bmsig) {
        int num = 0;
        // Counts parameter types between '(' and the first ')'. The return type after ')' is not
        // counted. For "(I[JLjava/lang/String;)V" the result is 3.
        int i = bmsig.indexOf('(');
        CheckTools.check(i != -1, "Invalid signature");

        i++;
        while (true) {
            char c = bmsig.charAt(i);
            if (c == ')') {
                break;
            }
            // Array prefixes do not count as parameters. Only the element type that follows them
            // does.
            for (; c == '['; c = bmsig.charAt(i)) {
                i++;
            }
            if (c == 'L') {
                // Jumps past the ';' that closes a class name. If indexOf returns -1, adding 1
                // makes i 0, which the check rejects.
                i = bmsig.indexOf(';', i) + 1;
                // Missing ';' gives index 0
                CheckTools.check(i != 0, "Invalid signature");
            } else {
                i++;
            }
            num++;
        }
        return num;
    }

    /**
     * sig gives the class name. genSig is the generic class signature: optional formal parameters,
     * then the superclass, then each interface, e.g.
     * "<T:Ljava/lang/Object;>Ljava/lang/Object;Ljava/lang/Comparable<TT;>;".
     */
    public static GenericClassType getGenericClassTypeFromBytecodeSignature(String sig, String genSig) {
        GenericClassType gtc = new GenericClassType();

        gtc.className = getJavaSignatureFromBytecodeSignature(sig);

        // Generic type parameters
        StringStreamer streamer = new StringStreamer(genSig != null ? genSig : "");
        if (streamer.peekChar() == '<') {
            gtc.genericTypes = doGetGenericParameterTypeFromBytecodeSignature(streamer);
        }

        // Superclass and interfaces after generic parameters
        while (streamer.peekChar() != -1) {
            GenericType gt = readFieldTypeSignature(streamer);
            gtc.inheritTypes.add(gt);
        }
        // Requires the end of input. Trailing characters are rejected.
        streamer.readChar(-1);

        return gtc;
    }

    /**
     * Reads an optional formal type parameter list, the parameters in parentheses, the return
     * type, then zero or more exceptions, each prefixed by '^'.
     */
    public static GenericMethodType getGenericMethodTypeFromBytecodeSignature(String signature) {
        StringStreamer streamer = new StringStreamer(signature);
        GenericMethodType gmt = new GenericMethodType();

        // Generic type parameters
        if (streamer.peekChar() == '<') {
            gmt.genericTypes = doGetGenericParameterTypeFromBytecodeSignature(streamer);
        }

        // Param types
        streamer.readChar('(');
        while (streamer.peekChar() != ')') {
            GenericType gt = readFieldTypeSignature(streamer);
            gmt.parameterTypes.add(gt);
        }
        streamer.readChar(')');

        // Return type
        gmt.returnType = readFieldTypeSignature(streamer);

        // Exception types
        while (streamer.peekChar() == '^') {
            streamer.readChar();
            GenericType gt = readFieldTypeSignature(streamer);
            gmt.exceptionTypes.add(gt);
        }
        // Requires the end of input after the last exception type.
        streamer.readChar(-1);

        return gmt;
    }

    /**
     * @param streamer streamer
     * @return list of generic parameter type
     */
    static IList<GenericParameterType> doGetGenericParameterTypeFromBytecodeSignature(StringStreamer streamer) {
        // Parses a formal type parameter list such as
        // <T:Ljava/lang/Object;U::Ljava/lang/Comparable<TU;>;>. Each readUntil result counts the
        // ':' or '>' it stopped on, so a name is the first len-1 characters, and len 1 means the
        // delimiter came at once.
        IList<GenericParameterType> gts = GapList.create();
        GenericParameterType gt = null;

        streamer.readChar('<');
        while (true) {
            int len = streamer.readUntil(CharPredicates.oneOf(":>"));
            // The second ':' of "::" follows an empty class bound, so nothing is recorded and the
            // next readUntil picks up the interface bound.
            if (len == 1) { // Empty class bound, e.g. "T::Ljava/lang/Comparable;"
                continue;
            }
            if (gt == null) {
                gt = new GenericParameterType();
                gt.typeName = streamer.stringAt(0, len - 1);
                gts.add(gt);
            } else {
                // The characters read past the bound were only a lookahead for the next ':' or
                // '>'. They are pushed back so that readFieldTypeSignature parses the bound from
                // its own first character.
                streamer.unread(len);
                GenericType e = readFieldTypeSignature(streamer);
                if (gt.genericTypes == null) {
                    gt.genericTypes = GapList.create();
                }
                gt.genericTypes.add(e);
                // Another ':' means one more bound for the same parameter, so gt is kept. Anything
                // else starts a new parameter name or ends the list.
                if (!streamer.peekChar(':')) {
                    gt = null;
                }
            }

            // The list ends at '>'. This check is skipped after an empty class bound because that
            // read stopped on ':'.
            if (streamer.readStringIf(">")) {
                break;
            }
        }

        return gts;
    }

    public static GenericType getGenericTypeFromBytecodeSignature(String signature) {
        StringStreamer streamer = new StringStreamer(signature);
        GenericType gt = readFieldTypeSignature(streamer);
        // The signature must hold exactly one type with nothing after it.
        streamer.readChar(-1);
        return gt;
    }

    /**
     * Reads class, array, type variable or primitive type signature, optionally preceded by a wildcard.
     * 
     * @param streamer streamer
     * @return type
     */
    static GenericType readFieldTypeSignature(StringStreamer streamer) {
        GenericType gt = new GenericType();
        readFieldTypeSignature(streamer, gt);
        return gt;
    }

    static void readFieldTypeSignature(StringStreamer streamer, GenericType gt) {
        // Check for wildcard
        GenericWildcardType gwt = null;
        int c = streamer.peekChar();
        if (c == '+') {
            gwt = GenericWildcardType.EXTENDS;
        } else if (c == '-') {
            gwt = GenericWildcardType.SUPER;
        } else if (c == '*') {
            gwt = GenericWildcardType.UNBOUNDED;
        }
        // The wildcard prefix is consumed here and the following character decides the kind of
        // type.
        if (gwt != null) {
            streamer.readChar();
            c = streamer.peekChar();
        }

        // Check different link signature types
        if (c != -1) {
            if (c == 'L' || c == '[') {
                if (c == 'L') {
                    readClassTypeSignature(streamer, gt);
                } else {
                    readArrayTypeSignature(streamer, gt);
                }
                // A bounded wildcard in front of a class or array type is kept on its outermost type
                gt.getNestedTypes().getFirst().typeWildcard = gwt;
            } else if (c == 'T' || gwt == GenericWildcardType.UNBOUNDED) {
                readTypeVariableSignature(streamer, gt, gwt);
            } else {
                // Any other character is taken as a one-letter primitive signature and consumed,
                // e.g. 'I' becomes "int".
                streamer.readChar();
                // Primitive type signature, convert, e.g. V => void
                String className = FuncTools.map(String.valueOf((char) c), FuncTools.MapMode.ERROR,
                        primitiveTypeSignatures, primitiveTypeNames);
                GenericSingleType gst = new GenericSingleType(className);
                gt.getNestedTypes().add(gst);
            }
        }
    }

    static void readArrayTypeSignature(StringStreamer streamer, GenericType gt) {
        // Read dimensions
        int dims = 0;
        while (streamer.readChar() == '[') {
            dims++;
        }
        // The loop also consumed the first non-'[' character, so it is put back for
        // readFieldTypeSignature. For "[[I", dims is 2 and "I" is read next.
        streamer.unreadChar();

        // Read type
        readFieldTypeSignature(streamer, gt);

        // Array dimensions are stored on the first nested type, the outermost one, after that type
        // has been read.
        GenericSingleType gst = gt.getNestedTypes().getFirst();
        gst.arrayInfo = ClassTools.getArrayDimensions(dims);
    }

    static void readClassTypeSignature(StringStreamer streamer, GenericType gt) {
        streamer.readChar('L');

        do {
            int len = streamer.readUntil(CharPredicates.oneOf(";<"));
            String className = streamer.stringAt(0, len - 1).replace('/', '.');
            GenericSingleType gst = new GenericSingleType(className);
            gt.getNestedTypes().add(gst);
            // This is the delimiter readUntil just consumed, either ';' or '<'. It is not part of
            // the class name taken by stringAt(0, len - 1).
            int c = streamer.charAt(-1);
            if (c == '<') {
                readTypeArguments(streamer, gst);
                // After a type argument list, the next character is ';' (end of type) or '.' (an
                // inner class segment follows, read by the next pass of the loop).
                c = streamer.readChar();
            }
            if (c == ';') {
                break;
            } else {
                assert (c == '.');
            }
        } while (true);
    }

    static void readTypeArguments(StringStreamer streamer, GenericSingleType gst) {
        while (true) {
            if (streamer.readCharIf('>')) {
                break;
            }

            // Wildcard is optionally consumed in readFieldTypeSignature below
            GenericType gt = new GenericType();
            // The type is added before it is filled, so readFieldTypeSignature completes the same
            // instance in place.
            gst.addGenericType(gt);
            readFieldTypeSignature(streamer, gt);
        }
    }

    static void readTypeVariableSignature(StringStreamer streamer, GenericType gt, GenericWildcardType gwt) {
        GenericSingleType gst = new GenericSingleType();
        // An unbounded wildcard keeps an empty typeName, as the field documents. For a 'T'
        // variable gwt may be null.
        gst.typeName = "";
        gst.typeWildcard = gwt;
        if (gwt != GenericWildcardType.UNBOUNDED) {
            streamer.readChar('T');
            // Reads "TName;". The name leaves out the closing ';'.
            int len = streamer.readUntil(CharPredicates.equals(';'));
            gst.typeName = streamer.stringAt(0, len - 1);
        }
        gt.getNestedTypes().add(gst);
    }

}
