/*
 * Checks TableQueries, which runs SQL-like queries on an in-memory Table: row filters, sorting,
 * distinct values, group by with aggregations, updates, analytical functions over partitions,
 * computed columns and selecting rows where a value changes. Every test starts from the five-row
 * table of createTable. The helpers turn tables and row literals into nested lists so that whole
 * results compare in one assertion.
 */
package org.zalsario.brownies.core.values;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.core.values.coldefs.ColumnOrderBy;
import org.zalsario.brownies.core.values.coldefs.ColumnSelect;
import org.zalsario.brownies.core.values.coldefs.ColumnUpdate;
import org.zalsario.brownies.core.values.coldefs.ExprAggregation;
import org.zalsario.brownies.core.values.coldefs.ExprAggregation.AggregationType;
import org.zalsario.brownies.core.values.coldefs.ExprAnalytical;
import org.zalsario.brownies.core.values.coldefs.ExprAnalytical.AnalyticalType;
import org.zalsario.brownies.core.values.coldefs.ExprConverter;
import org.zalsario.brownies.core.values.coldefs.ExprFunction;
import org.zalsario.brownies.core.values.coldefs.ExprOperator;
import org.zalsario.brownies.core.values.coldefs.ExprRecordFunction;
import org.zalsario.brownies.core.values.coldefs.ExprRef;
import org.zalsario.brownies.core.values.coldefs.ExprSupplier;

/** Job C10: SQL-like queries on in-memory tables. */
public class TableQueriesTest {

	/** name, dept, salary */
	static Table createTable() {
		Table t = new Table(new RecordTypeBuilder().add("name", Type.STRING_TYPE).add("dept", Type.STRING_TYPE)
				.add("salary", Type.INTEGER_TYPE).toRecordType());
		Object[][] rows = { { "ann", "a", 30 }, { "bob", "b", 20 }, { "cid", "a", 10 }, { "dan", "b", 20 }, { "eve", "a", 30 } };
		for (Object[] row : rows) {
			// addRow appends an empty row, which setElem then fills column by column through the
			// last row index.
			t.addRow();
			for (int c = 0; c < row.length; c++) {
				t.setElem(t.getNumRows() - 1, c, row[c]);
			}
		}
		return t;
	}

	static List<List<Object>> rows(Table t) {
		List<List<Object>> rows = new ArrayList<>();
		for (int r = 0; r < t.getNumRows(); r++) {
			rows.add(Arrays.asList(TableTools.getObjects(t, r)));
		}
		return rows;
	}

	static List<List<Object>> rows(Object[]... rows) {
		List<List<Object>> list = new ArrayList<>();
		for (Object[] row : rows) {
			list.add(Arrays.asList(row));
		}
		return list;
	}

	/**
	 * Varargs shorthand to write an expected row as r(...).
	 */
	static Object[] r(Object... vals) {
		return vals;
	}

