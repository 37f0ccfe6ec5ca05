package org.zalsario.brownies.core.collections;

import java.util.Objects;

/**
 * Static tools for grids.
 */
public class GridTools {

	/**
	 * Merge equal neighbouring header cells: in the header rows, a cell equal to its left neighbour whose upper cells
	 * are also merged with their left neighbours becomes part of that span; in the header columns, the same holds
	 * for a cell equal to the cell above. A cell which is part of a span is null in the result, so only the first
	 * cell of a span holds the value.
	 *
	 * @param <T>			element type
	 * @param grid			grid (not changed)
	 * @param headerRows	number of header rows
	 * @param headerCols	number of header columns
	 * @return				grid with spans
	 */
	public static <T> IGrid<T> applySpanForHeaders(IGrid<T> grid, int headerRows, int headerCols) {
		int numRows = grid.getNumRows();
		int numCols = grid.getNumCols();
		Grid<T> span = new Grid<>();
		if (numRows > 0 && numCols > 0) {
			span.put(numRows - 1, numCols - 1, null);
		}
		for (int r = 0; r < numRows; r++) {
			for (int c = 0; c < numCols; c++) {
				span.set(r, c, grid.getElem(r, c));
			}
		}
		boolean[][] merged = new boolean[numRows][numCols];
		for (int r = 0; r < Math.min(headerRows, numRows); r++) {
			for (int c = headerCols + 1; c < numCols; c++) {
				merged[r][c] = Objects.equals(grid.getElem(r, c), grid.getElem(r, c - 1)) && (r == 0 || merged[r - 1][c]);
			}
		}
		for (int c = 0; c < Math.min(headerCols, numCols); c++) {
			for (int r = headerRows + 1; r < numRows; r++) {
				merged[r][c] = Objects.equals(grid.getElem(r, c), grid.getElem(r - 1, c)) && (c == 0 || merged[r][c - 1]);
			}
		}
		for (int r = 0; r < numRows; r++) {
			for (int c = 0; c < numCols; c++) {
				if (merged[r][c]) {
					span.set(r, c, null);
				}
			}
		}
		return span;
	}
}
