package org.zalsario.brownies.core.conditional;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Conditional consumers: a clause consumes data if its predicate accepts the condition value.
 */
public class ConditionalConsumer {

	/**
	 * Clause made of a predicate on the condition value (C) and a consumer of the data (D).
	 */
	public static class ConditionalConsumerClause<C, D> {
		final Predicate<C> predicate;
		final Consumer<D> consumer;

		public ConditionalConsumerClause(Predicate<C> predicate, Consumer<D> consumer) {
			this.predicate = predicate;
			this.consumer = consumer;
		}

		public boolean canApply(C cond) {
			return predicate.test(cond);
		}

		public void doApply(C cond, D data) {
			consumer.accept(data);
		}
	}
}
