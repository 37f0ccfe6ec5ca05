/*
 * Runs SQL-like queries over table models: row filtering, sorting, column selection with computed
 * expressions, distinct, group-by aggregation, running analytical functions, in-place updates, and
 * extraction of rows around value changes. Column arguments may be Integer indexes, String names
 * or ColumnSelect/ColumnOrderBy objects. createColumnSelects and createColumnOrderBys turn them
 * into expression lists, createResultTable derives the output names and types, and getExprValue
 * evaluates one expression against one source row. selectGroupBy sorts a table by its group
 * columns and streams it once through TableAggregator instances. doSelectCols first precomputes
 * each analytical column, either through selectGroupBy or through a sorted, index-tagged table fed
 * to TableAnalytical, then fills the result row by row.
 */
package org.zalsario.brownies.core.values;

import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.primitive.IIntList;
import org.zalsario.brownies.collections.primitive.IntGapList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.ConvertTools;
import org.zalsario.brownies.core.EnumTools;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.function.IAggregator;
import org.zalsario.brownies.core.function.Predicates;
import org.zalsario.brownies.core.reflect.ReflectTools;
import org.zalsario.brownies.core.stat.ComparableStat;
import org.zalsario.brownies.core.stat.IComparableStat;
import org.zalsario.brownies.core.stat.ICountableStat;
import org.zalsario.brownies.core.stat.INumberStat;
import org.zalsario.brownies.core.stat.IStat;
import org.zalsario.brownies.core.stat.NumberStat;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.core.values.coldefs.ColRef;
import org.zalsario.brownies.core.values.coldefs.ColumnOrderBy;
import org.zalsario.brownies.core.values.coldefs.ColumnSelect;
import org.zalsario.brownies.core.values.coldefs.ColumnUpdate;
import org.zalsario.brownies.core.values.coldefs.Expr;
import org.zalsario.brownies.core.values.coldefs.ExprAggregation;
import org.zalsario.brownies.core.values.coldefs.ExprAnalytical;
import org.zalsario.brownies.core.values.coldefs.ExprConverter;
import org.zalsario.brownies.core.values.coldefs.ExprFunction;
import org.zalsario.brownies.core.values.coldefs.ExprOperator;
import org.zalsario.brownies.core.values.coldefs.ExprRecordFunction;
import org.zalsario.brownies.core.values.coldefs.ExprRef;
import org.zalsario.brownies.core.values.coldefs.ExprSupplier;

/**
 * Static methods on {@link ITableModel} instances.
 *
 * @see TableTools
 */
public class TableQueries {

	/**
	 * Delegates to TableTools.select, which receives where unchanged.
	 */
	public static Table selectRows(Table table, Predicate<IRecordModel> where) {
		return TableTools.select(table, where);
	}

	/**
	 * Sorts a new Table constructed from table and returns it, so the argument's own row order is
	 * not changed by this sort.
	 */
	public static Table selectSort(ITableModel table, Object... orderBys) {
		Table newTable = new Table(table);
		sort(newTable, orderBys);
		return newTable;
	}

	public static Table selectSort(Table table, Comparator<IRecordModel> comparator) {
		Table newTable = new Table(table);
		sort(newTable, comparator);
		return newTable;
	}

	/**
	 * Sorts table itself: Integer, String or ColumnOrderBy arguments are first turned into
	 * ColumnOrderBy objects, in argument order, which become the sort keys for TableSort.
	 */
	public static void sort(Table table, Object... orderBys) {
		ColumnOrderBy[] orderBys2 = createColumnOrderBys(table, orderBys);
		new TableSort(table, orderBys2).sort();
	}

	/**
	 * Sorts table itself with a caller-supplied comparator instead of column definitions.
	 */
	public static void sort(Table table, Comparator<IRecordModel> comparator) {
		new TableSort(table, comparator).sort();
	}

	/**
	 * Select all columns whose name matches a name predicate.
	 *
	 * @param tab			table
	 * @param namePredicate	predicate for column names
	 * @return				table with matching columns
	 */
	public static Table selectCols(Table tab, Predicate<String> namePredicate) {
		// Indexes are collected in column order as Integer objects, so the selectCols call below
		// treats each one as a column index. If no name matches, the result has no columns.
		IList<Integer> cols = GapList.create();
		for (int c = 0; c < tab.getNumCols(); c++) {
			String name = tab.getColName(c);
			if (namePredicate.test(name)) {
				cols.add(c);
			}
		}

		return selectCols(tab, cols.toArray());
	}

	/**
	 * Select some columns from table.
	 * Column definitions are either
	 * <ul>
	 * <li>column name
	 * <li>column index
	 * <li>instance of {@link ColumnSelect}
	 * </ul>
	 *
	 * @param table   table
	 * @param colDefs column definitions
	 * @return table
	 */
	public static Table selectCols(ITableModel table, Object... colDefs) {
		// A null where makes doSelectCols accept every row.
		return selectCols(table, null, colDefs);
	}

