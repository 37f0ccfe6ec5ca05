package org.zalsario.brownies.core.collections;

import java.util.List;

/**
 * Result of a {@link PivotTableCreator}: the grid with headers and cells, and the keys used for rows and columns.
 *
 * @param <T> element type
 */
public class PivotTable<T> {

	IGrid<T> grid;
	List<String> rowKeys;
	List<String> colKeys;

	public IGrid<T> getGrid() {
		return grid;
	}

	public List<String> getRowKeys() {
		return rowKeys;
	}

	public List<String> getColKeys() {
		return colKeys;
	}

	@Override
	public String toString() {
		return grid.toString();
	}
}
