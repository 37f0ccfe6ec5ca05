package org.zalsario.brownies.core.values.coldefs;

import org.zalsario.brownies.core.types.Type;

/**
 * Analytical function over a column, computed per partition in the given order.
 * Types named like an {@link ExprAggregation.AggregationType} aggregate the whole partition.
 */
@SuppressWarnings("serial")
public class ExprAnalytical extends Expr {

	public enum AnalyticalType {
		ROW,
		RANK,
		DENSE_RANK,
		COUNT,
		MIN,
		MAX,
		SUM,
		AVG
	}

	final AnalyticalType analyticalType;
	final Object[] partitionCols;
	final ColumnOrderBy[] orderByCols;

	ExprAnalytical(ColRef colRef, AnalyticalType analyticalType, Object[] partitionCols, ColumnOrderBy[] orderByCols) {
		super(colRef, getResultType(analyticalType));
		this.analyticalType = analyticalType;
		this.partitionCols = partitionCols;
		this.orderByCols = orderByCols;
	}

	static Type<?> getResultType(AnalyticalType type) {
		switch (type) {
			case ROW:
			case RANK:
			case DENSE_RANK:
			case COUNT:
				return Type.INTEGER_TYPE;
			default:
				return null;
		}
	}

	/**
	 * @param col				column the function is computed on
	 * @param analyticalType	function
	 * @param partitionCols		partition columns (index, name or ColumnSelect), null for one partition
	 * @param orderByCols		order within a partition
	 */
	public static ExprAnalytical of(int col, AnalyticalType analyticalType, Object[] partitionCols, ColumnOrderBy... orderByCols) {
		return new ExprAnalytical(new ColRef(col), analyticalType, partitionCols, orderByCols);
	}

	public AnalyticalType getAnalyticalType() {
		return analyticalType;
	}

	public Object[] getPartitionCols() {
		return partitionCols;
	}

	public ColumnOrderBy[] getOrderByCols() {
		return orderByCols;
	}
}
