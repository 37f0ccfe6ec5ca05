/*
 * Checks TestValues, which derives each value from an integer index, so every row of
 * createTable(n) equals createRecord of its index and tests can predict each value. Also checks
 * the list helpers and the lists of boolean combinations.
 */
package org.zalsario.brownies.test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.primitive.ByteGapList;
import org.zalsario.brownies.core.values.Record;
import org.zalsario.brownies.core.values.Table;

public class TestValuesTest {

	/** T2: a table holds the records of indexes 0..n-1, each the same as one created on its own. */
	@Test
	public void testTable() {
		Table t = TestValues.createTable(3);
		assertEquals(t.getNumRows(), 3);
		// The column order is fixed; the loop below reads columns by position in this order.
		assertEquals(t.getColNames().toString(), "[valBoolean, valInt, valDouble, valString, valDate, valNullString, valBinary]");
		for (int i = 0; i < 3; i++) {
			Record r = TestValues.createRecord(i);
			for (int c = 0; c < t.getNumCols(); c++) {
				assertEquals(t.getElem(i, c), r.getObject(c));
			}
		}
		Record r1 = t.getRow(1);
		assertEquals(r1, TestValues.createRecord(1));
		// Index 1 gives false, like -1, while -2 gives true.
		assertEquals(r1.getObject("valBoolean"), false);
		assertEquals(r1.getObject("valInt"), 1);
		assertEquals(r1.getObject("valDouble"), 1.5);
		// The number is padded to "str     1", while 1234567 fills the field in "str1234567".
		assertEquals(r1.getObject("valString"), "str     1");
		// The date is the index in seconds after 2000-01-01 00:00; testValues checks 61 seconds
		// for index 61.
		assertEquals(((ZonedDateTime) r1.getObject("valDate")).toLocalDateTime(), LocalDateTime.of(2000, 1, 1, 0, 0, 1));
		// valNullString is null for index 1 and "nullString" for index 2.
		assertNull(r1.getObject("valNullString"));
		assertEquals(t.getRow(2).getObject("valNullString"), "nullString");
		assertEquals(r1.getObject("valBinary"), ByteGapList.create("bytes     1".getBytes()));
		// Zero rows gives an empty table rather than an error.
		assertEquals(TestValues.createTable(0).getNumRows(), 0);
	}

	@Test
	public void testValues() {
		assertEquals(TestValues.getBoolean(-2), true);
		assertEquals(TestValues.getBoolean(-1), false);
		assertEquals(TestValues.getLong(5), 1_000_005L);
		assertEquals(TestValues.getString(1234567), "str1234567");
		assertEquals(TestValues.getDate(61).minusSeconds(61), TestValues.getDate(0));
		// The end is exclusive; a start above the end gives an empty list.
		assertEquals(TestValues.getIntList(2, 5).toString(), "[2, 3, 4]");
		assertEquals(TestValues.getIntList(5, 2).size(), 0);
		assertEquals(TestValues.getLongList(3).toString(), "[0, 1, 2]");
	}

	/** Pairs and triads list all combinations, false first and the last position varying fastest. */
	@Test
	public void testCombinations() {
		assertEquals(TestValues.getBooleanPairs().toString(), "[[false, false], [false, true], [true, false], [true, true]]");
		assertEquals(TestValues.getBooleanTriads().size(), 8);
		assertEquals(TestValues.getBooleanTriads().get(1).toString(), "[false, false, true]");
		assertEquals(TestValues.getBooleanTriads().get(6).toString(), "[true, true, false]");
	}
}
