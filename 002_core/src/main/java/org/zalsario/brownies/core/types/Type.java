package org.zalsario.brownies.core.types;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.temporal.Temporal;
import java.util.Comparator;

import org.zalsario.brownies.collections.helper.NaturalComparator;
import org.zalsario.brownies.collections.helper.NullComparator;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.CollectionTools;
import org.zalsario.brownies.core.ConvertTools;
import org.zalsario.brownies.core.FuncTools;
import org.zalsario.brownies.core.NumberTools;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.TypeTools;
import org.zalsario.brownies.core.function.IConverter;
import org.zalsario.brownies.core.function.IFormatter;
import org.zalsario.brownies.core.function.IParser;
import org.zalsario.brownies.core.function.IValidator;
import org.zalsario.brownies.core.reflect.ReflectTools;
import org.zalsario.brownies.core.reflect.ReflectTypes;
import org.zalsario.brownies.core.time.TimeTools;
import org.zalsario.brownies.core.validator.BooleanDefaultSpinner;
import org.zalsario.brownies.core.validator.EnumComparator;
import org.zalsario.brownies.core.validator.EnumFormatter;
import org.zalsario.brownies.core.validator.EnumParser;
import org.zalsario.brownies.core.validator.EnumSpinner;
import org.zalsario.brownies.core.validator.EnumValidator;
import org.zalsario.brownies.core.validator.IEnum;
import org.zalsario.brownies.core.validator.ISpinner;
import org.zalsario.brownies.core.validator.IntDefaultSpinner;
import org.zalsario.brownies.core.validator.MultiEnumComparator;
import org.zalsario.brownies.core.validator.MultiEnumFormatter;
import org.zalsario.brownies.core.validator.MultiEnumHelper;
import org.zalsario.brownies.core.validator.MultiEnumParser;
import org.zalsario.brownies.core.validator.MultiEnumValidator;
import org.zalsario.brownies.core.validator.MultiFormatter;
import org.zalsario.brownies.core.validator.MultiParser;
import org.zalsario.brownies.core.validator.MultiValidator;
import org.zalsario.brownies.core.validator.NullFormatter;
import org.zalsario.brownies.core.validator.NullParser;
import org.zalsario.brownies.core.validator.NullValidator;
import org.zalsario.brownies.core.validator.ObjectFormatter;
import org.zalsario.brownies.core.validator.StringEnumParser;
import org.zalsario.brownies.core.validator.TrueValidator;
import org.zalsario.brownies.core.validator.ValidateException;
import org.zalsario.brownies.core.validator.base.StringComparator;
import org.zalsario.brownies.core.validator.base.StringFormatter;
import org.zalsario.brownies.core.validator.impl.Converter;
import org.zalsario.brownies.core.validator.impl.DefaultConverter;
import org.zalsario.brownies.core.validator.impl.StringEnumValidator;

/**
 * This class encapsulates all required properties of a type. Each property can be overridden with
 * a builder method of the Builder class.
 * <ul>
 * <li>parser: convert from String to value (used by {@link #parse(String)}).
 * <li>validator: check value (used by {@link #validate(Object)}).
 * <li>formatter: convert from value to String (used by {@link #format(Object)}).
 * <li>comparator: compare two values (used by {@link #getComparator()}).
 * <li>spinner: step through values.
 * </ul>
 * Property handlers must be generic in the sense that they can be used for any value. The only
 * exception: the value can be null but only if {@link #isNullable()} is true.
 * <p>
 * <i>Remark:</i> Throughout this library a Type instance defines how a type can be handled from a
 * technical point of view, it does not define semantics (like "city", "country", etc.).
 * <p>
 * @param <T> class type of the type
 */
public class Type<T> implements Serializable {

    // -------------------------------------------------------------------------
    // Builder
    // -------------------------------------------------------------------------

    /**
     * Builder for Type class.
     * @param <T> type class
     * @param <U> Type class to build
     */
    public static class Builder<T, U extends Type<T>> {

