/*
 * Tests a logical evaluator that folds a list of inputs with a unary or binary operator. Plain
 * booleans go through LogicalBooleanEvaluator, predicates through LogicalPredicateEvaluator and
 * suppliers through LogicalSupplierEvaluator. The shortCircuit test records which inputs are
 * consulted, to show that AND and OR stop early while XOR reads every input. It also checks that
 * each predicate's result is kept after a test. A wrong operand count, a null operator, an empty
 * list or a null list must raise IllegalArgumentException.
 */
package org.zalsario.brownies.core.function;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.function.LogicalEvaluator.LogicalBinaryOperator;
import org.zalsario.brownies.core.function.LogicalEvaluator.LogicalUnaryOperator;

public class LogicalEvaluatorTest {

	/**
	 * Wraps the varargs in a GapList and evaluates with no argument, so calling it with no values
	 * hands the evaluator an empty list.
	 */
	static boolean test(LogicalEvaluator.ILogicalOperator op, Boolean... values) {
		return new LogicalBooleanEvaluator(GapList.create(values), op).test();
	}

	@Test
	public void operators() {
		assertTrue(test(LogicalBinaryOperator.AND, true, true, true));
		assertFalse(test(LogicalBinaryOperator.AND, true, false, true));
		assertTrue(test(LogicalBinaryOperator.OR, false, false, true));
		assertFalse(test(LogicalBinaryOperator.OR, false, false));
		// Chained XOR: true^true gives false, then false^true gives true, so the result is true
		// when an odd number of inputs are true.
		assertTrue(test(LogicalBinaryOperator.XOR, true, true, true));
		// true^false gives true, then true^true gives false.
		assertFalse(test(LogicalBinaryOperator.XOR, true, false, true));
		assertFalse(test(LogicalUnaryOperator.NOT, true));
		assertTrue(test(LogicalUnaryOperator.NOT, false));
		// A binary operator over a single value returns that value unchanged, without needing a
		// second operand.
		assertTrue(test(LogicalBinaryOperator.AND, true));
		// An operator of the caller's own
		assertTrue(test((LogicalEvaluator.ILogicalBinaryOperator) (a, b) -> a != b, true, false));
	}

	@Test
	public void shortCircuit() {
		List<Integer> called = new ArrayList<>();
		IList<Predicate<Integer>> preds = GapList.create();
		for (int i = 0; i < 4; i++) {
			// The loop variable is copied because the lambda may only capture an effectively final
			// local.
			int n = i;
			preds.add(arg -> {
				called.add(n);
				// Predicate n is true when arg > n, so with arg 2 predicates 0 and 1 are true,
				// predicate 2 is false and predicate 3 is never asked under AND.
				return arg > n;
			});
		}
		// AND stops at the first false
		LogicalPredicateEvaluator<Integer> and = new LogicalPredicateEvaluator<>(preds, LogicalBinaryOperator.AND);
		// Before the first test there are no results, so the getter returns null rather than an
		// empty list.
		assertNull(and.getPredicateResults());
		assertFalse(and.test(2));
		assertEquals(called, List.of(0, 1, 2));
		// The predicate skipped by the short circuit shows as null in the results, so the list
		// keeps one slot per predicate.
		assertEquals(and.getPredicateResults(), Arrays.asList(true, true, false, null));

		// OR stops at the first true
		called.clear();
		IList<Supplier<Boolean>> sups = GapList.create();
		// List.add returns true, so "&& false" makes the first supplier false while still
		// recording 10.
		sups.add(() -> called.add(10) && false);
		sups.add(() -> called.add(11));
		sups.add(() -> called.add(12));
		assertTrue(new LogicalSupplierEvaluator<Boolean>(sups, LogicalBinaryOperator.OR).test());
		assertEquals(called, List.of(10, 11));

		// XOR evaluates all
		called.clear();
		// XOR over true, true, false, false gives false, and all four predicates run.
		assertFalse(new LogicalPredicateEvaluator<>(preds, LogicalBinaryOperator.XOR).test(2));
		assertEquals(called, List.of(0, 1, 2, 3));
	}

	@Test
	public void invalidArguments() {
		// NOT takes exactly one value, so two values are rejected.
		expectThrows(IllegalArgumentException.class, () -> test(LogicalUnaryOperator.NOT, true, false));
		expectThrows(IllegalArgumentException.class, () -> test(null, true));
		// No values at all are rejected, even for a binary operator.
		expectThrows(IllegalArgumentException.class, () -> test(LogicalBinaryOperator.AND));
		expectThrows(IllegalArgumentException.class, () -> new LogicalSupplierEvaluator<Boolean>(null, LogicalBinaryOperator.OR));
	}

}
