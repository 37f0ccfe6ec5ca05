package org.zalsario.brownies.core.validator;

/**
 * Compare two strings and return their order.
 */
public interface IStringComparator {

	/**
	 * Compare two strings.
	 * 
	 * @param str1		first string
	 * @param str2		second string
	 * 
	 * @return	negative integer if str1 is before str2, integer 0 if str1 and str2 are equal,
	 * 			positive integer if str1 is after str2
	 */
	public int compare(String str1, String str2);
}
