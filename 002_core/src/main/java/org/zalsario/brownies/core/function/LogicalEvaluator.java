package org.zalsario.brownies.core.function;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;

/**
 * This is an abstract base class to evaluate a collection of boolean values according to a logical operator.
 * The operator must be a logical operator, i.e. one of NOT, AND, OR and XOR.
 *
 * @param <T>   the concrete evaluator type
 */
public abstract class LogicalEvaluator<T extends LogicalEvaluator<T>> {

    public interface ILogicalOperator {
        default boolean isUnaryOperator() {
            return false;
        }
        default boolean isBinaryOperator() {
            return false;
        }
    }
    public interface ILogicalUnaryOperator extends ILogicalOperator {
        @Override
        default boolean isUnaryOperator() {
            return true;
        }
        boolean apply(boolean val);
    }
    public interface ILogicalBinaryOperator extends ILogicalOperator {
        @Override
        default boolean isBinaryOperator() {
            return true;
        }
        boolean apply(boolean val0, boolean val1);
    }
    /**
     * Logical operators which can be applied to a single value (such as NOT).
     */
    public enum LogicalUnaryOperator implements ILogicalUnaryOperator {
        NOT;

        @Override
        public boolean apply(boolean val) {
            return !val;
        }
    }

    /**
     * Logical operators which can be applied to two values (such as AND or OR).
*/
    public enum LogicalBinaryOperator implements ILogicalBinaryOperator {
        /**
         * isTerminalValue reports a result that no further operand can change, which lets doTest
         * stop evaluating.
         */
        AND {
            public boolean apply(boolean val0, boolean val1) {
                return val0 && val1;
            }
            public boolean isTerminalValue(boolean val) {
                return val == false;
            }
        },
        OR {
            public boolean apply(boolean val0, boolean val1) {
                return val0 || val1;
            }
            public boolean isTerminalValue(boolean val) {
                return val == true;
            }
        },
        XOR {
            public boolean apply(boolean val0, boolean val1) {
                return val0 != val1;
            }
            public boolean isTerminalValue(boolean val) {
                return false;
            }
        },
        ;
        public abstract boolean isTerminalValue(boolean val);
    }
    ILogicalOperator operator;
    boolean evaluateAll;
    int size;
    IList<Boolean> predicateResults;

    /**
     * Return the result of one of the tests to be evaluated.
     * @param index index of test to evaluate
     * @return result of test
     */
    abstract boolean get(int index);

    /**
     * Subclasses call this from their constructor with the size of their list. A unary operator
     * (NOT) is accepted only with exactly one entry.
     */
    protected void init(ILogicalOperator operator, int size) {
        this.operator = CheckTools.checkNonNull(operator, "operator");
        this.size = size;
        CheckTools.check(size > 0, "size must be >0");
        // A unary operator with more than one entry is rejected here, so doTest can rely on NOT
        // seeing a single value.
        CheckTools.check(operator.isBinaryOperator() || size == 1, "there must be exactly one entry for operator NOT");
    }

    /**
     * Return the results of all tests applied the last time the test method was executed.
     * @return results of all tests
     */
    public IList<Boolean> getPredicateResults() {
        // Null until test has run once. After an early stop, the trailing entries are null.
        return this.predicateResults;
    }

    /**
     * Each call builds a fresh result list pre-filled with null, so any entry skipped by an early
     * stop stays null. For example, AND over [true, false, true] stops at index 1, gives [true,
     * false, null] and returns false.
     */
    protected boolean doTest() {
        // Evaluate expression
        this.predicateResults = new GapList<>(this.size);
        this.predicateResults.initMult(this.size, null);
        boolean test = false;
        for (int i = 0; i < this.size; i++) {
            boolean t = get(i);
            this.predicateResults.set(i, t);
            // The first value seeds the result. Only later values are combined, which is why NOT
            // never reaches the binary cast.
            if (i == 0) {
                test = t;
            } else {
                ILogicalBinaryOperator op = (ILogicalBinaryOperator) this.operator;
                test = op.apply(test, t);
            }
            // NOT has to break here, before the cast below, because a unary operator is not a
            // LogicalBinaryOperator.
            if (this.operator.isUnaryOperator()) {
                // Invert the single value
                test = !test;
                break;
            }
            LogicalBinaryOperator op = (this.operator instanceof LogicalBinaryOperator) ? (LogicalBinaryOperator) this.operator : null;
            // AND stops at the first false and OR at the first true. XOR never stops early, so all
            // entries are evaluated; for example, [true, true, true] gives true.
            if (!this.evaluateAll && op != null && op.isTerminalValue(test)) {
                // If we have a terminal value, we can stop evaluation and skip other evaluators
                break;
            }
        }
        return test;
    }
}
