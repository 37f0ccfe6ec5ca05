/*
 * Evaluates a fixed list of boolean values with a logical operator, using the shared doTest loop
 * in the base class, which reads each value through get.
 */
package org.zalsario.brownies.core.function;

import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;

/**
 * This class evaluates a collection of boolean values according to a logical operator.
 *
 */
public class LogicalBooleanEvaluator extends LogicalEvaluator<LogicalBooleanEvaluator> {
    IList<Boolean> values;

    public LogicalBooleanEvaluator(IList<Boolean> values, ILogicalOperator operator) {
        CheckTools.check(values != null && !values.isEmpty(), "values must not be empty or null");
        this.values = values;
        init(operator, values.size());
    }

    @Override
    boolean get(int index) {
        // Unboxes the stored Boolean, so a null element throws NullPointerException here.
        return values.get(index);
    }

    public boolean test() {
        return doTest();
    }
}