	/**
	 * Select some columns from the rows of the table matching the where predicate.
	 *
	 * @param table		table
	 * @param where		predicate for rows, null to select all rows
	 * @param colDefs	column definitions
	 * @return table
	 */
	public static Table selectCols(ITableModel table, Predicate<IRecordModel> where, Object... colDefs) {
		return doSelectCols(table, where, colDefs);
	}

	/**
	 * Distinct over all rows, since the where predicate is null.
	 */
	public static Table selectDistinct(Table table, Object... colDefs) {
		return selectDistinct(table, null, colDefs);
	}

	/**
	 * Settings for selectChanged. A change at row d writes rows d-before up to, but not including,
	 * d+after, so the defaults write only the changed row. first counts row 0 as a change, and
	 * last counts the position after the final row as one.
	 */
	public static class ChangedOptions {
		public int before = 0;
		public int after = 1;
		public boolean first = false;
		public boolean last = false;
	}

	/**
	 * Returns whole source rows, with every source column, around each row where the referenced
	 * columns change value. colDefs only choose the columns that are compared.
	 */
	public static Table selectChanged(ITableModel table, ChangedOptions options, Object... colDefs) {
		IIntList colIndexes = IntGapList.create();
		IList<ColumnSelect> columnDefs = createColumnSelects(table, colDefs);

		for (ColumnSelect cs : columnDefs) {
			// Only plain column references are accepted, because changes are detected by reading
			// raw elements through their column indexes.
			CheckTools.check(cs.getExpression() instanceof ExprRef, "Column must refer to an existing column", cs.getExpression());
			ExprRef er = (ExprRef) cs.getExpression();
			int colIndex = getColIndex(table, er.getColumnRef());
			colIndexes.add(colIndex);
		}

		Table dstTable = new Table(table.getRecordType());

		int startRow = 0;
		int endRow = 0;
		// Two buffers are swapped after each row, so oldVals always holds the previous row's
		// values without a new allocation per row.
		Object[] oldVals = new Object[colIndexes.size()];
		Object[] vals = new Object[colIndexes.size()];

		int rs = table.getNumRows();
		for (int r = 0; r < rs; r++) {
			getReferencedValues(table, r, colIndexes, vals);

			int diff = -1;
			// Row 0 has no predecessor, so it only counts as a change when options.first is set.
			if (r == 0) {
				// first row
				if (options.first) {
					diff = r;
				}
			} else if (!Arrays.equals(vals, oldVals)) {
				// changed
				diff = r;
			}

			// Rows are written only once the loop has moved past them, and before a new window
			// moves startRow. A window reaching ahead of r is finished later or after the loop.
			int done = Math.min(endRow, r);
			for (; startRow <  done; startRow++) {
				Record row = table.getRow(startRow);
				dstTable.addRow(row);
			}

			if (diff != -1) {
				// Example with before=0 and after=1 on column values A,A,B,B,C: changes at rows 2
				// and 4 give windows [2,3) and [4,5), so rows 2 and 4 are returned. Taking the
				// maximum keeps overlapping windows from writing a row twice.
				int start = diff - options.before;
				int end = diff + options.after;
				startRow = Math.max(startRow, start);
				endRow = Math.max(endRow, end);
			}

			// Swap old/new values
			Object[] temp = oldVals;
			oldVals = vals;
			vals = temp;
		}
		if (options.last) {
			// The end window opens after the last row, as a change there would, once the rows
			// before it are written.
			for (; startRow < Math.min(endRow, rs); startRow++) {
				dstTable.addRow(table.getRow(startRow));
			}
			// Example with before=1, after=1 and rs=5: the end window is [4,6), clipped to rs, so
			// only row 4 is added. after has no effect here.
			startRow = Math.max(startRow, rs - options.before);
			endRow = Math.max(endRow, rs + options.after);
		}
		// Writes what remains of the last open window, clipped to the row count.
		for (; startRow < Math.min(endRow, rs); startRow++) {
			dstTable.addRow(table.getRow(startRow));
		}

		return dstTable;
	}

	/**
	 * Fills vals in the order of colIndexes; vals must have at least colIndexes.size() slots.
	 */
	static void getReferencedValues(ITableModel tab, int row, IIntList colIndexes, Object[] vals) {
		for (int i = 0; i < colIndexes.size(); i++) {
			Object val = tab.getElem(row, colIndexes.get(i));
			vals[i] = val;
		}
	}

	/**
	 * Allocating variant of the method above, for callers that keep the returned array.
	 */
	static Object[] getReferencedValues(ITableModel tab, int row, IIntList colIndexes) {
		Object[] vals = new Object[colIndexes.size()];
		getReferencedValues(tab, row, colIndexes, vals);
		return vals;
	}

	/**
	 * The selected table goes through TableTools.sort before TableTools.distinct, so the result's
	 * row order follows that sort and not the source order.
	 */
	public static Table selectDistinct(ITableModel table, Predicate<IRecordModel> where, Object... colDefs) {
		Table tab = doSelectCols(table, where, colDefs);
		TableTools.sort(tab);
		TableTools.distinct(tab);
		return tab;
	}

