package org.zalsario.brownies.core.values;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.types.Type;

/**
 * A table: rows of values, the columns are described by a {@link RecordType}.
 */
@SuppressWarnings("serial")
public class Table implements ITableModel, Serializable {

	RecordType recordType;
	/** Each row holds one value per column. */
	IList<Object[]> rows = GapList.create();

	/** Creates a table without columns and rows. */
	public Table() {
		this(new RecordType(new RecordTypeBuilder()));
	}

	/** Creates a table with the given columns and no rows. */
	public Table(IRecordType recordType) {
		this.recordType = RecordType.of(recordType);
	}

	/** Creates a copy of the given table. */
	public Table(ITableModel table) {
		this(table.getRecordType());
		int numRows = table.getNumRows();
		int numCols = table.getNumCols();
		for (int r = 0; r < numRows; r++) {
			Object[] row = new Object[numCols];
			for (int c = 0; c < numCols; c++) {
				row[c] = table.getElem(r, c);
			}
			rows.add(row);
		}
	}

	//-- Columns

	@Override
	public RecordType getRecordType() {
		return recordType;
	}

	@Override
	public int getNumCols() {
		return recordType.getNumElems();
	}

	@Override
	public String getColName(int col) {
		return recordType.getName(col);
	}

	public void setColName(int col, String name) {
		recordType = recordType.rename(col, name);
	}

	@Override
	public Type<?> getColType(int col) {
		return recordType.getType(col);
	}

	@Override
	public IList<String> getColNames() {
		return recordType.getNames();
	}

	@Override
	public int indexOfCol(String name) {
		return recordType.indexOfName(name);
	}

	@Override
	public int getColIndex(String name) {
		int col = recordType.indexOfName(name);
		CheckTools.check(col != -1, "Column not found: {}", name);
		return col;
	}

	/** Adds a column at the end, its values are null. */
	public void addCol(String name, Type<?> type) {
		int col = getNumCols();
		recordType = recordType.add(col, name, type);
		for (int r = 0; r < rows.size(); r++) {
			Object[] row = rows.get(r);
			Object[] row2 = new Object[col + 1];
			System.arraycopy(row, 0, row2, 0, col);
			rows.set(r, row2);
		}
	}

	/**
	 * Adds a column at the end with the given values. If the table has no columns yet,
	 * one row is created for each value, otherwise there must be one value for each row.
	 */
	public void addCol(String name, Type<?> type, List<?> values) {
		if (getNumCols() == 0) {
			for (int r = 0; r < values.size(); r++) {
				rows.add(new Object[0]);
			}
		}
		CheckTools.check(values.size() == rows.size(), "Number of values ({}) differs from number of rows ({})", values.size(), rows.size());
		addCol(name, type);
		int col = getNumCols() - 1;
		for (int r = 0; r < rows.size(); r++) {
			rows.get(r)[col] = values.get(r);
		}
	}

	@Override
	public IList<Object> getCol(int col) {
		IList<Object> vals = new GapList<>(rows.size());
		for (Object[] row : rows) {
			vals.add(row[col]);
		}
		return vals;
	}

	/** Returns the values of a column, each value must be an instance of the given class. */
	public <T> IList<T> getCol(int col, Class<T> clazz) {
		IList<T> vals = new GapList<>(rows.size());
		for (Object[] row : rows) {
			vals.add(Record.cast(row[col], clazz));
		}
		return vals;
	}

	/** Returns the values of a column without checking their class. */
	@SuppressWarnings("unchecked")
	public <T> IList<T> getColUnsafe(int col) {
		return (IList<T>) getCol(col);
	}

	//-- Rows

	@Override
	public int getNumRows() {
		return rows.size();
	}

	/** Adds a row at the end, its values are null. */
	public void addRow() {
		rows.add(new Object[getNumCols()]);
	}

	/** Adds a row at the end with the values of the record, taken by position. */
	public void addRow(IRecordModel record) {
		int numCols = getNumCols();
		CheckTools.check(record.getNumElems() == numCols, "Record has {} elements, table {} columns", record.getNumElems(), numCols);
		Object[] row = new Object[numCols];
		for (int c = 0; c < numCols; c++) {
			row[c] = record.getObject(c);
		}
		rows.add(row);
	}

	public void removeRow(int row) {
		rows.remove(row);
	}

	/** Removes all rows, the columns stay. */
	public void clear() {
		rows.clear();
	}

	@Override
	public Record getRow(int row) {
		Record rec = new Record(recordType);
		rec.values = rows.get(row).clone();
		return rec;
	}

	//-- Elements

	@Override
	public Object getElem(int row, int col) {
		return rows.get(row)[col];
	}

	public <T> T getElem(int row, int col, Class<T> clazz) {
		return Record.cast(rows.get(row)[col], clazz);
	}

	public <T> T getElem(int row, String col, Class<T> clazz) {
		return getElem(row, getColIndex(col), clazz);
	}

	public void setElem(int row, int col, Object value) {
		rows.get(row)[col] = value;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(getColNames());
		for (int r = 0; r < rows.size(); r++) {
			buf.append("\n").append(Arrays.toString(rows.get(r)));
		}
		return buf.toString();
	}
}
