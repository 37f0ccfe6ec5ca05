package org.zalsario.brownies.core.values;

import java.util.List;

import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.types.Type;

/**
 * Read access to a table: rows of records sharing one record type.
 */
public interface ITableModel {

	IRecordType getRecordType();

	int getNumRows();

	int getNumCols();

	String getColName(int col);

	Type<?> getColType(int col);

	/**
	 * @return new list with the names of all columns
	 */
	IList<String> getColNames();

	/**
	 * @return index of the column, -1 if there is none
	 */
	int indexOfCol(String name);

	/**
	 * @return index of the column, an error is raised if there is none
	 */
	int getColIndex(String name);

	Object getElem(int row, int col);

	/**
	 * @return new list with the values of a column
	 */
	List<Object> getCol(int col);

	/**
	 * @return new record with the values of a row
	 */
	Record getRow(int row);
}