	@Test
	public void selectSortDistinctGroupUpdateAnalytical() {
		Table t = createTable();

		// Only cid earns 15 or less, so it is the only row dropped.
		Table rich = TableQueries.selectRows(t, rec -> (Integer) rec.getObject(2) > 15);
		assertEquals(rich.getCol(0), List.of("ann", "bob", "dan", "eve"));

		Table sorted = TableQueries.selectSort(t, "dept", ColumnOrderBy.of(ExprRef.of(2), true), 0);
		// Sorted by dept, then salary descending, then name: ann and eve both earn 30 and are
		// ordered by name, ahead of cid; in dept b, bob and dan tie on salary and are ordered by
		// name.
		assertEquals(sorted.getCol(0), List.of("ann", "eve", "cid", "bob", "dan"));

		Table depts = TableQueries.selectDistinct(t, "dept");
		assertEquals(rows(depts), rows(r("a"), r("b")));

		Table sums = TableQueries.selectGroupBy(t, "dept", ColumnSelect.of(ExprAggregation.of(2, AggregationType.SUM)),
				ColumnSelect.of(ExprAggregation.of(2, AggregationType.COUNT)));
		assertEquals(sums.getColNames(), List.of("dept", "salary", "salary"));
		// Dept a sums 30+10+30=70 over 3 rows, and dept b sums 20+20=40 over 2 rows; the
		// aggregated columns keep the name "salary".
		assertEquals(rows(sums), rows(r("a", 70, 3), r("b", 40, 2)));

		UnaryOperator<Object> raise = v -> (Integer) v + 1;
		Table raised = TableQueries.selectUpdate(t, rec -> "a".equals(rec.getObject(1)), ColumnUpdate.of(2, ExprOperator.of(2, raise)));
		assertEquals(raised.getCol(2), List.of(31, 20, 11, 20, 31));
		// selectUpdate returns a new table, increments only dept a, and leaves the source
		// unchanged.
		assertEquals(t.getCol(2), List.of(30, 20, 10, 20, 30));

		// rank of salary within each dept, highest first
		Table ranks = TableQueries.selectCols(t, "name", ColumnSelect.of(ExprAnalytical.of(2, AnalyticalType.RANK, new Object[] { "dept" },
				ColumnOrderBy.of(ExprRef.of(2), true))));
		// The ties in dept a (ann and eve at 30) share rank 1, so cid gets 3; in dept b, bob and
		// dan tie at 20 and both get 1.
		assertEquals(rows(ranks), rows(r("ann", 1), r("bob", 1), r("cid", 3), r("dan", 1), r("eve", 1)));
	}

	@Test
	public void analyticalFunctionsRestartPerPartitionAndSkipFilteredRows() {
		Table t = createTable();
		Object[] byDept = { "dept" };
		ColumnOrderBy bySalary = ColumnOrderBy.of(ExprRef.of(2));
		Table res = TableQueries.selectCols(t, rec -> !"eve".equals(rec.getObject(0)), "name",
				ColumnSelect.of(ExprAnalytical.of(2, AnalyticalType.ROW, byDept, bySalary)),
				ColumnSelect.of(ExprAnalytical.of(2, AnalyticalType.DENSE_RANK, null, bySalary)),
				ColumnSelect.of(ExprAnalytical.of(2, AnalyticalType.SUM, byDept)),
				ColumnSelect.of(ExprAnalytical.of(2, AnalyticalType.COUNT, null)));
		// Without eve: ROW by salary within dept gives cid 1, ann 2, bob 1, dan 2; DENSE_RANK over
		// all rows maps 10, 20, 30 to 1, 2, 3; each dept sums to 40; 4 rows remain to count.
		assertEquals(rows(res), rows(r("ann", 2, 3, 40, 4), r("bob", 1, 2, 40, 4), r("cid", 1, 1, 40, 4), r("dan", 2, 2, 40, 4)));
	}

	@Test
	public void groupByRules() {
		Table t = createTable();
		// rows filtered out by the predicate do not split a group
		Table max = TableQueries.selectGroupBy(t, rec -> !"bob".equals(rec.getObject(0)), "salary",
				ColumnSelect.of(ExprAggregation.of(0, AggregationType.MAX)), ColumnSelect.of(ExprAggregation.of(1, AggregationType.EXISTS)));
		// Without bob, the salary groups are 10 (cid), 20 (dan) and 30 (ann and eve, where MAX of
		// the names gives eve).
		assertEquals(rows(max), rows(r(10, "cid", true), r(20, "dan", true), r(30, "eve", true)));
		// With no grouping column the whole table is one group: (30+20+10+20+30)/5 = 22.0.
		assertEquals(TableQueries.getGroupByValue(t, ColumnSelect.of(ExprAggregation.of(2, AggregationType.AVG))), 22.0);
		// When no row passes the filter, there are no groups and the result has no rows.
		assertEquals(TableQueries.selectGroupBy(t, rec -> false, "dept", ColumnSelect.of(ExprAggregation.of(2, AggregationType.SUM))).getNumRows(), 0);

		// Group by without any aggregation is rejected.
		expectThrows(IllegalArgumentException.class, () -> TableQueries.selectGroupBy(t, "dept"));
		// getGroupByValue rejects a grouping column.
		expectThrows(IllegalArgumentException.class, () -> TableQueries.getGroupByValue(t, "dept", ColumnSelect.of(ExprAggregation.of(2, AggregationType.SUM))));
		// A SUM over the name column is rejected.
		expectThrows(IllegalArgumentException.class, () -> TableQueries.selectGroupBy(t, ColumnSelect.of(ExprAggregation.of(0, AggregationType.SUM))));
		// Dept a holds three different names, and SINGLE over them is rejected.
		expectThrows(IllegalArgumentException.class, () -> TableQueries.selectGroupBy(t, "dept", ColumnSelect.of(ExprAggregation.of(0, AggregationType.SINGLE))));
	}