	/**
	 * Runs in two phases. First, each analytical column gets a precomputed table, and its
	 * analyticals entry stays null when that table is a grouped aggregate. Then, each row accepted
	 * by where becomes one result row whose cells are either looked up in those tables or
	 * evaluated directly.
	 */
	static Table doSelectCols(ITableModel table, Predicate<IRecordModel> where, Object... colDefs) {
		IList<ColumnSelect> columnDefs = createColumnSelects(table, colDefs);
		Table dstTable = createResultTable(table, columnDefs);

		// Initialize analytical functions
		int numCols = columnDefs.size();

		// Both lists are filled with nulls up to numCols so set(c, ...) can address them by result
		// column. A null aggregator later marks the grouped-lookup path.
		IList<IAggregator<?, ?>> analyticals = new GapList<>(numCols);
		IList<Table> analyticalTables = new GapList<>(numCols);
		analyticals.initMult(numCols, null);
		analyticalTables.initMult(numCols, null);

		for (int c = 0; c < numCols; c++) {
			Expr expr = columnDefs.get(c).getExpression();
			if (expr instanceof ExprAnalytical) {
				ExprAnalytical ea = (ExprAnalytical) expr;
				ExprAnalytical.AnalyticalType eat = ea.getAnalyticalType();
				// A non-null agt means the analytical type shares its name with an aggregation
				// type, so it is computed as a grouped aggregate. Other types go to the
				// running-function branch.
				ExprAggregation.AggregationType agt = EnumTools.fromValueIf(ExprAggregation.AggregationType.class, eat.name());
				if (agt != null) {
					// analytical function implemented like an aggregation:
					// partition columns are used as group by columns, the measure column is aggregated
					Object[] partitionCols = ea.getPartitionCols();

					Object[] cols;
					int colsLen;
					// Without partitions, cols holds only the aggregation, so selectGroupBy yields
					// one row over all accepted rows. With partitions P1,P2, cols becomes
					// [P1,P2,aggregation].
					if (partitionCols == null) {
						cols = new Object[1];
						colsLen = 0;
					} else {
						cols = Arrays.copyOf(partitionCols, partitionCols.length + 1);
						colsLen = partitionCols.length;
					}

					// The analytical expression's column reference names the column whose values
					// are aggregated.
					int colIndex = getColIndex(table, columnDefs.get(c).getExpression().getColumnRef());
					cols[colsLen] = ColumnSelect.of(ExprAggregation.of(colIndex, agt));

					// The same where predicate is passed on, so each partition's aggregate covers
					// only accepted rows.
					Table t = selectGroupBy(table, where, cols);
					analyticalTables.set(c, t);

				} else {
					// Other analytical functions are calculated on a table sorted by partition and order columns
					ColumnOrderBy[] orderCols = ea.getOrderByCols();
					// Without order columns, the sort below uses the partition columns alone, or
					// no key at all.
					if (orderCols == null) {
						orderCols = new ColumnOrderBy[0];
					}
					Object[] partitionCols = ea.getPartitionCols();
					// Example: partitions [A] and order [B] give sort keys [A, B], so every
					// partition forms one contiguous run of rows.
					if (partitionCols != null) {
						// insert partition columns before orderCols
						IList<ColumnSelect> cs = createColumnSelects(table, partitionCols);
						ColumnOrderBy[] orderCols2 = new ColumnOrderBy[orderCols.length + cs.size()];
						for (int i = 0; i < cs.size(); i++) {
							orderCols2[i] = ColumnOrderBy.of(cs.get(i).getExpression());
						}
						for (int i = 0; i < orderCols.length; i++) {
							orderCols2[cs.size() + i] = orderCols[i];
						}
						orderCols = orderCols2;
					}

					// The copy holds the source row index in an extra last column. The function is
					// computed in sorted order over the rows accepted by where, restarting at each
					// partition, and its values are kept by source row.
					Table t = new Table(table);
					// The index column goes after all source columns, so source column indexes
					// stay valid in t.
					int idxCol = t.getNumCols();
					t.addCol("", Type.INTEGER_TYPE);
					for (int r = 0; r < t.getNumRows(); r++) {
						t.setElem(r, idxCol, r);
					}
					// Rows are filtered after sorting. The filtered rows keep the sorted order,
					// and their stored source indexes still point into table.
					sort(t, (Object[]) orderCols);
					t = TableTools.select(t, where);
					@SuppressWarnings("unchecked")
					IAggregator<Object, Object> analytical = (IAggregator<Object, Object>) createAnalytical(eat);
					// Partition expressions are re-evaluated on every sorted row to detect where a
					// partition starts.
					IList<ColumnSelect> parts = createColumnSelects(table, (partitionCols != null) ? partitionCols : new Object[0]);
					int colIndex = getColIndex(table, expr.getColumnRef());
					Table results = new Table();
					// One null-filled slot per source row. Rows rejected by where keep null, but
					// phase two only reads accepted rows.
					results.addCol("", Type.OBJECT_TYPE, Arrays.asList(new Object[table.getNumRows()]));
					Object[] prevParts = null;
					for (int r = 0; r < t.getNumRows(); r++) {
						Object[] partVals = new Object[parts.size()];
						for (int i = 0; i < partVals.length; i++) {
							partVals[i] = getExprValue(parts.get(i).getExpression(), t, r);
						}
						// prevParts is null on the first row, so Arrays.equals is false and the
						// function starts fresh. Example: partition values x,x,y reset at rows 0
						// and 2, so ROW yields 1,2,1.
						if (!Arrays.equals(partVals, prevParts)) {
							analytical.reset();
						}
						prevParts = partVals;
						// The value fed to the function comes from the analytical expression's own
						// column, so RANK compares that column's values, not the order columns.
						analytical.add(t.getElem(r, colIndex));
						// Results are stored by source row index so that phase two can read them
						// by r.
						results.setElem((Integer) t.getElem(r, idxCol), 0, analytical.get());
					}
					analyticalTables.set(c, results);
					analyticals.set(c, analytical);
				}
			}
		}

		// Iterate over all records of table
		TableTools.TableRecord record = new TableTools.TableRecord(table);
		int numRows = table.getNumRows();
		// row counts result rows, which only advance for rows accepted by where.
		int row = 0;
		for (int r = 0; r < numRows; r++) {
			record.setRow(r);

			if ((where == null) || where.test(record)) {
				dstTable.addRow();

				// Process query expressions
				for (int c = 0; c < columnDefs.size(); c++) {
					Expr expr = columnDefs.get(c).getExpression();
					if (expr instanceof ExprAnalytical) {
						Table t = analyticalTables.get(c);
						if (analyticals.get(c) == null) {
							// Look up value in grouped table
							Record rec = new Record(t.getRecordType());
							// Last element is function value
							rec.removeField(rec.getNumElems() - 1);

							TableTools.getRecord(table, r, rec);
							int index = TableTools.indexOfRecord(t, rec);

							Object value = t.getElem(index, t.getNumCols()-1);
							dstTable.setElem(row, c, value);
						} else {
							// Value computed before the loop for this source row
							dstTable.setElem(row, c, t.getElem(r, 0));
						}
					} else {
						// Non-analytical expressions are evaluated directly against the source
						// row.
						Object value = getExprValue(expr, table, r);
						dstTable.setElem(row, c, value);
					}
				}

				row++;
			}
		}

		return dstTable;
	}

