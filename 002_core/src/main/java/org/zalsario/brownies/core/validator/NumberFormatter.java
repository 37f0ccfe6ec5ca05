/*
 * Formats any Number with a fixed count of digits after the decimal point by passing its double
 * value to TypeTools.format. Two formatters are equal when their scales match, and the hash
 * depends only on scale, which keeps it consistent with equals.
 */
package org.zalsario.brownies.core.validator;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.TypeTools;
import org.zalsario.brownies.core.function.IFormatter;

/**
 * Formatter for numbers with given scale.
 *
 */
public class NumberFormatter<T extends Number> implements IFormatter<T> {

	int scale;

	/**
	 * Constructor.
	 *
	 * @param scale	     number of digits after decimal point
	 */
	public NumberFormatter(int scale) {
		// A negative scale is refused here with the check's failure.
		CheckTools.check(scale >= 0, "scale must be >= 0");
		this.scale = scale;
	}

	/**
	 * Return scale.
	 *
	 * @return	scale
	 */
	public int getScale() {
		return(scale);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof NumberFormatter) {
			NumberFormatter<?> that = (NumberFormatter<?>)obj;
			// Because of instanceof, a subclass instance with the same scale also compares equal.
			return(ObjectTools.equalsObjects(this, that, this.scale, that.scale));
		}
		return false;
	}

	@Override
	public int hashCode() {
		return(ObjectTools.hashCode(scale));
	}

	@Override
	public String toString() {
		return("NumberFormatter(" + scale + ")");
	}

	@Override
	public String format(Number obj) {
		double val = obj.doubleValue();
		return TypeTools.format(val, scale, false);
	}
}
