package org.zalsario.brownies.core.collections;

import java.util.List;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;

/**
 * Grid of elements stored row by row. All rows have the same number of columns, empty cells hold null.
 *
 * @param <T> element type
 */
public class Grid<T> implements IGrid<T> {

	IList<IList<T>> rows = GapList.create();
	int numCols;

	@Override
	public int getNumRows() {
		return rows.size();
	}

	@Override
	public int getNumCols() {
		return numCols;
	}

	@Override
	public T getElem(int row, int col) {
		checkCol(col);
		return rows.get(row).get(col);
	}

	/**
	 * Set element; the grid grows if the cell is outside.
	 *
	 * @param row	row index
	 * @param col	column index
	 * @param elem	element
	 */
	public void put(int row, int col, T elem) {
		while (numCols <= col) {
			addCol(numCols);
		}
		while (rows.size() <= row) {
			addRow(rows.size());
		}
		set(row, col, elem);
	}

	/**
	 * Set element of an existing cell.
	 *
	 * @param row	row index
	 * @param col	column index
	 * @param elem	element
	 */
	public void set(int row, int col, T elem) {
		checkCol(col);
		rows.get(row).set(col, elem);
	}

	void checkCol(int col) {
		if (col < 0 || col >= numCols) {
			throw new IndexOutOfBoundsException("Column " + col + " outside of grid with " + numCols + " columns");
		}
	}

	/**
	 * @param row	row index
	 * @return		elements of row (a copy)
	 */
	public IList<T> getRow(int row) {
		return rows.get(row).copy();
	}

	/**
	 * @param col	column index
	 * @return		elements of column (a copy)
	 */
	public IList<T> getCol(int col) {
		checkCol(col);
		return rows.map(r -> r.get(col));
	}

	/**
	 * Insert empty row.
	 *
	 * @param row	index of new row
	 */
	public void addRow(int row) {
		addRow(row, null);
	}

	/**
	 * Insert row with elements.
	 *
	 * @param row	index of new row
	 * @param elems	elements (missing ones are null)
	 */
	public void addRow(int row, List<T> elems) {
		IList<T> r = GapList.create();
		for (int c = 0; c < numCols; c++) {
			r.add((elems != null && c < elems.size()) ? elems.get(c) : null);
		}
		rows.add(row, r);
	}

	/**
	 * Insert empty rows.
	 *
	 * @param row	index of first new row
	 * @param num	number of rows to insert
	 */
	public void addRows(int row, int num) {
		for (int i = 0; i < num; i++) {
			addRow(row);
		}
	}

	/**
	 * Insert empty column.
	 *
	 * @param col	index of new column
	 */
	public void addCol(int col) {
		addCol(col, null);
	}

	/**
	 * Insert column with elements.
	 *
	 * @param col	index of new column
	 * @param elems	elements (missing ones are null)
	 */
	public void addCol(int col, List<T> elems) {
		if (col < 0 || col > numCols) {
			throw new IndexOutOfBoundsException("Column " + col + " outside of grid with " + numCols + " columns");
		}
		for (int r = 0; r < rows.size(); r++) {
			rows.get(r).add(col, (elems != null && r < elems.size()) ? elems.get(r) : null);
		}
		numCols++;
	}

	/**
	 * Return grid as string: one line for each row, cells separated by tabs.
	 *
	 * @return grid as string
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		for (IList<T> r : rows) {
			buf.append(String.join("\t", r.map(String::valueOf))).append('\n');
		}
		return buf.toString();
	}
}