	/**
	 * Applies the updates to a new Table constructed from table and returns it.
	 */
	public static Table selectUpdate(Table table, ColumnUpdate... updaters) {
		Table newTable = new Table(table);
		update(newTable, updaters);
		return newTable;
	}

	public static Table selectUpdate(Table table, Predicate<IRecordModel> where, ColumnUpdate... updaters) {
		Table newTable = new Table(table);
		update(newTable, where, updaters);
		return newTable;
	}

	public static void update(Table table, ColumnUpdate... updaters) {
		// Predicates.allow accepts every record, so all rows are updated.
		update(table, Predicates.allow(IRecordModel.class), updaters);
	}

	public static void update(Table table, Predicate<IRecordModel> where, ColumnUpdate... updaters) {
		// convert is always true, so every written value is converted to its target column's type.
		boolean convert = true;
		IntGapList updIdxs = IntGapList.create();
		// Target column indexes are resolved once, before any row is touched.
		for (int c = 0; c < updaters.length; c++) {
			ColumnUpdate colUpd = updaters[c];
			// Resolve column index from ColRef
			int col = getColIndex(table, colUpd);
			updIdxs.add(col);
		}

		TableTools.TableRecord record = new TableTools.TableRecord(table);
		int numRows = table.getNumRows();
		for (int r = 0; r < numRows; r++) {

			// Evaluate expressions
			record.setRow(r);
			// where sees the row before any of its updates are applied.
			if (where.test(record)) {
				for (int c = 0; c < updaters.length; c++) {
					// Get expression value
					ColumnUpdate colUpd = updaters[c];
					Expr expr = colUpd.getExpression();
					// Expressions read the row as it stands, so earlier updaters in the same row
					// are already written. Example: A:=B followed by B:=A leaves both columns
					// holding the old B.
					Object value = getExprValue(expr, table, r);

					// Update element
					int col = updIdxs.get(c);
					if (convert) {
						// CONVERT_ALL conversion to the column's declared type happens before the
						// element is stored.
						value = ConvertTools.convert(value, table.getColType(col), ConvertTools.ConvertMode.CONVERT_ALL);
					}
					table.setElem(r, col, value);
				}
			}
		}
	}

