package org.zalsario.brownies.core.conditional;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Function made of clauses (predicate and result), checked in the order added: the result of the
 * first clause whose predicate accepts the value is returned, null if there is none.
 */
public class ConditionalFunction<T, R> implements Function<T, R> {

	final List<Predicate<? super T>> predicates = new ArrayList<>();
	final List<R> results = new ArrayList<>();

	/**
	 * Adds a clause which gives result for values accepted by the predicate.
	 */
	public ConditionalFunction<T, R> add(Predicate<? super T> predicate, R result) {
		predicates.add(predicate);
		results.add(result);
		return this;
	}

	@Override
	public R apply(T value) {
		for (int i = 0; i < predicates.size(); i++) {
			if (predicates.get(i).test(value)) {
				return results.get(i);
			}
		}
		return null;
	}
}
