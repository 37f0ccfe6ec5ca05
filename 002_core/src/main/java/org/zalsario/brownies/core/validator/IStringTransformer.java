/*
 * A string-to-string UnaryOperator whose apply is narrowed to take and return String.
 */
package org.zalsario.brownies.core.validator;

import java.util.function.UnaryOperator;

public interface IStringTransformer extends UnaryOperator<String> {
	@Override
	public String apply(String str);
}