	/**
	 * Evaluates one expression for one row by testing its class in turn. Any Expr subclass not
	 * listed here fails with an AssertionError.
	 */
	static Object getExprValue(Expr expr, ITableModel table, int row) {
		if (expr instanceof ExprRef) {
			ExprRef es = (ExprRef) expr;
			int colIndex = getColIndex(table, es.getColumnRef());
			return table.getElem(row, colIndex);
		}

		if (expr instanceof ExprAggregation) {
			// aggregations are calculated elsewhere, here only the value to aggregate is returned
			ExprAggregation es = (ExprAggregation) expr;
			if (es.getAggrType() == ExprAggregation.AggregationType.COUNT) {
				// COUNT contributes the constant 1 per row, so counting does not depend on any
				// column's values.
				return 1;
			} else {
				int colIndex = getColIndex(table, es.getColumnRef());
				return table.getElem(row, colIndex);
			}
		}

		if (expr instanceof ExprAnalytical) {
			// analytical functions are calculated elsewhere, here only the referenced value is returned
			ExprAnalytical es = (ExprAnalytical) expr;
				int colIndex = getColIndex(table, es.getColumnRef());
				return table.getElem(row, colIndex);
		}

		if (expr instanceof ExprSupplier) {
			ExprSupplier es = (ExprSupplier) expr;
			// The supplier is called once per evaluated row.
			return es.getSupplier().get();
		}

		if (expr instanceof ExprConverter) {
			ExprConverter ec = (ExprConverter) expr;
			int colIndex = getColIndex(table, ec.getColumnRef());

			@SuppressWarnings("unchecked")
			Type<Object> oldType = (Type<Object>) table.getColType(colIndex);
			Object value = table.getElem(row, colIndex);

			@SuppressWarnings("unchecked")
			Type<Object> newType = (Type<Object>) ec.getType();
			// Converts the referenced element from the column's current type to the expression's
			// declared type.
			return ConvertTools.convert(value, oldType, newType, ConvertTools.ConvertMode.CONVERT_ALL);
		}

		if (expr instanceof ExprOperator) {
			ExprOperator eo = (ExprOperator) expr;
			int colIndex = getColIndex(table, eo.getColumnRef());
			Object value = table.getElem(row, colIndex);

			@SuppressWarnings("unchecked")
			UnaryOperator<Object> func = (UnaryOperator<Object>) eo.getOperator();
			return func.apply(value);
		}

		if (expr instanceof ExprFunction) {
			ExprFunction ef = (ExprFunction) expr;
			int colIndex = getColIndex(table, ef.getColumnRef());
			Object value = table.getElem(row, colIndex);

			@SuppressWarnings("unchecked")
			Function<Object, Object> func = (Function<Object, Object>) ef.getFunction();
			return func.apply(value);
		}

		if (expr instanceof ExprRecordFunction) {
			ExprRecordFunction ef = (ExprRecordFunction) expr;
			// The function receives a record view of the whole row rather than a single element.
			IRecordModel rec = new TableTools.TableRecord(table, row);

			@SuppressWarnings("unchecked")
			Function<IRecordModel, Object> func = (Function<IRecordModel, Object>) ef.getFunction();
			return func.apply(rec);
		}

		throw new AssertionError("Invalid expression class: " + expr.getClass());
	}

	/**
	 * An explicit index (anything but -1) is bounds-checked. Otherwise the name is resolved
	 * through the table, and that result is not range-checked here.
	 */
	static int getColIndex(Table table, ColumnUpdate colUpd) {
		ColRef colRef = colUpd.getColumnRef();
		int colIndex = colRef.getColIndex();
		if (colIndex != -1) {
			checkCol(table, colIndex);
			return colIndex;
		}

		return table.getColIndex(colRef.getColName());
	}

	/**
	 * Same rule as the ColumnUpdate overload: an explicit index takes precedence over the name.
	 */
	static int getColIndex(ITableModel table, ColRef colRef) {
		int colIndex = colRef.getColIndex();
		if (colIndex != -1) {
			checkCol(table, colIndex);
			return colIndex;
		}

		return table.getColIndex(colRef.getColName());
	}

	/**
	 * An explicit index is bounds-checked and its current column name returned. Otherwise the
	 * reference's own name is returned without looking it up.
	 */
	static String getColName(ITableModel table, ColRef colRef) {
		int colIndex = colRef.getColIndex();
		if (colIndex != -1) {
			checkCol(table, colIndex);
			return table.getColName(colIndex);
		}

		return colRef.getColName();
	}

	static void checkCol(ITableModel table, int col) {
		// Valid indexes run from 0 to getNumCols()-1.
		CheckTools.check(col >= 0 && col < table.getNumCols(), "colIndex out of bounds: {}", col);
	}

	static Type<?> getColType(ITableModel table, ColRef colRef) {
		int colIndex = getColIndex(table, colRef);
		return table.getColType(colIndex);
	}

	public static Table selectGroupBy(Table table, Object... colDefs) {
		// Passes a null predicate, so all rows are grouped.
		return selectGroupBy(table, null, colDefs);
	}

	public static Object getGroupByValue(Table table, Object... colDefs) {
		// Meant for a single aggregation with no group columns. An empty table yields no group row
		// at all, so the row-count check then fails.
		Table result = selectGroupBy(table, colDefs);
		CheckTools.check(result.getNumRows() == 1, "result table must contain exactly 1 row");
		CheckTools.check(result.getNumCols() == 1, "result table must contain exactly 1 column");
		return result.getElem(0, 0);
	}