        // -------------------------------------------------------------------------
        // Builder methods
        // -------------------------------------------------------------------------

        U type;

        Builder(Class<U> typeToBuild) {
            type = ReflectTools.create(typeToBuild);
        }

        Builder<T, U> withCopy(Type<?> typeToCopy) {
            // Replaces the instance created by the constructor, so this must be called before any
            // other with... method or their settings are lost.
            type = (U) ReflectTools.clone(typeToCopy);
            return this;
        }

        Builder<T, U> withClassType(Class<T> classType) {
            type.classType = classType;
            return this;
        }

        /**
         * Build the Type instance.
         * @return created Type instance
         */
        public U toType() {
            // Fills in every handler not set through the builder and resolves the default value,
            // so builder settings only take effect if made before this call.
            type.init();
            return type;
        }

        /**
         * Configure if null values are supported or not (default is true).
         * @param supportNull value to set
         * @return builder
         */
        public Builder<T, U> withSupportNull(boolean supportNull) {
            type.supportNull = supportNull;
            return this;
        }

        /**
         * Defines the string representation of null (this also enables support for null).
         * @param nullString string representation
         * @return builder
         * @see Type#format(Object)
         */
        public Builder<T, U> withNullString(String nullString) {
            // A null string only makes sense when null is allowed, so support for null is switched
            // on here even if withSupportNull(false) was called earlier.
            type.supportNull = true;
            type.nullString = nullString;
            return this;
        }

        /**
         * Set the default value of the type.
         * @param defaultValue default value
         * @return builder
         */
        public Builder<T, U> withDefaultValue(T defaultValue) {
            type.defaultValue = defaultValue;
            return this;
        }

        /**
         * Set a converter for the type.
         * @param converter converter to set
         * @return builder
         */
        public Builder<T, U> with(IConverter<T> converter) {
            // The same object serves as parser and formatter, which lets getConverter() return it
            // directly instead of wrapping it.
            type.parser = converter;
            type.formatter = converter;
            return this;
        }

        /**
         * Set a parser for the type.
         * @param parser parser to set
         * @return builder
         */
        public Builder<T, U> with(IParser<T> parser) {
            type.parser = parser;
            return this;
        }

        /**
         * Set a validator for the type.
         * @param validator validator to set
         * @return builder
         */
        public Builder<T, U> with(IValidator<T> validator) {
            type.validator = validator;
            return this;
        }

        /**
         * Set a formatter for the type.
         * @param formatter formatter to set
         * @return builder
         */
        public Builder<T, U> with(IFormatter<T> formatter) {
            type.formatter = formatter;
            return this;
        }

        /**
         * Set a comparator for the type.
         * @param comparator comparator to set
         * @return builder
         */
        public Builder<T, U> with(Comparator<T> comparator) {
            type.comparator = comparator;
            return this;
        }

        /**
         * Set a spinner for the type.
         * @param spinner spinner to set
         * @return builder
         */
        public Builder<T, U> with(ISpinner spinner) {
            type.spinner = spinner;
            return this;
        }
    }

    public static <T, U extends Type<T>> Builder<T, U> builder(Class<T> classType) {
        // The double cast is needed because Type.class is a raw Class and cannot be cast to
        // Class<U> directly.
        return new Builder<T, U>((Class<U>) (Class<?>) Type.class).withClassType(
            CheckTools.checkNonNull(classType, "classType"));
    }

    public static <T, U extends Type<T>> Builder<T, U> builder(Class<U> u, Class<T> classType) {
        return new Builder<T, U>(u).withClassType(CheckTools.checkNonNull(classType, "classType"));
    }

    public static <T, U extends Type<T>> Builder<T, U> buildCopy(Type<T> copyType) {
        return new Builder<T, U>((Class<U>) (Class<?>) Type.class).withCopy(CheckTools.checkNonNull(copyType,
            "copyType"));
    }

    // -------------------------------------------------------------------------
    // Standard types
    // -------------------------------------------------------------------------

