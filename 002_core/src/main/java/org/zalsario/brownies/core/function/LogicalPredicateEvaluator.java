/*
 * Applies a list of predicates to one argument and combines their results with a logical operator.
 * test stores the argument in a field so that get, called from the shared doTest loop, can pass it
 * to each predicate in turn.
 */
package org.zalsario.brownies.core.function;

import java.util.function.Predicate;

import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;

/**
 * This class evaluates a collection of predicates for a given argument according to a logical operator.
 *
 */
public class LogicalPredicateEvaluator<T> extends LogicalEvaluator<LogicalPredicateEvaluator<T>> {
    IList<Predicate<T>> predicates;
    T arg;

    public LogicalPredicateEvaluator(IList<Predicate<T>> predicates, ILogicalOperator operator) {
        CheckTools.check(predicates != null && !predicates.isEmpty(), "predicates must not be empty or null");
        this.predicates = predicates;
        init(operator, predicates.size());
    }

    @Override
    boolean get(int index) {
        return predicates.get(index).test(this.arg);
    }

    public boolean test(T arg) {
        try {
            this.arg = arg;
            return doTest();
        } finally {
            // Clearing in finally drops the reference to the argument after every test, even when
            // a predicate throws.
            this.arg = null;
        }
    }
}
