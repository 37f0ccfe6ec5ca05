package org.zalsario.brownies.core.values;

import java.util.Arrays;
import java.util.function.Predicate;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.types.Type;

/**
 * Static methods on {@link Table} and {@link ITableModel} instances.
 *
 * @see TableQueries
 */
public class TableTools {

	/**
	 * View of one row of a table as record. The row can be changed.
	 */
	public static class TableRecord implements IRecordModel {

		final ITableModel table;
		int row;

		public TableRecord(ITableModel table) {
			this(table, 0);
		}

		public TableRecord(ITableModel table, int row) {
			this.table = table;
			this.row = row;
		}

		public void setRow(int row) {
			this.row = row;
		}

		@Override
		public IRecordType getRecordType() {
			return table.getRecordType();
		}

		@Override
		public int getNumElems() {
			return table.getNumCols();
		}

		@Override
		public String getName(int index) {
			return table.getColName(index);
		}

		@Override
		public Type<?> getType(int index) {
			return table.getColType(index);
		}

		@Override
		public Object getObject(int index) {
			return table.getElem(row, index);
		}

		@Override
		public int indexOfName(String name) {
			return table.indexOfCol(name);
		}

		@Override
		public String toString() {
			return Arrays.toString(getObjects(table, row));
		}
	}

	/**
	 * @return new table with the rows matching the predicate, all rows if it is null
	 */
	public static Table select(Table table, Predicate<IRecordModel> where) {
		Table result = new Table(table.getRecordType());
		TableRecord rec = new TableRecord(table);
		for (int r = 0; r < table.getNumRows(); r++) {
			rec.setRow(r);
			if (where == null || where.test(rec)) {
				result.rows.add(table.rows.get(r).clone());
			}
		}
		return result;
	}

	/** Sorts the rows by all columns, from first to last. */
	public static void sort(Table table) {
		table.rows.sort(TableTools::compareRows);
	}

	static int compareRows(Object[] row1, Object[] row2) {
		for (int c = 0; c < row1.length; c++) {
			int cmp = TableSort.compareValues(row1[c], row2[c]);
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	/** Removes rows equal to the row before, so a sorted table has no duplicates afterwards. */
	public static void distinct(Table table) {
		for (int r = table.getNumRows() - 1; r > 0; r--) {
			if (Arrays.equals(table.rows.get(r), table.rows.get(r - 1))) {
				table.rows.remove(r);
			}
		}
	}

	/** Reverses the order of the rows. */
	public static void reverse(Table table) {
		table.rows.reverse();
	}

	/** Appends the rows of src to dst, the columns are taken by position. */
	public static void addTable(Table dst, Table src) {
		addTable(dst, src, false);
	}

	/**
	 * Appends the rows of src to dst, the columns are taken by position.
	 *
	 * @param unique	if true, only rows not yet contained in dst are added
	 */
	public static void addTable(Table dst, Table src, boolean unique) {
		CheckTools.check(dst.getNumCols() == src.getNumCols(), "Tables have different number of columns: {}, {}", dst.getNumCols(), src.getNumCols());
		for (int r = 0; r < src.getNumRows(); r++) {
			Object[] row = src.rows.get(r);
			if (!unique || indexOfRow(dst, row) == -1) {
				dst.rows.add(row.clone());
			}
		}
	}

	/**
	 * @return new table with the rows of t1 and the rows of t2 not contained in t1
	 */
	public static Table union(Table t1, Table t2) {
		Table result = new Table(t1);
		addTable(result, t2, true);
		return result;
	}

	/**
	 * @return new table with the rows of t1 not contained in t2
	 */
	public static Table minus(Table t1, Table t2) {
		Table result = new Table(t1.getRecordType());
		for (int r = 0; r < t1.getNumRows(); r++) {
			Object[] row = t1.rows.get(r);
			if (indexOfRow(t2, row) == -1) {
				result.rows.add(row.clone());
			}
		}
		return result;
	}

	static int indexOfRow(Table table, Object[] row) {
		for (int r = 0; r < table.getNumRows(); r++) {
			if (Arrays.equals(table.rows.get(r), row)) {
				return r;
			}
		}
		return -1;
	}

	/**
	 * @return index of the first row whose values equal the values of the record, matched by name;
	 * 			-1 if there is none
	 */
	public static int indexOfRecord(ITableModel table, IRecordModel rec) {
		int[] cols = getCols(table, rec);
		for (int r = 0; r < table.getNumRows(); r++) {
			boolean equal = true;
			for (int i = 0; i < cols.length && equal; i++) {
				equal = ObjectTools.equals(table.getElem(r, cols[i]), rec.getObject(i));
			}
			if (equal) {
				return r;
			}
		}
		return -1;
	}

	/**
	 * Copies the values of a row into the record, the fields are matched by name.
	 */
	public static Record getRecord(ITableModel table, int row, Record into) {
		int[] cols = getCols(table, into);
		for (int i = 0; i < cols.length; i++) {
			into.setObject(i, table.getElem(row, cols[i]));
		}
		return into;
	}

	static int[] getCols(ITableModel table, IRecordModel rec) {
		int[] cols = new int[rec.getNumElems()];
		for (int i = 0; i < cols.length; i++) {
			cols[i] = table.getColIndex(rec.getName(i));
		}
		return cols;
	}

	public static Record getRow(ITableModel table, int row) {
		return table.getRow(row);
	}

	public static Object[] getObjects(ITableModel table, int row) {
		Object[] objs = new Object[table.getNumCols()];
		for (int c = 0; c < objs.length; c++) {
			objs[c] = table.getElem(row, c);
		}
		return objs;
	}

	public static IRecordType getRecordType(ITableModel table) {
		return table.getRecordType();
	}
}
