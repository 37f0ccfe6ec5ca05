package org.zalsario.brownies.core.values.coldefs;

import org.zalsario.brownies.core.function.IAggregator;
import org.zalsario.brownies.core.types.Type;

/**
 * Aggregation over the values of a column, e.g. in a group by.
 */
@SuppressWarnings("serial")
public class ExprAggregation extends Expr {

	public enum AggregationType {
		/** The only value, more values are an error */
		SINGLE,
		COUNT,
		EXISTS,
		MIN,
		MAX,
		SUM,
		AVG
	}

	final AggregationType aggrType;
	final IAggregator<?, ?> aggregation;

	ExprAggregation(ColRef colRef, AggregationType aggrType, IAggregator<?, ?> aggregation) {
		super(colRef, getResultType(aggrType));
		this.aggrType = aggrType;
		this.aggregation = aggregation;
	}

	static Type<?> getResultType(AggregationType aggrType) {
		if (aggrType == AggregationType.COUNT) {
			return Type.INTEGER_TYPE;
		} else if (aggrType == AggregationType.EXISTS) {
			return Type.BOOLEAN_TYPE;
		}
		return null;
	}

	public static ExprAggregation of(int col, AggregationType aggrType) {
		return new ExprAggregation(new ColRef(col), aggrType, null);
	}

	/** Aggregation using the given aggregator, it is reset for each group. */
	public static ExprAggregation of(int col, Type<?> type, IAggregator<?, ?> aggregation) {
		ExprAggregation ea = new ExprAggregation(new ColRef(col), null, aggregation);
		ea.type = type;
		return ea;
	}

	public AggregationType getAggrType() {
		return aggrType;
	}

	/**
	 * @return aggregator to use, null to use the one for the aggregation type
	 */
	public IAggregator<?, ?> getAggregation() {
		return aggregation;
	}
}
