/*
 * Steps a boolean: a positive delta turns false into true, and a negative delta turns true into
 * false; in every other case the value stays.
 */
package org.zalsario.brownies.core.validator;

public class BooleanDefaultSpinner implements ISpinner {
	public static BooleanDefaultSpinner instance = new BooleanDefaultSpinner();
	
	@Override
	public Object spin(Object value, int delta) {
		boolean val = (boolean)value;
		if (!val) {
			// false
			if (delta > 0) {
				return(true);
			}
		} else {
			// true
			if (delta < 0) {
				return(false);
			}
		}
		return(val);
	}
}
