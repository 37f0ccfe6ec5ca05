package org.zalsario.brownies.core.validator;

/**
 * This interface is used as marker interface for enumerations <i>vs.&nbsp;</i> other properties
 * (integer, string, money, points).
 * 
 * @param <T>	enum type
 */
public interface IEnum<T> {
	/**
	 * Return text of enum constants.
	 * @return String array
	 */
	String[] getEnumTexts();
}