    public static Type<Integer> intType = new Type<Integer>(int.class);
    public static Type<Long> longType = new Type<Long>(long.class);
    public static Type<Double> doubleType = new Type<Double>(double.class);
    public static Type<Float> floatType = new Type<Float>(float.class);
    public static Type<Boolean> booleanType = new Type<Boolean>(boolean.class);
    public static Type<Character> charType = new Type<Character>(char.class);
    public static Type<Byte> byteType = new Type<Byte>(byte.class);
    public static Type<Short> shortType = new Type<Short>(short.class);

    public static Type<Integer> INTEGER_TYPE = new Type<Integer>(Integer.class);
    public static Type<Long> LONG_TYPE = new Type<Long>(Long.class);
    public static Type<Double> DOUBLE_TYPE = new Type<Double>(Double.class);
    public static Type<Float> FLOAT_TYPE = new Type<Float>(Float.class);
    public static Type<Boolean> BOOLEAN_TYPE = new Type<Boolean>(Boolean.class);
    public static Type<Character> CHARACTER_TYPE = new Type<Character>(Character.class);
    public static Type<Byte> BYTE_TYPE = new Type<Byte>(Byte.class);
    public static Type<Short> SHORT_TYPE = new Type<Short>(Short.class);

    public static Type<String> STRING_TYPE = new Type<String>(String.class);

    public static Type<BigDecimal> BIG_DECIMAL_TYPE = new Type<BigDecimal>(BigDecimal.class);
    public static Type<BigInteger> BIG_INTEGER_TYPE = new Type<BigInteger>(BigInteger.class);

    public static Type<ZonedDateTime> ZONED_DATE_TIME_TYPE =
        new Type<ZonedDateTime>(ZonedDateTime.class);
    public static Type<OffsetDateTime> OFFSET_DATE_TIME_TYPE =
        new Type<OffsetDateTime>(OffsetDateTime.class);
    public static Type<Instant> INSTANT_TYPE = new Type<Instant>(Instant.class);
    public static Type<LocalDateTime> LOCAL_DATE_TIME_TYPE =
        new Type<LocalDateTime>(LocalDateTime.class);
    public static Type<LocalDate> LOCAL_DATE_TYPE = new Type<LocalDate>(LocalDate.class);
    public static Type<LocalTime> LOCAL_TIME_TYPE = new Type<LocalTime>(LocalTime.class);

    /**
     * TIME_TYPE is the same instance as ZONED_DATE_TIME_TYPE, so fromClass(ZonedDateTime.class)
     * returns it under either name.
     */
    public static Type<ZonedDateTime> TIME_TYPE = ZONED_DATE_TIME_TYPE;

    public static Type<Object> OBJECT_TYPE = new Type<Object>(Object.class);

    // -------------------------------------------------------------------------
    // NULL_TYPE
    // -------------------------------------------------------------------------

    public static class NullType {
    };

    /**
     * NULL_TYPE is built after the standard types and must stay below the NoValue and field
     * declarations it relies on at class initialization.
     */
    public static Type<?> NULL_TYPE = builder(NullType.class).with(NullParser.instance).with(
        NullValidator.instance).with(NullFormatter.instance).toType();

    enum NoValue {
        INSTANCE,
    }

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    /** Type's class */
    Class<T> classType;

    /** True if null values are supported */
    boolean supportNull = true;

    /** Default value of type */
    T defaultValue;

    /**
     * Value which should be interpreted as null (only allowed if support for null values is
     * enabled).
     */
    String nullString = null;

    IParser<T> parser;
    IValidator<T> validator;
    IFormatter<T> formatter;
    Comparator<T> comparator;
    ISpinner spinner;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    /**
     * Copy constructor.
     * @param that instance to copy
     */
    protected Type(Type<T> that) {
        ReflectTools.copy(that, this);
    }

