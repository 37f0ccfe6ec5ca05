package org.zalsario.brownies.core.conditional;

import java.util.function.Predicate;

/**
 * Predicate made of clauses (predicate and boolean result), checked in the order added: the
 * result of the first clause whose predicate accepts the value is returned, false if there is
 * none (so an empty ConditionalPredicate accepts nothing).
 */
public class ConditionalPredicate<T> extends ConditionalFunction<T, Boolean> implements Predicate<T> {

	@Override
	public boolean test(T value) {
		return Boolean.TRUE.equals(apply(value));
	}
}
