/*
 * Tests PivotTableCreator, which groups the records of a table by row keys and column keys and
 * fills each cell with aggregated values. A small region, year and amount table is pivoted with
 * sums and counts, sorted row keys, formatted headers, factor columns and rows, and span grids
 * with title rows. The expected layouts are compared through toString, one line per row with
 * tab-separated cells. The static helpers that select or delete records by key values are tested
 * as well.
 */
package org.zalsario.brownies.core.collections;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import java.util.List;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.collections.PivotTableCreator.CellValue;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.core.values.Record;
import org.zalsario.brownies.core.values.RecordTypeBuilder;
import org.zalsario.brownies.core.values.Table;
import org.zalsario.brownies.core.values.coldefs.ExprAggregation.AggregationType;

/** Job C11: pivot table from a table. */
public class PivotTableCreatorTest {

	/** region, year, amount */
	static Table createTable() {
		Table t = new Table(new RecordTypeBuilder().add("region", Type.STRING_TYPE).add("year", Type.INTEGER_TYPE)
				.add("amount", Type.INTEGER_TYPE).toRecordType());
		// The two south 2020 rows fall into one cell and are aggregated, for example to a sum of 5
		// + 7 = 12.
		Object[][] rows = { { "north", 2020, 10 }, { "north", 2021, 20 }, { "south", 2020, 5 }, { "south", 2020, 7 }, { "south", 2021, 1 } };
		for (Object[] row : rows) {
			// Each row is appended empty and then filled column by column at the last row index.
			t.addRow();
			for (int c = 0; c < row.length; c++) {
				t.setElem(t.getNumRows() - 1, c, row[c]);
			}
		}
		return t;
	}

	@Test
	public void sumByRegionAndYear() {
		PivotTable<Object> pt = new PivotTableCreator().setTable(createTable()).setRowKeys(List.of("region")).setColKeys(List.of("year"))
				.setCellValues(List.of(new CellValue("amount").setAggrType(AggregationType.SUM))).create();
		// The top-left corner is null, the first line holds the year keys, and each following line
		// holds a region and its sums per year.
		assertEquals(pt.toString(), "null\t2020\t2021\nnorth\t10\t20\nsouth\t12\t1\n");

		// the values of a value function are summed as well
		pt = new PivotTableCreator().setTable(createTable()).setRowKeys(List.of("region")).setColKeys(List.of("year"))
				.setCellValues(List.of(new CellValue().setValueFunction(rec -> (Integer) rec.getObject(2) * 2).setAggrType(AggregationType.SUM))).create();
		// Doubling each amount doubles each sum: south 2020 becomes (5 + 7) * 2 = 24.
		assertEquals(pt.toString(), "null\t2020\t2021\nnorth\t20\t40\nsouth\t24\t2\n");
	}

	@Test
	public void cellValuesSortedHeadersAndEmptyCells() {
		Table t = createTable();
		t.addRow();
		// Adds east, 2021, 3: a region with no 2020 record.
		t.setElem(5, 0, "east");
		t.setElem(5, 1, 2021);
		t.setElem(5, 2, 3);
		// row keys in the order of the amounts, COUNT and MAX side by side, empty cells null
		PivotTable<Object> pt = new PivotTableCreator().setTable(t).setRowKeys(List.of("region")).setColKeys(List.of("year"))
				.setRowKeysSort(List.of("amount")).setFormatHeaderCells("{}={}")
				.setCellValues(List.of(new CellValue().setAggrType(AggregationType.COUNT), new CellValue("amount").setAggrType(AggregationType.MAX)))
				.create();
		// Each year gets a COUNT and a MAX column, with headers written name=value. The order
		// south, east, north matches each region's smallest amount: 1, 3 and 10. East's 2020 cells
		// are null.
		assertEquals(pt.toString(), "null\tyear=2020\tyear=2020\tyear=2021\tyear=2021\n" + "region=south\t2\t7\t1\t1\n"
				+ "region=east\tnull\tnull\t1\t3\n" + "region=north\t1\t10\t1\t20\n");

		PivotTableCreator single = new PivotTableCreator().setTable(t).setRowKeys(List.of("region")).setColKeys(List.of("year"))
				.setCellKeys(List.of("amount"));
		// Creation fails for plain cell keys on this table, and for a cell key that names no
		// column.
		expectThrows(IllegalArgumentException.class, single::create);
		PivotTableCreator unknown = new PivotTableCreator().setTable(t).setColKeys(List.of("year")).setCellKeys(List.of("nothing"));
		expectThrows(IllegalArgumentException.class, unknown::create);
	}