    /**
     * Get the Type associated with a value. If the value is null, NULL_TYPE is returned.
     * @param <E> element type
     * @param value value to get Type for
     * @return Type of value
     */
    public static <E> Type<E> fromValue(E value) {
        if (value == null) {
            return (Type<E>) NULL_TYPE;
        }
        // Primitive values arrive boxed, so a value of 5 maps to INTEGER_TYPE, never to intType.
        return fromClass((Class<E>) value.getClass());
    }

    public static <E> Type<E> fromClass(Class<E> clazz) {
        if (clazz == int.class) {
            return (Type<E>) intType;
        } else if (clazz == long.class) {
            return (Type<E>) longType;
        } else if (clazz == double.class) {
            return (Type<E>) doubleType;
        } else if (clazz == float.class) {
            return (Type<E>) floatType;
        } else if (clazz == boolean.class) {
            return (Type<E>) booleanType;
        } else if (clazz == char.class) {
            return (Type<E>) charType;
        } else if (clazz == byte.class) {
            return (Type<E>) byteType;
        } else if (clazz == short.class) {
            return (Type<E>) shortType;
        } else if (clazz == Integer.class) {
            return (Type<E>) INTEGER_TYPE;
        } else if (clazz == Long.class) {
            return (Type<E>) LONG_TYPE;
        } else if (clazz == Double.class) {
            return (Type<E>) DOUBLE_TYPE;
        } else if (clazz == Float.class) {
            return (Type<E>) FLOAT_TYPE;
        } else if (clazz == Boolean.class) {
            return (Type<E>) BOOLEAN_TYPE;
        } else if (clazz == Character.class) {
            return (Type<E>) CHARACTER_TYPE;
        } else if (clazz == Byte.class) {
            return (Type<E>) BYTE_TYPE;
        } else if (clazz == Short.class) {
            return (Type<E>) SHORT_TYPE;
        } else if (clazz == String.class) {
            return (Type<E>) STRING_TYPE;
        } else if (clazz == BigDecimal.class) {
            return (Type<E>) BIG_DECIMAL_TYPE;
        } else if (clazz == BigInteger.class) {
            return (Type<E>) BIG_INTEGER_TYPE;
        } else if (clazz == ZonedDateTime.class) {
            return (Type<E>) TIME_TYPE;
        } else if (clazz == OffsetDateTime.class) {
            return (Type<E>) OFFSET_DATE_TIME_TYPE;
        } else if (clazz == Instant.class) {
            return (Type<E>) INSTANT_TYPE;
        } else if (clazz == LocalDateTime.class) {
            return (Type<E>) LOCAL_DATE_TIME_TYPE;
        } else if (clazz == LocalDate.class) {
            return (Type<E>) LOCAL_DATE_TYPE;
        } else if (clazz == LocalTime.class) {
            return (Type<E>) LOCAL_TIME_TYPE;
        } else {
            // Classes without a predefined type get a new instance on every call, so two such
            // results are only equal through equals(), not identity.
            return new Type<E>(clazz);
        }
    }

    protected Type() {
        // NoValue.INSTANCE marks "no default given yet"; init() relies on this marker to decide
        // between validating an explicit default and deriving one, so null cannot serve here
        // because null is a legal explicit default.
        defaultValue = (T) NoValue.INSTANCE;
    }

    /**
     * Constructor for a Type which is described by a class. Specific post-processing is done
     * depending on the type. This in particular matters for primitive types.
     * @param classType class which describes type
     */
    public Type(Class<T> classType) {
        this.classType = CheckTools.checkNonNull(classType, "classType");
        // Primitive classes can never hold null, so int.class yields a non-nullable type while
        // Integer.class yields a nullable one.
        this.supportNull = !classType.isPrimitive();
        // Set before init() so that init() derives the default instead of validating the
        // uninitialized field.
        this.defaultValue = (T) NoValue.INSTANCE;

        init();
    }

    // -------------------------------------------------------------------------
    // Constructor enum types
    // -------------------------------------------------------------------------

