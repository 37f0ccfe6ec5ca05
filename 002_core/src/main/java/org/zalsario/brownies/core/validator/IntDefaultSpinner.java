/*
 * Adds delta to an Integer value and returns the boxed sum; int overflow wraps around.
 */
package org.zalsario.brownies.core.validator;

public class IntDefaultSpinner implements ISpinner {
	public static IntDefaultSpinner instance = new IntDefaultSpinner();
	
	@Override
	public Object spin(Object value, int delta) {
		int val = (int)value;
		val += delta;
		return(val);
	}
}