	@Test
	public void factorsTitlesAndSpans() {
		Table t = createTable();
		PivotTable<Object> pt = new PivotTableCreator().setTable(t).setRowKeys(List.of("region")).setColKeys(List.of("year"))
				.setCellValues(List.of(new CellValue("amount").setAggrType(AggregationType.SUM))).setAddFactorCol(true).setAddFactorRow(true)
				.create();
		// The factor column divides by the first column of the same row: north 2021 is 20 / 10 =
		// 2.0, south 2021 is 1 / 12 = 0.083. The factor row divides by the first row in the same
		// column: 12 / 10 = 1.2 and 1 / 20 = 0.05.
		assertEquals(pt.toString(), "null\t2020\tnull\t2021\tnull\n" + "north\t10\t1.0\t20\t2.0\n" + "null\t1.0\tnull\t1.0\tnull\n"
				+ "south\t12\t1.0\t1\t0.08333333333333333\n" + "null\t1.2\tnull\t0.05\tnull\n");

		pt = new PivotTableCreator().setTable(t).setColKeys(List.of("region", "year"))
				.setCellValues(List.of(new CellValue("amount").setAggrType(AggregationType.SUM))).setCreateSpanGrid(true).setAddTitleRows(true)
				.create();
		// With a span grid each key value is shown once, with null in the cells it spans. Title
		// rows put each column key's name at the left of its header row.
		assertEquals(pt.toString(), "region\tnull\tnull\tnull\n" + "year\tnull\tnull\tnull\n" + "north\tnull\tsouth\tnull\n"
				+ "2020\t2021\t2020\t2021\n" + "10\t20\t12\t1\n");

		// with two keys, each factor refers to the first column or row of its outer key's group
		CellValue sum = new CellValue("amount").setAggrType(AggregationType.SUM);
		pt = new PivotTableCreator().setTable(t).setColKeys(List.of("region", "year")).setCellValues(List.of(sum)).setAddFactorCol(true).create();
		// South 2021 gives 1 / 12 = 0.083, relative to south 2020, the first column of the south
		// group, not to north 2020.
		assertEquals(pt.toString(), "north\tnull\tnorth\tnull\tsouth\tnull\tsouth\tnull\n" + "2020\tnull\t2021\tnull\t2020\tnull\t2021\tnull\n"
				+ "10\t1.0\t20\t2.0\t12\t1.0\t1\t0.08333333333333333\n");
		pt = new PivotTableCreator().setTable(t).setRowKeys(List.of("region", "year")).setCellValues(List.of(sum)).setAddFactorRow(true).create();
		// Each data row is followed by its factor row, with the same factors as in the column
		// case.
		assertEquals(pt.toString(), "north\t2020\t10\n" + "null\tnull\t1.0\n" + "north\t2021\t20\n" + "null\tnull\t2.0\n" + "south\t2020\t12\n"
				+ "null\tnull\t1.0\n" + "south\t2021\t1\n" + "null\tnull\t0.08333333333333333\n");

		// an empty cell has an empty factor
		t.addRow();
		t.setElem(5, 0, "east");
		t.setElem(5, 1, 2021);
		t.setElem(5, 2, 3);
		pt = new PivotTableCreator().setTable(t).setRowKeys(List.of("region")).setColKeys(List.of("year")).setCellValues(List.of(sum))
				.setAddFactorCol(true).create();
		// East's 2021 factor is null as well, since its 2020 base cell is empty; without a sort,
		// east comes after north and south.
		assertEquals(pt.toString(), "null\t2020\tnull\t2021\tnull\n" + "north\t10\t1.0\t20\t2.0\n" + "south\t12\t1.0\t1\t0.08333333333333333\n"
				+ "east\tnull\tnull\t3\tnull\n");
	}

	@Test
	public void selectAndDeleteRecordsByKeys() {
		Table t = createTable();
		// Takes name and value pairs and keeps the records that match all of them: south and 2020
		// give the amounts 5 and 7.
		assertEquals(PivotTableCreator.getTable(t, "region", "south", "year", 2020).getCol(2), List.of(5, 7));
		Record key = new Record();
		key.addField("year", 2020);
		// Removes the records matching the key's fields, here the three 2020 records, which leaves
		// the amounts 20 and 1.
		PivotTableCreator.deleteRecords(t, key);
		assertEquals(t.getCol(2), List.of(20, 1));
		// A name that is no column, and a name with no value after it, are both rejected.
		expectThrows(IllegalArgumentException.class, () -> PivotTableCreator.getTable(t, "nothing", 1));
		expectThrows(IllegalArgumentException.class, () -> PivotTableCreator.getTable(t, "region"));
	}
}
