/*
 * Describes a line of text as a character sequence carrying a row number and a source object;
 * print() prefixes the source and "#row: ", and skips the row when it is -1.
 */
package org.zalsario.brownies.core.strings;

public interface ILine extends CharSequence {
	
	String getText();
	
	void setText(String text);
	
	int getRow();
	
	void setRow(int row);
	
	Object getSource();
	
	void setSource(Object source);
	
	default String print() {
		String str = "";
		if (getSource() != null) {
			str += getSource();
		}
		if (getRow() != -1) {
			str += "#" + getRow() + ": ";
		}
		str += getText();
		return str;
	}
}
