package org.zalsario.brownies.core.collections;

/**
 * Two-dimensional grid of elements.
 *
 * @param <T> element type
 */
public interface IGrid<T> {

	int getNumRows();

	int getNumCols();

	/**
	 * Return element.
	 *
	 * @param row	row index
	 * @param col	column index
	 * @return		element
	 */
	T getElem(int row, int col);
}
