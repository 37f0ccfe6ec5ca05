package org.zalsario.brownies.core.function;

import java.util.function.Predicate;

import org.zalsario.brownies.core.ObjectTools;

/**
 * Factory for predicates and predicates combining others.
 */
public class Predicates {

	/**
	 * Predicate negating another one.
	 */
	public static class NotPredicate<T> implements Predicate<T> {
		Predicate<T> predicate;

		public NotPredicate(Predicate<T> predicate) {
			this.predicate = predicate;
		}

		@Override
		public boolean test(T t) {
			return !predicate.test(t);
		}
	}

	/**
	 * Predicate which is true if all predicates are true. The predicates are tested in order until
	 * one is false.
	 */
	public static class AndPredicate<T> implements Predicate<T> {
		Predicate<T>[] predicates;

		@SafeVarargs
		public AndPredicate(Predicate<T>... predicates) {
			this.predicates = predicates.clone();
		}

		@Override
		public boolean test(T t) {
			for (Predicate<T> predicate : predicates) {
				if (!predicate.test(t)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Predicate which is true if one of the predicates is true. The predicates are tested in order
	 * until one is true.
	 */
	public static class OrPredicate<T> implements Predicate<T> {
		Predicate<T>[] predicates;

		@SafeVarargs
		public OrPredicate(Predicate<T>... predicates) {
			this.predicates = predicates.clone();
		}

		@Override
		public boolean test(T t) {
			for (Predicate<T> predicate : predicates) {
				if (predicate.test(t)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Returns a predicate which is always true.
	 */
	public static <T> Predicate<T> allow() {
		return t -> true;
	}

	/**
	 * Returns a predicate for values of the class which is always true.
	 */
	public static <T> Predicate<T> allow(Class<T> clazz) {
		return allow();
	}

	/**
	 * Returns a predicate which is always false.
	 */
	public static <T> Predicate<T> deny() {
		return t -> false;
	}

	/**
	 * Returns a predicate which is true for values equal to one of the values.
	 */
	@SafeVarargs
	public static <T> Predicate<T> isOneOf(T... values) {
		T[] vals = values.clone();
		return t -> ObjectTools.isOneOf(t, vals);
	}

}