	/**
	 * Build an aggregation of a table using a group by clause.
	 * All non-aggregation columns are used for grouping.
	 * <p>
	 * NOTE: one aggregation is mandatory
	 *
	 * @param table		table
	 * @param predicate	predicate for rows, null to use all rows
	 * @param colDefs	column definitions
	 * @return			table with aggregated values
	 */
	public static Table selectGroupBy(ITableModel table, Predicate<IRecordModel> predicate, Object... colDefs) {
		// Algorithm: count the aggregations, sort a copy of the rows by the remaining group
		// expressions, then make a single pass that closes a group whenever the group values
		// differ from the previous accepted row.
		CheckTools.checkNonNull(colDefs);
		IList<ColumnSelect> columnDefs = createColumnSelects(table, colDefs);
		Table dstTable = createResultTable(table, columnDefs);

		// Number of aggregations
		int numAggr = 0;
		for (ColumnSelect colDef : columnDefs) {
			if (colDef.getExpression() instanceof ExprAggregation) {
				numAggr++;
			}
		}
		CheckTools.check(numAggr > 0, "No aggregations defined");

		// Sort by group columns
		ColumnOrderBy[] orderBy = new ColumnOrderBy[columnDefs.size() - numAggr];
		int i = 0;
		for (int c = 0; c < columnDefs.size(); c++) {
			Expr colExpr = columnDefs.get(c).getExpression();
			if (!(colExpr instanceof ExprAggregation)) {
				orderBy[i] = ColumnOrderBy.of(colExpr, false);
				i++;
			}
		}
		// Sorting newTab, built from table, makes equal groups adjacent while leaving the
		// argument's order alone.
		Table newTab = new Table(table);
		sort(newTab, (Object[]) orderBy);

		// values holds the current row's group values and prevValues those of the previous
		// accepted row. Aggregation slots stay null in both, so list equality compares the group
		// columns only.
		IList<Object> values = new GapList<>(columnDefs.size());
		values.initMult(columnDefs.size(), null);
		IList<Object> prevValues = values.copy();
		IList<IAggregator<Object, Object>> aggregators = new GapList<>(columnDefs.size());
		aggregators.resize(columnDefs.size(), null);

		// Process rows (an extra iteration after the last row writes the last group)
		TableTools.TableRecord record = new TableTools.TableRecord(newTab);
		boolean startTable = true;
		// The extra iteration at r == getNumRows() closes the last open group.
		for (int r = 0; r <= newTab.getNumRows(); r++) {
			boolean endTable = (r == newTab.getNumRows());

			// Where clause
			if (!endTable) {
				record.setRow(r);
				if (!(predicate == null || predicate.test(record))) {
					// Rejected rows are skipped before prevValues is updated, so group changes
					// compare accepted rows only.
					continue;
				}
			}

			// Check if group changed
			boolean startAggr = false;
			boolean aggr = true;
			boolean endAggr = false;
			if (endTable) {
				// No group exists if no row was accepted
				endAggr = !startTable;
				aggr = false;
			} else {
				// Calculate values
				for (int c = 0; c < columnDefs.size(); c++) {
					if (!(columnDefs.get(c).getExpression() instanceof ExprAggregation)) {
						Object value = getExprValue(columnDefs.get(c).getExpression(), newTab, r);
						values.set(c, value);
					}
				}

				if (startTable) {
					startAggr = true;
					startTable = false;
				} else if (!values.equals(prevValues)) {
					startAggr = true;
					endAggr = true;
				}
			}

			// Write aggregation result before overwriting aggregators
			if (endAggr) {
				// Get aggregation value
				int newRow = dstTable.getNumRows();
				dstTable.addRow();
				for (int c = 0; c < columnDefs.size(); c++) {
					Object value;
					if (!(columnDefs.get(c).getExpression() instanceof ExprAggregation)) {
						// values already holds the new group's values, so the closed group's
						// values come from prevValues.
						value = prevValues.get(c);
					} else {
						value = aggregators.get(c).get();
					}
					dstTable.setElem(newRow, c, value);
				}
			}

			// Create new aggregators
			if (startAggr) {
				for (int c = 0; c < columnDefs.size(); c++) {
					if (columnDefs.get(c).getExpression() instanceof ExprAggregation) {
						ExprAggregation colAggr = (ExprAggregation) columnDefs.get(c).getExpression();
						@SuppressWarnings("unchecked")
						IAggregator<Object, Object> func = (IAggregator<Object, Object>) colAggr.getAggregation();
						// An aggregator supplied by the expression is reused and reset for every
						// group. Otherwise a new one is created per group, using the result
						// column's type.
						if (func == null) {
							func = createAggregator(colAggr.getAggrType(), (Type<Object>) dstTable.getColType(c));
							assert (func != null);
						}
						aggregators.set(c, func);
						func.reset();
					}
				}
			}

			// Process aggregation
			if (aggr) {
				for (int c = 0; c < columnDefs.size(); c++) {
					if (columnDefs.get(c).getExpression() instanceof ExprAggregation) {
						Object value = getExprValue(columnDefs.get(c).getExpression(), newTab, r);
						aggregators.get(c).add(value);
					}
				}
			}

			// Values are copied rather than swapped, so prevValues and values stay two separate
			// lists.
			prevValues.clear();
			prevValues.addAll(values);
		}

		return dstTable;
	}

	/**
	 * Adapts an IStat to IAggregator. The column's object type picks the stat once: NumberStat for
	 * Number subclasses, ComparableStat otherwise. get then checks that this stat supports the
	 * requested aggregate.
	 */
	static class TableAggregator implements IAggregator {
		ExprAggregation.AggregationType aggrType;
		IStat stat;

