/*
 * Checks Type, which parses, formats, converts and validates values of one class. The tests cover
 * predefined types, enums and enum arrays with custom texts, null handling, validators, default
 * values, copies made with the builder, StringType and NumberType with size limits, and the parse
 * and format helpers of TypeTools.
 */
package org.zalsario.brownies.core.types;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.TypeTools;
import org.zalsario.brownies.core.function.IValidator;
import org.zalsario.brownies.core.validator.ParseException;
import org.zalsario.brownies.core.validator.ValidateException;

/** Job C29: types parse, format, validate and convert values. */
public class TypeTest {

	enum Color {
		RED, GREEN, BLUE
	}

	/**
	 * The texts belong to the Color constants in order: red, green, blue.
	 */
	static final String[] TEXTS = { "red", "green", "blue" };

	@Test
	public void standardEnumAndMultiEnumTypes() {
		Type<Integer> it = Type.fromValue(5);
		// fromValue returns the shared Integer type, not a new instance.
		assertSame(it, Type.INTEGER_TYPE);
		assertEquals(it.parse("12"), Integer.valueOf(12));
		assertEquals(it.format(12), "12");
		assertEquals(it.convert("7"), Integer.valueOf(7));
		// Converting 7.9 drops the fraction and gives 7.
		assertEquals(it.convert(7.9), Integer.valueOf(7));
		assertEquals(Type.LOCAL_DATE_TYPE.parse("2024-02-29"), LocalDate.of(2024, 2, 29));

		Type<Color> ct = new Type<>(Color.class, TEXTS);
		assertEquals(ct.parse("green"), Color.GREEN);
		assertEquals(ct.format(Color.BLUE), "blue");
		assertEquals(ct.getEnumTexts(), TEXTS);
		// The comparator follows the order of the constants, so RED comes before BLUE.
		assertTrue(ct.getComparator().compare(Color.RED, Color.BLUE) < 0);

		Type<Color[]> mt = new Type<>(Color[].class, TEXTS);
		Color[] colors = { Color.BLUE, Color.RED };
		String str = mt.format(colors);
		// Formatting an array of enum values and parsing the text gives back the same values.
		assertEquals(mt.parse(str), colors);
		// The default of an array type is the empty array.
		assertEquals(mt.getDefaultValue(), new Color[0]);
		// A String array type with texts parses a comma-separated list.
		assertEquals(new Type<>(String[].class, TEXTS).parse("red,blue"), new String[] { "red", "blue" });
		// Types are equal by value, not by identity.
		assertEquals(new Type<>(String.class), new Type<>(String.class));

		// A value that fails validation: the same color twice
		ValidateException e = expectThrows(ValidateException.class, () -> mt.validate(new Color[] { Color.RED, Color.RED }));
		assertTrue(e.getMessage().contains("Duplicate"), e.getMessage());
		// isValid reports the duplicate as false instead of throwing.
		assertFalse(mt.isValid(new Color[] { Color.RED, Color.RED }));
	}

	@Test
	public void nullAndClassChecks() {
		assertNull(Type.INTEGER_TYPE.parse(null));
		// The primitive int type defaults to 0, while the nullable Integer type defaults to null.
		assertEquals(Type.intType.getDefaultValue(), Integer.valueOf(0));
		assertNull(Type.INTEGER_TYPE.getDefaultValue());
		expectThrows(ValidateException.class, () -> Type.intType.validate(null));
		// The primitive type rejects null and also a decimal text such as "1.5".
		expectThrows(ParseException.class, () -> Type.intType.parse(null));
		expectThrows(ParseException.class, () -> Type.intType.parse("1.5"));

		@SuppressWarnings({ "rawtypes", "unchecked" })
		Type<Object> raw = (Type) Type.INTEGER_TYPE;
		// The raw cast lets a String reach validate on the Integer type, where the class check
		// rejects it.
		ValidateException e = expectThrows(ValidateException.class, () -> raw.validate("1"));
		assertTrue(e.getMessage().startsWith("Expected class"), e.getMessage());

		Type<String> dash = Type.builder(String.class).withSupportNull(false).withNullString("-").toType();
		// A null string makes the type nullable, even though null support was turned off.
		assertTrue(dash.isNullable());
		assertNull(dash.parse("-"));
		assertEquals(dash.format(null), "-");
		assertEquals(dash.format("x"), "x");

		assertSame(Type.fromValue(null), Type.NULL_TYPE);
		// The null type parses no text at all.
		expectThrows(ParseException.class, () -> Type.NULL_TYPE.parse("x"));
	}

