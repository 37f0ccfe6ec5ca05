package org.zalsario.brownies.core.conditional;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Operator made of clauses (predicate and operator), checked in the order added. Normally the
 * first clause whose predicate accepts the value is applied. In pipe mode all clauses are applied
 * one after the other, each checking and changing the result of the previous one. A value no
 * clause accepts is returned unchanged.
 */
public class ConditionalOperator<T> implements UnaryOperator<T> {

	final List<Predicate<? super T>> predicates = new ArrayList<>();
	final List<UnaryOperator<T>> operators = new ArrayList<>();
	boolean pipeMode;

	public ConditionalOperator<T> setPipeMode(boolean pipeMode) {
		this.pipeMode = pipeMode;
		return this;
	}

	/**
	 * Adds a clause which applies to every value.
	 */
	public ConditionalOperator<T> add(UnaryOperator<T> operator) {
		return add(v -> true, operator);
	}

	/**
	 * Adds a clause which applies to values accepted by the predicate.
	 */
	public ConditionalOperator<T> add(Predicate<? super T> predicate, UnaryOperator<T> operator) {
		predicates.add(predicate);
		operators.add(operator);
		return this;
	}

	@Override
	public T apply(T value) {
		for (int i = 0; i < predicates.size(); i++) {
			if (predicates.get(i).test(value)) {
				value = operators.get(i).apply(value);
				if (!pipeMode) {
					break;
				}
			}
		}
		return value;
	}
}