		TableAggregator(ExprAggregation.AggregationType aggrType, Type<?> type) {
			this.aggrType = aggrType;
			if (Number.class.isAssignableFrom(type.getObjectType())) {
				stat = new NumberStat();
			} else {
				stat = new ComparableStat();
			}
		}

		/**
		 * The cast throws ClassCastException when the stat is a ComparableStat.
		 */
		NumberStat<?> getNumberStat() {
			return (NumberStat<?>) stat;
		}

		@Override
		public void add(Object val) {
			stat.add(val);
		}

		@Override
		public Object get() {
			switch (aggrType) {
				case MIN:
					CheckTools.check(stat instanceof IComparableStat, "Aggregation min cannot be calculated for {}", stat);
					return ((IComparableStat<?>) stat).min();

				case MAX:
					CheckTools.check(stat instanceof IComparableStat, "Aggregation max cannot be calculated for {}", stat);
					return ((IComparableStat<?>) stat).max();

				case SINGLE:
					CheckTools.check(stat instanceof IComparableStat, "Aggregation single cannot be calculated for {}", stat);
					// SINGLE allows at most one added value, which min then returns.
					CheckTools.check(((IComparableStat<?>) stat).count() <= 1, "More than one value added for SINGLE: num values= {}", stat);
					return ((IComparableStat<?>) stat).min();

				case COUNT:
					CheckTools.check(stat instanceof ICountableStat, "Aggregation count cannot be calculated for {}", stat);
					return ((ICountableStat) stat).count();

				case EXISTS:
					CheckTools.check(stat instanceof ICountableStat, "Aggregation count cannot be calculated for {}", stat);
					return ((ICountableStat) stat).exists();

				case SUM:
					CheckTools.check(stat instanceof INumberStat, "Aggregation sum cannot be calculated for {}", stat);
					return ((INumberStat<?>) stat).sum();

				case AVG:
					CheckTools.check(stat instanceof INumberStat, "Aggregation avg cannot be calculated for {}", stat);
					return ((INumberStat<?>) stat).avg();

				default:
					throw new AssertionError();
			}
		}

		@Override
		public void reset() {
			// A new instance of the stat's own class replaces the old one, so the type chosen in
			// the constructor survives every reset.
			stat = ReflectTools.create(stat.getClass());
		}
	}

	/**
	 * Running per-partition values for ROW, RANK and DENSE_RANK. The caller must add values in
	 * sorted order and read get after each add. Example with values 5,5,7: ROW gives 1,2,3, RANK
	 * gives 1,1,3, and DENSE_RANK gives 1,1,2.
	 */
	static class TableAnalytical implements IAggregator<Object, Object> {
		ExprAnalytical.AnalyticalType aggrType;
		int num;
		int rank;
		Object prevVal;

		TableAnalytical(ExprAnalytical.AnalyticalType aggrType) {
			this.aggrType = aggrType;
		}

		/** Values are compared using {@link ObjectTools#equals}. */
		@Override
		public void add(Object val) {
			switch (aggrType) {
				case ROW:
					num++;
					break;

				case RANK:
					// num == 0 makes the first value after a reset always start a new rank, even
					// when it is null and prevVal is null.
					if (num == 0 || !ObjectTools.equals(val, prevVal)) {
						num++;
						rank = num;
						prevVal = val;
					} else {
						num++;
					}
					break;

				case DENSE_RANK:
					if (num == 0 || !ObjectTools.equals(val, prevVal)) {
						// For DENSE_RANK, num counts only distinct consecutive values, so rank has
						// no gaps.
						num++;
						rank = num;
						prevVal = val;
					}
					break;

				default:
					throw new AssertionError();
			}
		}

		@Override
		public Object get() {
			switch (aggrType) {
				case ROW:
					return num;

				case RANK:
					return rank;

				case DENSE_RANK:
					return rank;

				default:
					throw new AssertionError();
			}
		}

		@Override
		public void reset() {
			// Called by doSelectCols at each partition start so numbering restarts at 1.
			num = 0;
			rank = 0;
			prevVal = null;
		}
	}

	/**
	 * Each call returns a new TableAnalytical, with counters at zero, for the given type.
	 */
	public static IAggregator<?, ?> createAnalytical(ExprAnalytical.AnalyticalType aggrType) {
		return new TableAnalytical(aggrType);
	}

	/**
	 * The column type decides whether the aggregator uses number or comparable statistics.
	 */
	public static <T> IAggregator<T, Object> createAggregator(ExprAggregation.AggregationType aggrType, Type<T> colType) {
		return new TableAggregator(aggrType, colType);
	}