	@Test
	public void enumTypesRejectUnknownTexts() {
		Type<Color> ct = new Type<>(Color.class, TEXTS);
		// Texts are matched exactly, so "RED" fails where parse throws and parseIf returns null.
		expectThrows(RuntimeException.class, () -> ct.parse("RED"));
		assertNull(ct.parseIf("RED"));

		Type<String> st = new Type<>(String.class, new String[] { "x", "y" });
		assertEquals(st.parse("y"), "y");
		// With texts, a String type accepts only those texts, in parse and in validate alike.
		expectThrows(ParseException.class, () -> st.parse("z"));
		expectThrows(ValidateException.class, () -> st.validate("z"));
		assertEquals(st.getEnumTexts(), new String[] { "x", "y" });

		// Texts must match the enum constants one to one
		expectThrows(IllegalArgumentException.class, () -> new Type<>(Color.class, new String[] { "red" }));
	}

	@Test
	public void validatorsAndDefaults() {
		// Any exception of the validator becomes a ValidateException, isValid only catches ValidateException
		IValidator<Integer> positive = v -> {
			if (v <= 0) {
				throw new IllegalStateException("not positive");
			}
		};
		Type<Integer> pt = Type.builder(Integer.class).with(positive).toType();
		// parse validates the parsed value, so -1 fails with the exception of the validator as the
		// cause.
		ValidateException e = expectThrows(ValidateException.class, () -> pt.parse("-1"));
		assertTrue(e.getCause() instanceof IllegalStateException);
		expectThrows(IllegalStateException.class, () -> pt.isValid(-1));
		assertEquals(pt.parse("3"), Integer.valueOf(3));

		// An explicit default value must be valid
		expectThrows(RuntimeException.class, () -> Type.builder(Integer.class).with(positive).withDefaultValue(0).toType());

		// Without valid derived default (0) there is no default value
		IValidator<Integer> positive2 = v -> {
			if (v <= 0) {
				throw new ValidateException("not positive");
			}
		};
		Type<Integer> npt = Type.builder(int.class).withSupportNull(false).with(positive2).toType();
		// getDefaultValue throws instead of returning null.
		expectThrows(IllegalArgumentException.class, npt::getDefaultValue);

		Type<Integer> copy = Type.buildCopy(pt).withDefaultValue(5).toType();
		assertEquals(copy.getDefaultValue(), Integer.valueOf(5));
		// The copy has its own default, and the source type keeps none.
		assertNull(pt.getDefaultValue());
	}

	@Test
	public void sizedTypes() {
		StringType st = StringType.create(3, false);
		assertEquals(st.parse("abc"), "abc");
		// The limit is 3 characters, so "abcd" fails.
		expectThrows(ValidateException.class, () -> st.parse("abcd"));
		expectThrows(ValidateException.class, () -> st.validate(null));
		// The type is not nullable, so null fails and the default is the empty string.
		assertEquals(st.getDefaultValue(), "");
		// With length -1, an 11-character text still passes.
		assertTrue(StringType.create(-1, true).isValid("a long text"));

		NumberType nt = NumberType.create(5, 2, true);
		assertEquals(nt.parse("123.45"), new BigDecimal("123.45"));
		assertEquals(nt.format(new BigDecimal("1.5")), "1.50");
		// Five digits with two decimals leave three before the point: "1234.5" has four, and
		// "1.234" has three decimals.
		expectThrows(ValidateException.class, () -> nt.parse("1234.5"));
		expectThrows(ValidateException.class, () -> nt.parse("1.234"));
		assertEquals(nt.convert(12), new BigDecimal("12"));
	}

	@Test
	public void convertAndTypeTools() {
		assertEquals(Type.STRING_TYPE.convert(5), "5");
		assertEquals(Type.BIG_DECIMAL_TYPE.convert(1.5), new BigDecimal("1.5"));
		assertEquals(Type.BOOLEAN_TYPE.convert("true"), Boolean.TRUE);
		expectThrows(ParseException.class, () -> Type.LONG_TYPE.convert("x"));

		// The smallest type that fits is chosen: int for 42, long beyond the int range, and double
		// for the exponent form.
		assertEquals(TypeTools.parse("42"), 42);
		assertEquals(TypeTools.parse("4200000000"), 4200000000L);
		assertEquals(TypeTools.parse("-1.5e3"), -1500.0);
		String str = "1a";
		// Text that is no number comes back as the same instance.
		assertSame(TypeTools.parse(str), str);
		// Two decimals with grouping gives "1,234.50".
		assertEquals(TypeTools.format(1234.5, 2, true), "1,234.50");
		// The BigDecimal is written without exponent.
		assertEquals(TypeTools.format(new BigDecimal("1E+3")), "1000");
		assertNull(TypeTools.parseIntIf("x"));
		expectThrows(ParseException.class, () -> TypeTools.parseBoolean("yes"));
	}
}
