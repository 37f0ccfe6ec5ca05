/*
 * Formats only null, as NullParser's null string, so NullParser can read it back; any other value
 * throws IllegalArgumentException.
 */
package org.zalsario.brownies.core.validator;

import org.zalsario.brownies.core.function.IFormatter;

public class NullFormatter implements IFormatter {
	
	public static NullFormatter instance = new NullFormatter();
	
	@Override
	public String format(Object obj) {
		if (obj == null) {
			return(NullParser.NULL_STRING);
		}
		throw new IllegalArgumentException("Invalid value for null type: " + obj);
	}
}