	// Create list of ColumnSelects from a list of column definitions (column index,
	// column name or ColumnSelect)
	static IList<ColumnSelect> createColumnSelects(ITableModel table, Object... colDefs) {
		// Integers and names become ExprRef selections by index. A ColumnSelect with isAll expands
		// to one reference per table column, in order, and any other argument type is rejected
		// through CheckTools.error.
		IList<ColumnSelect> columnSels = new GapList<>(colDefs.length);
		for (int c = 0; c < colDefs.length; c++) {
			Object colDef = colDefs[c];
			if (colDef instanceof Integer) {
				int colIndex = (Integer) colDef;
				columnSels.add(getColumnSelect(table, colIndex));
			} else if (colDef instanceof String) {
				String colName = (String) colDef;
				columnSels.add(getColumnSelect(table, colName));
			} else if (colDef instanceof ColumnSelect) {
				ColumnSelect cs = (ColumnSelect) colDef;
				if (cs.isAll()) {
					columnSels.addAll(createColumnSelectsAll(table));
				} else {
					columnSels.add(cs);
				}
			} else {
				CheckTools.error("Invalid argument type: {}", ObjectTools.getClass(colDef));
			}
		}
		return columnSels;
	}

	static IList<ColumnSelect> createColumnSelectsAll(ITableModel table) {
		int numCols = table.getNumCols();
		IList<ColumnSelect> css = new GapList<>(numCols);
		for (int i = 0; i < numCols; i++) {
			css.add(getColumnSelect(table, i));
		}
		return css;
	}

	static ColumnOrderBy[] createColumnOrderBys(Table table, Object... colDefs) {
		// Positions match the arguments one to one, since ColumnOrderBy has no all-columns
		// expansion.
		ColumnOrderBy[] columnSels = new ColumnOrderBy[colDefs.length];
		for (int c = 0; c < colDefs.length; c++) {
			Object colDef = colDefs[c];
			if (colDef instanceof Integer) {
				int colIndex = (Integer) colDef;
				columnSels[c] = getColumnOrderBy(table, colIndex);
			} else if (colDef instanceof String) {
				String colName = (String) colDef;
				columnSels[c] = getColumnOrderBy(table, colName);
			} else if (colDef instanceof ColumnOrderBy) {
				columnSels[c] = (ColumnOrderBy) colDef;
			} else {
				CheckTools.error("Invalid argument type: {}", ObjectTools.getClass(colDef));
			}
		}
		return columnSels;
	}

	/**
	 * Each result column's name and type come from the precedence rules in getColName and
	 * getColType below.
	 */
	static Table createResultTable(ITableModel table, IList<ColumnSelect> columnDefs) {
		Table dstTable = new Table();
		for (int c = 0; c < columnDefs.size(); c++) {
			ColumnSelect columnDef = columnDefs.get(c);
			String colName = getColName(table, columnDef);
			Type<?> colType = getColType(table, columnDef);
			dstTable.addCol(colName, colType);
		}
		return dstTable;
	}

	static ColumnSelect getColumnSelect(ITableModel table, String colName) {
		// The name is resolved to an index here, and the int overload then range-checks it.
		return getColumnSelect(table, table.getColIndex(colName));
	}

	static ColumnSelect getColumnSelect(ITableModel table, int colIndex) {
		CheckTools.check(colIndex >= 0 && colIndex < table.getNumCols());
		ExprRef colSel = ExprRef.of(colIndex);
		return ColumnSelect.of(colSel);
	}

	static ColumnOrderBy getColumnOrderBy(Table table, String colName) {
		return getColumnOrderBy(table, table.getColIndex(colName));
	}

	static ColumnOrderBy getColumnOrderBy(Table table, int colIndex) {
		CheckTools.check(colIndex >= 0 && colIndex < table.getNumCols());
		ExprRef colSel = ExprRef.of(colIndex);
		return ColumnOrderBy.of(colSel);
	}

	static String getColName(ITableModel table, ColumnSelect colDef) {
		// Name of column definition, then of expression, then of referenced column
		String colName = colDef.getName();
		if (colName != null) {
			return colName;
		}
		Expr expr = colDef.getExpression();
		colName = expr.getName();
		if (colName != null) {
			return colName;
		}
		// An unnamed definition must have a column reference, and checkNonNull fails otherwise.
		ColRef colRef = CheckTools.checkNonNull(expr.getColumnRef());
		return CheckTools.checkNonNull(getColName(table, colRef));
	}

	/**
	 * Type precedence: the definition's own type, then the expression's type, then the referenced
	 * column's type.
	 */
	static Type<?> getColType(ITableModel table, ColumnSelect colDef) {
		Type<?> colType = colDef.getType();
		if (colType != null) {
			return colType;
		}
		Expr expr = colDef.getExpression();
		colType = expr.getType();
		if (colType != null) {
			return colType;
		}
		ColRef colRef = CheckTools.checkNonNull(expr.getColumnRef());
		return CheckTools.checkNonNull(getColType(table, colRef));
	}

	/**
	 * Like the ColumnSelect overload, but an order definition supplies no type of its own, so the
	 * lookup starts at the expression.
	 */
	static Type<?> getColType(ITableModel table, ColumnOrderBy colDef) {
		Expr expr = colDef.getExpression();
		Type<?> colType = expr.getType();
		if (colType != null) {
			return colType;
		}
		ColRef colRef = CheckTools.checkNonNull(expr.getColumnRef());
		return CheckTools.checkNonNull(getColType(table, colRef));
	}
}
