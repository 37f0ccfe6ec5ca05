package org.zalsario.brownies.core.validator;

import org.zalsario.brownies.core.function.IParser;

/**
 * Parser which only accepts the null string and returns null for it.
 */
public class NullParser implements IParser {
	
	public static NullParser instance = new NullParser();
	public static String NULL_STRING = "null";
	
	@Override
	public Object parse(String str) {
		// The comparison is case-sensitive. A null argument also fails, because equals on null
		// returns false.
		if (NULL_STRING.equals(str)) {
			return(null);
		}
		throw new ParseException("Invalid string for null: " + str);
	}
}
