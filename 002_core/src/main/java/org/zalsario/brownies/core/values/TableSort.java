package org.zalsario.brownies.core.values;

import java.math.BigDecimal;
import java.util.Comparator;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.values.coldefs.ColumnOrderBy;

/**
 * Sorts the rows of a table in place, either by column definitions or by a comparator.
 * The sort is stable.
 */
public class TableSort {

	final Table table;
	final ColumnOrderBy[] orderBys;
	final Comparator<IRecordModel> comparator;

	public TableSort(Table table, ColumnOrderBy[] orderBys) {
		this.table = table;
		this.orderBys = orderBys;
		this.comparator = null;
	}

	public TableSort(Table table, Comparator<IRecordModel> comparator) {
		this.table = table;
		this.orderBys = null;
		this.comparator = comparator;
	}

	public void sort() {
		int numRows = table.getNumRows();
		IList<Record> recs = new GapList<>(numRows);
		for (int r = 0; r < numRows; r++) {
			recs.add(table.getRow(r));
		}
		if (comparator != null) {
			recs.sort(comparator);
		} else {
			sortByOrderBys(recs);
		}
		for (int r = 0; r < numRows; r++) {
			table.rows.set(r, recs.get(r).values);
		}
	}

	void sortByOrderBys(IList<Record> recs) {
		// The sort keys are evaluated once per row and kept in a record of their own
		int numRows = recs.size();
		IList<Object[]> keys = new GapList<>(numRows);
		for (int r = 0; r < numRows; r++) {
			Object[] key = new Object[orderBys.length + 1];
			for (int i = 0; i < orderBys.length; i++) {
				key[i] = TableQueries.getExprValue(orderBys[i].getExpression(), table, r);
			}
			key[orderBys.length] = recs.get(r);
			keys.add(key);
		}
		keys.sort((k1, k2) -> {
			for (int i = 0; i < orderBys.length; i++) {
				int cmp = compareValues(k1[i], k2[i]);
				if (cmp != 0) {
					return orderBys[i].isDesc() ? -cmp : cmp;
				}
			}
			return 0;
		});
		for (int r = 0; r < numRows; r++) {
			recs.set(r, (Record) keys.get(r)[orderBys.length]);
		}
	}

	/**
	 * Compares two values: null comes first, numbers are compared by value,
	 * other comparable values of the same class naturally, all others by their string form.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compareValues(Object v1, Object v2) {
		if (v1 == v2) {
			return 0;
		} else if (v1 == null) {
			return -1;
		} else if (v2 == null) {
			return 1;
		} else if (v1.getClass() == v2.getClass() && v1 instanceof Comparable) {
			return ((Comparable) v1).compareTo(v2);
		} else if (v1 instanceof Number && v2 instanceof Number) {
			return new BigDecimal(v1.toString()).compareTo(new BigDecimal(v2.toString()));
		} else {
			return v1.toString().compareTo(v2.toString());
		}
	}
}
