package org.zalsario.brownies.core.values.coldefs;

import java.io.Serializable;

/**
 * Reference to a table column, either by index or by name.
 */
@SuppressWarnings("serial")
public class ColRef implements Serializable {

	final int colIndex;
	final String colName;

	public ColRef(int colIndex) {
		this.colIndex = colIndex;
		this.colName = null;
	}

	public ColRef(String colName) {
		this.colIndex = -1;
		this.colName = colName;
	}

	/**
	 * @return column index, -1 if the column is referred to by name
	 */
	public int getColIndex() {
		return colIndex;
	}

	/**
	 * @return column name, null if the column is referred to by index
	 */
	public String getColName() {
		return colName;
	}

	@Override
	public String toString() {
		return (colIndex != -1) ? "#" + colIndex : colName;
	}
}