	@Test
	public void columnDefinitionsUpdateAndChanged() {
		Table t = createTable();
		t.setElem(1, 2, null);
		// all() adds every source column, and the extra column reuses "name" under the title
		// "who".
		Table all = TableQueries.selectCols(t, ColumnSelect.all(), ColumnSelect.of(ExprRef.of("name"), "who", null));
		assertEquals(all.getColNames(), List.of("name", "dept", "salary", "who"));
		// nulls sort first, descending puts them last
		assertEquals(TableQueries.selectSort(t, 2).getCol(0), List.of("bob", "cid", "dan", "ann", "eve"));
		assertEquals(TableQueries.selectSort(t, ColumnOrderBy.of(ExprRef.of(2), true)).getCol(0), List.of("ann", "eve", "dan", "cid", "bob"));
		// A double, index 3 of a three-column table and an unknown name are all rejected as column
		// specs.
		expectThrows(IllegalArgumentException.class, () -> TableQueries.selectCols(t, 1.5));
		expectThrows(IllegalArgumentException.class, () -> TableQueries.selectCols(t, 3));
		expectThrows(IllegalArgumentException.class, () -> TableQueries.selectCols(t, "nothing"));

		Table calc = TableQueries.selectCols(createTable(), rec -> "ann".equals(rec.getObject(0)),
				ColumnSelect.of(ExprSupplier.of("one", Type.INTEGER_TYPE, () -> 1)),
				ColumnSelect.of(ExprRecordFunction.of("id", Type.STRING_TYPE, rec -> rec.getObject(0) + "@" + rec.getObject(1))),
				ColumnSelect.of(ExprConverter.of(2, Type.STRING_TYPE)), ColumnSelect.of(ExprFunction.of(0, Type.INTEGER_TYPE, s -> ((String) s).length())));
		assertEquals(calc.getColNames(), List.of("one", "id", "salary", "name"));
		assertEquals(calc.getColType(2), Type.STRING_TYPE);
		// The converter keeps the name "salary" but yields the text "30", and the function column
		// named "name" yields the length 3.
		assertEquals(rows(calc), rows(r(1, "ann@a", "30", 3)));

		// updated values are converted to the column type
		TableQueries.update(t, ColumnUpdate.of(2, ExprOperator.of(0, v -> String.valueOf(((String) v).length()))));
		// Each name has 3 characters, and the text "3" is stored as Integer 3.
		assertEquals(t.getCol(2), List.of(3, 3, 3, 3, 3));

		Table changed = TableQueries.selectChanged(createTable(), new TableQueries.ChangedOptions(), "dept");
		// The depts run a, b, a, b, a, so every row after the first differs from the row before
		// it.
		assertEquals(changed.getCol(0), List.of("bob", "cid", "dan", "eve"));
		// windows of one row before and after each change; last adds a change after the last row
		TableQueries.ChangedOptions opts = new TableQueries.ChangedOptions();
		opts.before = 1;
		opts.last = true;
		changed = TableQueries.selectChanged(TableQueries.selectSort(createTable(), "dept", "name"), opts, "dept");
		// Sorted, the rows are ann, cid, eve (a), then bob, dan (b): the change at bob adds eve
		// before it, and with last set, dan is added as the row before the closing change.
		assertEquals(changed.getCol(0), List.of("eve", "bob", "dan"));
		// a change in the last row still counts
		opts.before = 0;
		// With before at 0, the result equals the default options: bob, cid, dan and eve.
		assertEquals(TableQueries.selectChanged(createTable(), opts, "dept").getCol(0), List.of("bob", "cid", "dan", "eve"));
	}
}