    /**
     * Constructor for a Type which is described by a enum class and texts for the enum constants.
     * @param enumClass enum class
     * @param enumTexts texts for enum values
     */
    public <E extends Enum<E>> Type(Class<T> enumClass, String[] enumTexts) {
        this.classType = enumClass;
        // Array enum types replace this marker with an empty array below, so they always end up
        // with an explicit default that init() validates.
        this.defaultValue = (T) NoValue.INSTANCE;

        // Support enum/multi-enum types
        if (enumClass.isEnum()) {
            Class<E> c = (Class<E>) enumClass;
            parser = (IParser<T>) new EnumParser<>(c, enumTexts);
            validator = (IValidator<T>) new EnumValidator<>(c);
            formatter = (IFormatter<T>) new EnumFormatter<>(c, enumTexts);
            comparator = new EnumComparator<>(enumClass);
        } else if (enumClass == String.class) {
            parser = (IParser<T>) new StringEnumParser(enumTexts);
            validator = (IValidator<T>) new StringEnumValidator(enumTexts);
            formatter = (IFormatter<T>) StringFormatter.instance;
            comparator = (Comparator) StringComparator.instance;
        } else if (enumClass.isArray()) {
            Class<?> compType = enumClass.getComponentType();
            if (compType.isEnum()) {
                parser = new MultiParser<>(getClassType(), new EnumParser(compType, enumTexts));
                validator = new MultiValidator<T>(getClassType(), new EnumValidator(compType));
                formatter =
                    new MultiFormatter<>(getClassType(), new EnumFormatter(compType, enumTexts));
                // No comparator is set for array types; init() then falls back on
                // getDefaultComparator(), which may still supply one.
                comparator = null;
                defaultValue = (T) Array.newInstance(compType, 0);
            } else if (compType == String.class) {
                parser =
                    (IParser<T>) new MultiParser<>(getClassType(), new StringEnumParser(enumTexts));
                validator =
                    (IValidator<T>) new MultiValidator<>(getClassType(), new StringEnumValidator(
                        enumTexts));
                formatter =
                    (IFormatter<T>) new MultiFormatter<>(getClassType(), StringFormatter.instance);
                comparator = null;
                defaultValue = (T) new String[0];
            }
        }

        init();
    }

    void init() {
        // Handlers set explicitly by a constructor or builder are kept; only missing ones are
        // filled with class-based defaults, so these assignments must stay after all explicit
        // handler assignments.
        parser = (parser != null) ? parser : getDefaultParser((Class) classType);
        validator = (validator != null) ? validator : getDefaultValidator((Class) classType);
        formatter = (formatter != null) ? formatter : getDefaultFormatter((Class) classType);
        // Uses the instance variant, which wraps the comparator in a NullComparator when the type
        // supports null; supportNull must therefore be final before init() runs.
        comparator = (comparator != null) ? comparator : getDefaultComparator();
        spinner = (spinner != null) ? spinner : getDefaultSpinner((Class) classType);

        // A default of NoValue.INSTANCE means none was given explicitly; only an explicit default
        // is validated, so an invalid explicit default makes construction fail with a
        // RuntimeException.
        if (defaultValue != NoValue.INSTANCE) {
            // Validate value iff given explicitly
            try {
                validate(defaultValue);
            } catch (ValidateException e) {
                throw new RuntimeException("Error on validating default value " + defaultValue
                    + " (" + e.getMessage() + ")", e);
            }

        } else {
            // Initialize default value
            if (supportNull) {
                // Default value is null
                defaultValue = null;
            } else {
                // For non-nullable types a fallback default is derived from the class, e.g. 0 for
                // int.class or the first constant for an enum; if it does not pass the validator,
                // defaultValue stays NoValue.INSTANCE and getDefaultValue() throws.
                T defVal = (T) getNonNullDefaultValue((Class) classType);
                if (isValid(defVal)) {
                    defaultValue = defVal;
                }
            }
        }
    }

