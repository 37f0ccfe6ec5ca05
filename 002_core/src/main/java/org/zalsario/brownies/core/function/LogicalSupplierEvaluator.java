package org.zalsario.brownies.core.function;

import java.util.function.Supplier;

import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;

/**
 * This class evaluates a collection of suppliers of a boolean value according to a logical operator.
 *
 */
public class LogicalSupplierEvaluator<T> extends LogicalEvaluator<LogicalSupplierEvaluator<T>> {
    IList<Supplier<Boolean>> suppliers;

    /**
     * Suppliers are called lazily in list order, so suppliers after a deciding value are never
     * invoked.
     */
    public LogicalSupplierEvaluator(IList<Supplier<Boolean>> suppliers, ILogicalOperator operator) {
        CheckTools.check(suppliers != null && !suppliers.isEmpty(), "suppliers must not be empty or null");
        this.suppliers = suppliers;
        init(operator, suppliers.size());
    }

    @Override
    boolean get(int index) {
        return suppliers.get(index).get();
    }

    public boolean test() {
        return doTest();
    }

}
