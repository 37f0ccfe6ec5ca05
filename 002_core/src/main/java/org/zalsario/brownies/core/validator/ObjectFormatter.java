package org.zalsario.brownies.core.validator;

import org.zalsario.brownies.core.function.IFormatter;

/**
 * Formatter which uses the object's toString method (null stays null).
 */
@SuppressWarnings("rawtypes")
public class ObjectFormatter implements IFormatter<Object> {

	/** Instance (raw, so it can serve as formatter of any type) */
	public static final IFormatter INSTANCE = new ObjectFormatter();

	@Override
	public String format(Object obj) {
		return (obj != null) ? obj.toString() : null;
	}
}
