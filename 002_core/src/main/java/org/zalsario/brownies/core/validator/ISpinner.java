package org.zalsario.brownies.core.validator;

import java.io.Serializable;

/**
 * Spinners are used to increment/decrement <b>values</b> (enums, int, bool).
 */
public interface ISpinner extends Serializable {
	
	/**
	 * Spin a value. Given value is spun according to the delta parameter.
	 * 
	 * @param value		current value
	 * @param delta		incremental value
	 * @return	computed new value
	 */
	Object spin(Object value, int delta);
}
