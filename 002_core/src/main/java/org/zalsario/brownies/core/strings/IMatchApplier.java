/*
 * Function type that turns one match into its replacement text.
 */
package org.zalsario.brownies.core.strings;

import java.util.function.Function;

public interface IMatchApplier extends Function<IMatch, String> {

	@Override
	String apply(IMatch match);

}