    /**
     * Returns true iff type supports null value.
     * @return true iff type supports null value
     */
    public boolean isNullable() {
        return supportNull;
    }

    /**
     * Get the default value of the specified class. This is either the default representation for
     * primitive types ("", (byte)0, etc.) or null (for arbitrary types which also support null
     * values).
     * @param clazz class to get default value for
     * @return default value of the class: "" for String, any number for numbers, null for other
     *         classes
     */
    public static Object getNonNullDefaultValue(Class<?> clazz) {
        // Wrapper classes are first mapped to their primitive, so Integer.class also yields the
        // primitive default 0 rather than null.
        clazz = ReflectTypes.toPrimitiveClass(clazz);
        if (clazz.isPrimitive()) {
            return ReflectTypes.getDefaultValue(clazz);
        } else if (clazz == String.class) {
            return "";
        } else if (NumberTools.isNumberClass(clazz)) {
            // For numbers return any number value
            Class<Number> c = (Class<Number>) clazz;
            return NumberTools.createAnyNumber(c);
        } else if (TimeTools.isTimeClass(clazz)) {
            Class<Temporal> c = (Class<Temporal>) clazz;
            return TimeTools.createAnyTime(c);
        } else if (clazz.isEnum()) {
            // For enum types return first constant
            return clazz.getEnumConstants()[0];
        } else if (MultiEnumHelper.isMultiEnumClass(clazz)) {
            // For multi-enum types return empty array
            return Array.newInstance(clazz.getComponentType(), 0);
        } else {
            // Arbitrary classes support null values,
            // we return null for default value
            return null;
        }
    }

    /**
     * Get default validator for class type.
     * @param <T> type parameter
     * @param clazz class to get validator for
     * @return default validator
     */
    public static <T> IValidator<T> getDefaultValidator(Class<T> clazz) {
        if (TypeTools.isValueClass(clazz)) {
            return TrueValidator.INSTANCE;
        } else if (clazz.isEnum()) {
            return new EnumValidator(clazz);
        } else if (MultiEnumHelper.isMultiEnumClass(clazz)) {
            return new MultiEnumValidator(clazz);
        } else {
            return TrueValidator.INSTANCE;
        }
    }

    /**
     * Get default parser for class type.
     * @param <T> type parameter
     * @param clazz class to get parser for
     * @return default parser
     */
    public static <T> IParser<T> getDefaultParser(Class<T> clazz) {
        if (TypeTools.isValueClass(clazz)) {
            return new DefaultConverter<>(clazz);
        } else if (clazz.isEnum()) {
            return new EnumParser(clazz);
        } else if (MultiEnumHelper.isMultiEnumClass(clazz)) {
            return new MultiEnumParser(clazz);
        } else {
            return null;
        }
    }

    /**
     * Get default formatter for class type.
     * @param <T> type parameter
     * @param clazz class to get formatter for
     * @return default formatter, never null
     */
    public static <T> IFormatter<T> getDefaultFormatter(Class<T> clazz) {
        if (TypeTools.isValueClass(clazz)) {
            return new DefaultConverter<>(clazz);
        } else if (clazz.isEnum()) {
            return new EnumFormatter(clazz);
        } else if (MultiEnumHelper.isMultiEnumClass(clazz)) {
            return new MultiEnumFormatter(clazz);
        } else {
            // Fall back on Objects.toString() representation
            return ObjectFormatter.INSTANCE;
        }
    }

    public Comparator<T> getDefaultComparator() {
        // Add support for null if needed
        Comparator comp = getDefaultComparator(classType);
        // Nulls are ordered last by the NullComparator created with false; a null comparator is
        // returned unchanged.
        if ((comp != null) && (supportNull)) {
            comp = new NullComparator(comp, false);
        }
        return comp;
    }

