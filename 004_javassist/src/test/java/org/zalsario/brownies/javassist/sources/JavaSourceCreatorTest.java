/*
 * Checks that JavaSourceCreator writes Java source text which recreates a given value.
 * createSource covers string escaping, an int array, a list declaration, and the statement
 * sequences that rebuild a Record and a Table. valueTypes checks that each boxed type gets a
 * literal of its own Java type, that a date's source parses back to the same date, and which
 * inputs are rejected.
 */
package org.zalsario.brownies.javassist.sources;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.core.time.TimeTools;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.core.values.Record;
import org.zalsario.brownies.core.values.Table;

/** Job J15: JavaSourceCreator gives Java source for values, arrays, lists, records and tables. */
public class JavaSourceCreatorTest {

	final JavaSourceCreator jsc = new JavaSourceCreator();

	@Test
	public void createSource() {
		// The quote and the newline are escaped as \" and \n inside the quoted literal.
		assertEquals(jsc.getJavaSourceForValue("a\"b\n"), "\"a\\\"b\\n\"");
		assertEquals(jsc.getJavaSourceForArray(new int[] { 1, 2 }), "new int[] { 1, 2 }");
		// The element type Long is taken from the elements, and each element gets the L suffix.
		assertEquals(jsc.getJavaSourceForDeclaration(GapList.create(1L, 2L)), "List<Long> val = Arrays.asList(1L, 2L);");

		Record rec = new Record();
		rec.addField("name", Type.STRING_TYPE, "x");
		rec.addField("size", Type.INTEGER_TYPE, 3);
		// Every statement ends with "; \n", and each field type is written as a Type.fromClass
		// call.
		assertEquals(jsc.getJavaSourceForRecord(rec), "Record rec = new Record(); \n"
				+ "rec.addField(\"name\", Type.fromClass(String.class), \"x\"); \n"
				+ "rec.addField(\"size\", Type.fromClass(Integer.class), 3); \n");

		Table tab = new Table();
		tab.addCol("id", Type.INTEGER_TYPE);
		tab.addCol("ok", Type.BOOLEAN_TYPE);
		// One row is added before setElem, which addresses row 0 and then the columns in the order
		// they were added.
		tab.addRow();
		tab.setElem(0, 0, 7);
		tab.setElem(0, 1, true);
		assertEquals(jsc.getJavaSourceForTable(tab), "Table tab = new Table(); \n"
				+ "tab.addCol(\"id\", Type.fromClass(Integer.class)); \n"
				+ "tab.addCol(\"ok\", Type.fromClass(Boolean.class)); \n"
				+ "tab.addRow(); \n"
				+ "tab.setElem(0, 0, 7); \n"
				+ "tab.setElem(0, 1, true); \n");
	}

	@Test
	public void valueTypes() {
		// Each literal keeps its Java type
		assertEquals(List.of((short) 5, (byte) 5, 5L, 1.5f, 'c', true, new BigDecimal("1.50")).stream()
				.map(jsc::getJavaSourceForValue).toList(),
				List.of("(short)5", "(byte)5", "5L", "1.5F", "'c'", "true", "new BigDecimal(\"1.50\")"));
		// A date becomes a TimeTools.parseTime call. The next two lines run that call to show the
		// generated text gives back the same date.
		assertEquals(jsc.getJavaSourceForValue(LocalDate.of(2024, 2, 29)), "TimeTools.parseTime(\"2024-02-29\")");
		LocalDate date = TimeTools.parseTime("2024-02-29");
		assertEquals(date, LocalDate.of(2024, 2, 29));
		// Null becomes a declaration of type Object.
		assertEquals(jsc.getJavaSourceForDeclaration(null), "Object val = null;");
		// An empty array still gets the two spaces between its braces.
		assertEquals(jsc.getJavaSourceForValue(new String[0]), "new String[] {  }");

		// A value of an unsupported class is rejected, even when it sits inside a list; a
		// two-dimensional array fails as well.
		expectThrows(IllegalArgumentException.class, () -> jsc.getJavaSourceForValue(new Object()));
		expectThrows(IllegalArgumentException.class, () -> jsc.getJavaSourceForValue(List.of(1, new Object())));
		expectThrows(RuntimeException.class, () -> jsc.getJavaSourceForArray(new int[1][1]));
	}
}