    /**
     * Get default comparator for class type.
     * @param <T> type parameter
     * @param clazz class to get comparator for
     * @return default comparator
     */
    public static <T> Comparator<T> getDefaultComparator(Class<T> clazz) {
        if (TypeTools.isValueClass(clazz)) {
            return NaturalComparator.INSTANCE();
        } else if (clazz.isEnum()) {
            return new EnumComparator<>(clazz);
        } else if (MultiEnumHelper.isMultiEnumClass(clazz)) {
            return new MultiEnumComparator(clazz);
        } else {
            return CollectionTools.getNaturalComparator(clazz);
        }
    }

    public static ISpinner getDefaultSpinner(Class<?> type) {
        ISpinner spinner;
        if (type == int.class) {
            spinner = IntDefaultSpinner.instance;
        } else if (type == String.class) {
            spinner = null;
        } else if (type == boolean.class) {
            spinner = BooleanDefaultSpinner.instance;
        } else if (type.isEnum()) {
            spinner = new EnumSpinner(type);
        } else {
            // no spinner by default
            spinner = null;
        }
        return spinner;
    }

    // -------------------------------------------------------------------------
    // Tools
    // -------------------------------------------------------------------------

    /**
     * Parse string representation. Exceptions are ignored (returned value is null if parsing is
     * not possible).
     * @param str string parse
     * @return value or null if value could not be parsed
     */
    public T parseIf(String str) {
        try {
            // Any exception from parsing or validation is swallowed, so a result of null cannot
            // tell a failed parse from a parsed null.
            return parse(str, true);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parse string representation. Parsing includes validation of returned values.
     * @param str string parse
     * @return parsed value
     */
    public T parse(String str) {
        return parse(str, true);
    }

    /**
     * Parse string.
     * <ol>
     * <li>If the type supports null and str is null or equal to the null string, null is
     * returned.
     * <li>Otherwise the string is converted by the parser and the result is validated if
     * requested.
     * </ol>
     * @param str string to parse
     * @param validate true to also validate parsed value
     * @return parse value
     */
    public T parse(String str, boolean validate) {
        // The null string is only honoured for nullable types; for a non-nullable type a null or
        // null-string input goes on to the parser.
        if (((str == null) || str.equals(nullString)) && supportNull) {
            return null;
        }

        T t = parser.parse(str);
        if (validate) {
            validate(t);
        }
        return t;
    }

    /**
     * Convert value to a value of this type.
     * @param val value to convert
     * @return converted value
     */
    public T convert(Object val) {
        return ConvertTools.convert(val, this, ConvertTools.ConvertMode.CONVERT_ALL);
    }

    /**
     * Return the string representation of the type.
     * @param value value to format as string
     * @return string representation of the type
     */
    public String format(T value) {
        // For a nullable type null formats as nullString, which itself is null unless
        // withNullString() was used.
        if ((value == null) && supportNull) {
            return nullString;
        }
        return formatter.format(value);
    }

    public boolean isValid(T value) {
        try {
            // Unlike validate(), this skips the null and class checks and only catches
            // ValidateException, so any other runtime exception from the validator propagates.
            validator.validate(value);
        } catch (ValidateException e) {
            return false;
        }
        return true;
    }

    /**
     * Checks if value is valid. If validation fails a ValidateException is thrown.
     * <ol>
     * <li>If value is null and the type does not support null, a ValidateException is thrown.
     * <li>If value is not of the expected type, then a ValidateException is thrown.
     * <li>Otherwise the value is checked by the validator:
     * <ul>
     * <li>If a ValidateException is thrown, the ValidateException is propagated.
     * <li>If another runtime exception is thrown, it is wrapped into a ValidateException.
     * </ul>
     * </ol>
     * @param value value to validate
     * @throws ValidateException if validation fails
     */
    public void validate(T value) {
        if (value == null) {
            if (!supportNull) {
                throw new ValidateException("Null values are not allowed");
            }
            return;
        }

        // Checks against the wrapper class, so an Integer value is accepted for a type built from
        // int.class.
        if (!getObjectType().isAssignableFrom(value.getClass())) {
            throw new ValidateException("Expected class: " + classType + ", found: "
                + value.getClass() + " (" + value + ")");
        }

        try {
            validator.validate(value);
        } catch (RuntimeException e) {
            // Exceptions other than ValidateException are wrapped so callers only ever need to
            // catch ValidateException.
            if (!(e instanceof ValidateException)) {
                e = new ValidateException(e);
            }
            throw ((ValidateException) e);
        }
    }

    /**
     * Get the type's object class. If classType is primitive, this is the equivalent class (e.g.
     * int.class gives Integer.class).
     * @return type's object class
     */
    public Class<?> getObjectType() {
        return ReflectTypes.toNonPrimitiveClass(classType);
    }

    public Class<?> getClassType() {
        return classType;
    }

    /**
     * Return the default value of this type.
     * @return default value of the type
     */
    public T getDefaultValue() {
        // Fails when no explicit default was given and none could be derived, such as when the
        // derived value did not validate.
        CheckTools.check(defaultValue != NoValue.INSTANCE, "No default value defined");
        return defaultValue;
    }

    /**
     * Get texts for enum values (contained in one of the IEnum objects).
     * @return texts for enum values
     */
    public String[] getEnumTexts() {
        String[] parseTexts = null;
        String[] validatorTexts = null;
        // Only one of the two arrays is filled because of the else branch, so the consistency
        // check below never compares both.
        if (parser instanceof IEnum) {
            parseTexts = ((IEnum) parser).getEnumTexts();
        } else if (validator instanceof IEnum) {
            // enumType may hold either one of those two
            validatorTexts = ((IEnum) validator).getEnumTexts();
        }
        if ((parseTexts != null) && (validatorTexts != null)) {
            CheckTools.check(ObjectTools.equals(parseTexts, validatorTexts));
        }
        return FuncTools.nvl(parseTexts, validatorTexts);
    }

    public IFormatter<T> getFormatter() {
        return formatter;
    }

    public IParser<T> getParser() {
        return parser;
    }

    public IValidator<T> getValidator() {
        return validator;
    }

    public Comparator<T> getComparator() {
        return comparator;
    }

    /**
     * Get converter for the type which includes parser and formatter.
     * @return converter instance
     */
    public IConverter<T> getConverter() {
        // Identity comparison: only when one object was set as both parser and formatter is it
        // returned as is; otherwise a new Converter combining both is created on each call.
        if (parser == formatter) {
            return (IConverter<T>) parser;
        }
        return new Converter<>(parser, formatter);
    }

    /**
     * Returns a string representation of the type.
     * @return string representation of the type
     */
    public String toString() {
        return classType.getName();
    }

    // -------------------------------------------------------------------------
    // equals, hashCode
    // -------------------------------------------------------------------------

    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Type)) return false;
        Type that = (Type) o;
        // nullString is not part of equality or the hash code, so types differing only in their
        // null string compare equal.
        return classType.equals(that.classType)
            && ObjectTools.equals(supportNull, that.supportNull)
            && ObjectTools.equals(defaultValue, that.defaultValue)
            && ObjectTools.equals(parser, that.parser)
            && ObjectTools.equals(validator, that.validator)
            && ObjectTools.equals(formatter, that.formatter)
            && ObjectTools.equals(comparator, that.comparator)
            && ObjectTools.equals(spinner, that.spinner);
    }

    public int hashCode() {
        // classType is dereferenced without a null check, so a Type built without a class type
        // fails here.
        int result = classType.hashCode();
        result = 37 * result + ObjectTools.hashCode(supportNull);
        result = 37 * result + ObjectTools.hashCode(defaultValue);
        result = 37 * result + ObjectTools.hashCode(parser);
        result = 37 * result + ObjectTools.hashCode(validator);
        result = 37 * result + ObjectTools.hashCode(formatter);
        result = 37 * result + ObjectTools.hashCode(comparator);
        result = 37 * result + ObjectTools.hashCode(spinner);
        return result;
    }

}
