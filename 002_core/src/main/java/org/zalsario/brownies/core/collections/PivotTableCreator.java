package org.zalsario.brownies.core.collections;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.function.Function;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.helper.GapLists;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.CollectionTools;
import org.zalsario.brownies.core.MathTools;
import org.zalsario.brownies.core.NumberTools;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.TypeTools;
import org.zalsario.brownies.core.function.IAggregator;
import org.zalsario.brownies.core.function.IFormatter;
import org.zalsario.brownies.core.strings.StringFormatter;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.core.validator.NumberFormatter;
import org.zalsario.brownies.core.values.IRecordModel;
import org.zalsario.brownies.core.values.IRecordType;
import org.zalsario.brownies.core.values.ITableModel;
import org.zalsario.brownies.core.values.Record;
import org.zalsario.brownies.core.values.Table;
import org.zalsario.brownies.core.values.TableQueries;
import org.zalsario.brownies.core.values.coldefs.ExprAggregation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a pivot grid from a table: distinct values of the column keys form the top header,
 * distinct values of the row keys form the left header, and each body cell aggregates the table
 * rows matching both.
 */
public class PivotTableCreator {

	//---+ Basic BuilderProperties +------------------------------------------------------------------

	/** Row keys. */
	List<String>  rowKeys  = GapList.create();
	/** Column keys . */
	List<String>  colKeys  = GapList.create();

	/** Columns keys should be sorted up to given array of columns. */
	List<String>  colKeysSort;
	/** If no colKeysSort is defined, then column keys are sorted by value. */
	boolean colKeysSortByValue;

	/** Row keys should be sorted up to given array of columns. */
	List<String>  rowKeysSort;
	/** If no rowKeysSort is defined, then row keys are sorted by value. */
	boolean rowKeysSortByValue;

	/** Cell value definitions. */
	List<CellValue>  cellValues  = GapList.create();

	/** Values are added column wise per row. */
	boolean cellValuesRowOrder = true;

	/**
	 * Create span grid, i.e. grid with merged cells for headers.
	 * Use {@link GridTools#applySpanForHeaders(IGrid, int, int)}.
	 */
	boolean createSpanGrid = false;

	/** Create title rows (i.e. repeat header rows for all key columns) so span grid can be applied. */
	boolean addTitleRows;

	/** Format for header cells. */
	String formatHeaderCells;

	/** Additional column comparing with previous column. */
	boolean addFactorCol = false;

	/** Additional row comparing with previous row. */
	boolean addFactorRow = false;

	/** Format for factor cells. */
	IFormatter<Number> factorFormatter = n -> TypeTools.format(n);

	//---+ Construction +----------------------------------------------------------------------------

	public PivotTableCreator() {
	}

	public PivotTableCreator setTable(ITableModel table) {
		this.table = table;
		return this;
	}

	public PivotTableCreator setRowKeys(List<String> rowKeys) {
		this.rowKeys = rowKeys;
		return this;
	}

	public PivotTableCreator setColKeys(List<String> colKeys) {
		this.colKeys = colKeys;
		return this;
	}

	public PivotTableCreator setColKeysSort(List<String> colKeysSort) {
		this.colKeysSort = colKeysSort;
		return this;
	}

	public PivotTableCreator setRowKeysSort(List<String> rowKeysSort) {
		this.rowKeysSort = rowKeysSort;
		return this;
	}

	public PivotTableCreator setCellKeys(List<String> cellKeys) {
		this.cellValues = cellKeys.stream().map(CellValue::new).collect(GapLists.toGapList());
		return this;
	}

	public PivotTableCreator setCellValues(List<CellValue> cellValues) {
		this.cellValues = cellValues;
		return this;
	}

	public PivotTableCreator setCellValuesRowOrder(boolean cellValuesRowOrder) {
		this.cellValuesRowOrder = cellValuesRowOrder;
		return this;
	}

	public PivotTableCreator setCreateSpanGrid(boolean createSpanGrid) {
		this.createSpanGrid = createSpanGrid;
		return this;
	}

	public PivotTableCreator setFormatHeaderCells(String formatHeaderCells) {
		this.formatHeaderCells = formatHeaderCells;
		return this;
	}

	public PivotTableCreator setAddTitleRows(boolean addTitleRows) {
		this.addTitleRows = addTitleRows;
		return this;
	}

	public PivotTableCreator setAddFactorCol(boolean addFactorCol) {
		this.addFactorCol = addFactorCol;
		return this;
	}

	public PivotTableCreator setAddFactorRow(boolean addFactorRow) {
		this.addFactorRow = addFactorRow;
		return this;
	}

	public PivotTableCreator setFactorFormatter(NumberFormatter<Number> factorFormatter) {
		this.factorFormatter = factorFormatter;
		return this;
	}

	//---+ Create +-----------------------------------------------------------------------------------

	/**
	 * Value for a specific cell for given aggregation.
	 */
	public static class CellValue {

		/** Column key used if no {@link #valueFunction} is set (not used for COUNT/EXISTS). */
		String colKey;

		/**
		 * Alternative to {@link #colKey} is using an arbitrary {@link #valueFunction}.
		 */
		Function<IRecordModel, Object> valueFunction;

		IAggregator<Object, Object> aggregator;

		/** Aggregation to use, SINGLE by default. */
		ExprAggregation.AggregationType aggrType = ExprAggregation.AggregationType.SINGLE;

		public CellValue() {
		}

		public CellValue(String colKey) {
			this.colKey = colKey;
		}

		public CellValue setValueFunction(Function<IRecordModel, Object> valueFunction) {
			this.valueFunction = valueFunction;
			return this;
		}

		public CellValue setAggrType(ExprAggregation.AggregationType aggrType) {
			this.aggrType = aggrType;
			return this;
		}

		public CellValue setAggregator(IAggregator<?, ?> aggregator) {
			this.aggregator = (IAggregator<Object, Object>) aggregator;
			return this;
		}
	}

	static class CellValueImpl {
		/** Column index, -1 for COUNT/EXISTS or if a value function is used. */
		int col;

		Function<IRecordModel, Object> valueFunction;

		IAggregator<Object, Object> aggregator;

		ExprAggregation.AggregationType aggrType;
	}

	static final Logger LOG = LoggerFactory.getLogger(PivotTableCreator.class);

	ITableModel table;

	public PivotTable<Object> create() {
		IGrid<Object> grid = createGrid();
		PivotTable<Object> pt = new PivotTable<>();
		pt.grid = grid;
		pt.rowKeys = rowKeys;
		pt.colKeys = colKeys;
		return pt;
	}

	@SuppressWarnings("unchecked")
	IGrid<Object> createGrid() {
		// Create headers on top and on left
		Grid<Object> grid = new Grid<>();
		// The header rows and columns take one line per key, so the body starts after them; with
		// no column keys the body starts at row 0.
		int startRow = colKeys.size();
		int startCol = rowKeys.size();

		Tree<Object> colHeader = getHeaderTree(table, colKeys, colKeysSort, colKeysSortByValue);
		addTreeToGrid(grid, colHeader, startCol, 0, true);

		Tree<Object> rowHeader = getHeaderTree(table, rowKeys, rowKeysSort, rowKeysSortByValue);
		addTreeToGrid(grid, rowHeader, 0, startRow, false);

		grid.put(startRow, startCol, null);

		IList<String> valKeys = table.getColNames();
		// Value keys are all columns not used as row or column keys. Removal works on the list
		// returned by getColNames, which is not read afterwards.
		valKeys.removeAll(colKeys);
		valKeys.removeAll(rowKeys);

		int cellValuesCol = 1;
		int cellValuesRow = 1;
		// Insert extra columns/rows to create added columns/rows
		List<CellValueImpl> cvis = cellValues.stream().map(this::createCellValueImpl).collect(GapLists.toGapList());
		if (cvis.size() > 1) {
			if (cellValuesRowOrder) {
				cellValuesCol = cvis.size();
				// Insert additional columns
				int add = cellValuesCol - 1;
				// Each existing body column is duplicated add times right after itself, so every
				// key column becomes a block of cvis.size() columns. With 3 body columns and 2
				// cell values, col moves 2, 4, 6 and the grid gains 3 columns.
				int values = grid.getNumCols() - startCol;
				int col = startCol;
				for (int i = 0; i < values; i++) {
					for (int j = 0; j < add; j++) {
						IList<Object> cells = grid.getCol(col + j);
						grid.addCol(col + j + 1, cells);
					}
					col = col + add + 1;
				}
			} else {
				cellValuesRow = cvis.size();
				// Insert additional rows
				int add = cellValuesRow - 1;
				// This is the same block expansion as for columns, applied to rows when cell
				// values are stacked vertically.
				int values = grid.getNumRows() - startRow;
				int row = startRow;
				for (int i = 0; i < values; i++) {
					for (int j = 0; j < add; j++) {
						IList<Object> cells = grid.getRow(row + j);
						grid.addRow(row + j + 1, cells);
					}
					row = row + add + 1;
				}
			}
		}

		// For each cell we create a new table containing all table rows which match the current cell keys
		for (int x = startCol; x < grid.getNumCols(); x += cellValuesCol) {
			for (int y = startRow; y < grid.getNumRows(); y += cellValuesRow) {
				// For each cell: Get table from key values
				Record rec = new Record();
				for (int rk = 0; rk < rowKeys.size(); rk++) {
					String key = rowKeys.get(rk);
					// Key values are read from the header cells of this row and column, so the
					// header must be filled in before formatHeaderCells replaces them with
					// strings.
					Object value = grid.getElem(y, rk);
					rec.addField(key, value);
				}
				for (int ck = 0; ck < colKeys.size(); ck++) {
					String key = colKeys.get(ck);
					Object value = grid.getElem(ck, x);
					rec.addField(key, value);
				}
				Object val = null;
				// The matching subtable is built once per block and shared by all cell values in
				// that block.
				Table tab = getTable(table, rec);
				for (int i = 0; i < cvis.size(); i++) {
					CellValueImpl cvi = cvis.get(i);
					try {
						int cx = x;
						int cy = y;
						if (cellValuesRowOrder) {
							cx += i;
						} else {
							cy += i;
						}
						val = getValue(cvi, tab);
						grid.set(cy, cx, val);
					} catch (Exception e) {
						String err = StringFormatter.format("Error for cell x={}/y={}", x, y);
						throw new IllegalArgumentException(err, e);
					}
				}
			}
		}

		// Formatting runs after all values are computed because the header values are needed
		// unformatted as lookup keys above.
		if (formatHeaderCells != null) {
			// Format row keys
			for (int rk = 0; rk < rowKeys.size(); rk++) {
				String key = rowKeys.get(rk);
				for (int r = startRow; r < grid.getNumRows(); r++) {
					Object val = grid.getElem(r, rk);
					String str = StringFormatter.format(formatHeaderCells, key, val);
					grid.set(r, rk, str);
				}
			}

			// Format col keys
			for (int ck = 0; ck < colKeys.size(); ck++) {
				String key = colKeys.get(ck);
				for (int c = startCol; c < grid.getNumCols(); c++) {
					Object val = grid.getElem(ck, c);
					String str = StringFormatter.format(formatHeaderCells, key, val);
					grid.set(ck, c, str);
				}
			}
		}

		if (addFactorCol || addFactorRow) {
			// nc and nr count body columns and rows before any factor columns or rows are
			// inserted.
			int nc = grid.getNumCols() - startCol;
			int nr = grid.getNumRows() - startRow;
			if (addFactorCol) {
				// Add factors for all columns
				int sc = -1;
				for (int c = 0; c < nc; c++) {
					// cc: column at right side
					// col: column to be added between cc-1 and cc
					// reference column sc is used if c > 0
					int cc = startCol + 2 * c;

					// sc stays on the first column of the current outer header group, so each
					// factor compares a column with the first column of its group, not with its
					// neighbour.
					if (isColChanged(grid, cc)) {
						sc = cc;
					}

					int col = cc + 1;
					grid.addCol(col);

					// Grid values in span grid of leading cells for last columns of existing header
					if (createSpanGrid) {
						for (int r = 0; r < startRow; r++) {
							grid.set(r, col, grid.getElem(r, col - 1));
						}
					}

					for (int r = 0; r < nr; r++) {
						int row = startRow + r;
						// The factor is value(col-1) divided by value(sc). For the reference
						// column itself the factor is 1.
						setFactor(grid, row, sc, row, col - 1, row, col);
					}
				}
			}
			if (addFactorRow) {
				// Add factors for all rows
				int sr = -1;
				for (int r = 0; r < nr; r++) {
					// rr: row at lower side
					// row: row to be added between rr-1 and rr
					// reference row sr is used if r > 0
					int rr = startRow + 2 * r;

					if (isRowChanged(grid, rr)) {
						sr = rr;
					}

					int row = rr + 1;
					grid.addRow(row);

					// Grid values in span grid of leading cells for last row of existing header
					if (createSpanGrid) {
						for (int c = 0; c < startCol; c++) {
							grid.set(row, c, grid.getElem(row - 1, c));
						}
					}

					for (int c = 0; c < nc; c++) {
						int col = startCol + c;
						if (addFactorCol) {
							// If factor columns were added, original column c is at startCol +
							// 2*c. Factor rows then also get factors computed over the
							// factor-column cells, so those cells must hold Numbers.
							col = col + c;
						}
						setFactor(grid, sr, col, row - 1, col, row, col);
					}
				}
			}
		}

		if (addTitleRows) {
			// Insert repeated titles rows
			grid.addRows(0, colKeys.size());

			// Row keys
			for (int rk = 0; rk < rowKeys.size(); rk++) {
				String key = rowKeys.get(rk);
				grid.set(0, rk, key);
			}

			// Col keys
			int endCol = createSpanGrid ? grid.getNumCols() : rowKeys.size() + 1;
			for (int c = rowKeys.size(); c < endCol; c++) {
				for (int ck = 0; ck < colKeys.size(); ck++) {
					String key = colKeys.get(ck);
					grid.set(ck, c, key);
				}
			}
		}

		// Create span grid
		IGrid<Object> igrid = grid;
		if (createSpanGrid) {
			// Title rows double the header height, because each column key occupies one title row
			// and one value row.
			int headerRows = colKeys.size() * (addTitleRows ? 2 : 1);
			igrid = GridTools.applySpanForHeaders(grid, headerRows, rowKeys.size());
		}
		return igrid;
	}

	/**
	 * Computes the ratio value(r1,c1) / value(r0,c0) and writes it formatted to (r,c). Both source
	 * cells must hold Numbers of the same class.
	 */
	void setFactor(Grid<Object> grid, int r0, int c0, int r1, int c1, int r, int c) {
		Number n0 = (Number) grid.getElem(r0, c0);
		Number n1 = (Number) grid.getElem(r1, c1);
		if (n0 == null || n1 == null) {
			grid.set(r, c, null);
			return;
		}
		Number n = divide(n1, n0);
		String s = factorFormatter.format(n);
		grid.set(r, c, s);
	}

	/**
	 * The check that both values have the same class is only enforced with assertions on. Double
	 * division gives Infinity or NaN for zero divisors; the BigDecimal behaviour depends on
	 * MathTools.divide.
	 */
	Number divide(Number n0, Number n1) {
		assert n0.getClass() == n1.getClass();

		// Type widening
		if (!(n0 instanceof BigDecimal)) {
			// BigDecimal: used as is
			// BigInteger: converted to BigDecimal
			// Other numbers: converted to Double
			if (n0 instanceof BigInteger) {
				n0 = NumberTools.toBigDecimal((BigInteger) n0);
				n1 = NumberTools.toBigDecimal((BigInteger) n1);
			} else {
				n0 = n0.doubleValue();
				n1 = n1.doubleValue();
			}
		}

		return MathTools.divide(n0, n1);
	}

	boolean isRowChanged(Grid<Object> grid, int row) {
		int startRow = colKeys.size();
		// Rows within the header, and the first body row, always start a new reference group.
		if (row <= startRow) {
			return true;
		} else {
			int startCol = rowKeys.size();
			// The last row key is left out, so a change only in the innermost key keeps the same
			// reference row.
			for (int c = 0; c < startCol - 1; c++) {
				if (!ObjectTools.equals(grid.getElem(row, c), grid.getElem(row - 2, c))) {
					return true;
				}
			}
			return false;
		}
	}

	boolean isColChanged(Grid<Object> grid, int col) {
		int startCol = rowKeys.size();
		if (col <= startCol) {
			return true;
		} else {
			int startRow = colKeys.size();
			for (int r = 0; r < startRow - 1; r++) {
				if (!ObjectTools.equals(grid.getElem(r, col), grid.getElem(r, col - 2))) {
					return true;
				}
			}
			return false;
		}
	}

	CellValueImpl createCellValueImpl(CellValue cv) {
		CellValueImpl cvi = new CellValueImpl();

		cvi.valueFunction = cv.valueFunction;
		cvi.aggrType = cv.aggrType;

		// Determine aggregation column
		// (not required for COUNT and EXISTS)
		int cellCol = -1;
		String cellColKey = null;
		// COUNT and EXISTS use only the row count, so they need no column and keep col = -1.
		if (cv.aggrType == ExprAggregation.AggregationType.EXISTS || cv.aggrType == ExprAggregation.AggregationType.COUNT) {
			cellCol = -1;
		} else {
			cellColKey = cv.colKey;
			if (cellCol == -1 && cv.valueFunction == null) {
				// With a value function, no column is resolved, and the aggregator is created for
				// a number type (SUM, AVG) or Type.OBJECT_TYPE.
				cellCol = table.indexOfCol(cellColKey);
				CheckTools.check(cellCol != -1, "Unknown column: {}", cellColKey);
			}
		}

		// Use given aggregator or create one for the aggregation type
		cvi.aggregator = cv.aggregator;
		if (cvi.aggregator == null) {
			if (cellCol != -1) {
				Type<Object> colType = (Type<Object>) table.getColType(cellCol);
				cvi.aggregator = TableQueries.createAggregator(cv.aggrType, colType);
			} else {
				boolean number = (cv.aggrType == ExprAggregation.AggregationType.SUM || cv.aggrType == ExprAggregation.AggregationType.AVG);
				cvi.aggregator = TableQueries.createAggregator(cv.aggrType, (Type<Object>) (number ? Type.BIG_DECIMAL_TYPE : Type.OBJECT_TYPE));
			}
		}

		cvi.col = cellCol;

		return cvi;
	}

	@SuppressWarnings("unchecked")
	Object getValue(CellValueImpl cvi, Table tab) {
		// Offer all table values to aggregator
		cvi.aggregator.reset();
		for (int r = 0; r < tab.getNumRows(); r++) {
			Object v;
			if (cvi.valueFunction == null) {
				if (cvi.col == -1) {
					// COUNT/EXISTS
					v = r;
				} else {
					v = tab.getElem(r, cvi.col);
				}
			} else {
				Record re = tab.getRow(r);
				v = cvi.valueFunction.apply(re);
			}
			cvi.aggregator.add(v);
		}
		Object val = cvi.aggregator.get();
		val = map(cvi, val);

		return val;
	}

	Object map(CellValueImpl cvi, Object obj) {
		// Show no value for EXISTS if value does not exist
		if (cvi.aggrType == ExprAggregation.AggregationType.EXISTS) {
			Boolean val = (Boolean) obj;
			// EXISTS false and COUNT 0 are shown as empty cells (null) rather than false or 0.
			return (val != null && val) ? val : null;
		} else if (cvi.aggrType == ExprAggregation.AggregationType.COUNT) {
			// Show no value for COUNT if count=0
			Integer val = (Integer) obj;
			return (val != null && val != 0) ? val : null;
		} else {
			return obj;
		}
	}

	//---+ Trees +-----------------------------------------------------------------------------------

	static <T> void addTreeToGrid(Grid<T> grid, Tree<T> tree, int x, int y, boolean horz) {
		int dx = 0;
		int dy = 0;
		Tree<T> node = tree.getFirstChild();
		while (node != null) {
			if (horz) {
				grid.put(y + dy, x + dx, node.getValue());
				if (dx > 0) {
					for (int i = 0; i < dy; i++) {
						if (grid.getElem(y + i, x + dx) == null) {
							grid.set(y + i, x + dx, grid.getElem(y + i, x + dx - 1));
						}
					}
				}
			} else {
				grid.put(y + dx, x + dy, node.getValue());
				if (dx > 0) {
					for (int i = 0; i < dy; i++) {
						if (grid.getElem(y + dx, x + i) == null) {
							grid.set(y + dx, x + i, grid.getElem(y + dx - 1, x + i));
						}
					}
				}
			}

			TreeTools.NextElement<Tree<T>> next = TreeTools.iterateNextElement(node);
			if (next == null) {
				break;
			}
			dx += next.getDx();
			dy += next.getDy();
			node = next.getNode();
		}
	}

	/**
	 * Builds a tree with a null root whose levels hold the distinct values of each key in order.
	 * With no keys it returns only the root, which adds nothing to the grid.
	 */
	Tree<Object> getHeaderTree(ITableModel table, List<String> colKeys, List<String> colKeysSort, boolean colKeysSortByValue) {
		Tree<Object> tree = new Tree<>(null);
		if (colKeys.isEmpty()) {
			return tree;
		}

		if (colKeysSort != null) {
			// Override implicit sort by values
			table = TableQueries.selectSort(table, colKeysSort.toArray());
		}
		doGetHeaderTree(table, colKeys, tree);

		// If no colKeysSort given, sort by values
		if ((colKeysSort == null) && colKeysSortByValue) {
			tree.sortChildrenByValue(true);
		}

		return tree;
	}

	void doGetHeaderTree(ITableModel table, List<String> colKeys, Tree<Object> tree) {
		IList<String> keys = GapList.create(colKeys);
		// Keys are copied so that removing the first key does not change the caller's list during
		// recursion.
		String colKey = keys.removeFirst();
		int col = table.indexOfCol(colKey);
		CheckTools.check(col != -1, "Column does not exist: {}", colKey);

		List<Object> colValues = CollectionTools.getDistinct(table.getCol(col));
		for (Object colValue : colValues) {
			Tree<Object> t2 = new Tree<>(colValue);
			tree.addNode(t2);

			// Select subtable for next column keys
			Table t = getTable(table, colKey, colValue);

			if (!keys.isEmpty()) {
				// Recurse
				doGetHeaderTree(t, keys, t2);
			}
		}
	}

	//---+ Records +---------------------------------------------------------------------------------

	public static Table getTable(ITableModel t, Object... keyValues) {
		// keyValues alternate name, value. Every row equal on all given keys is copied into a new
		// table of the same record type; an empty key list matches every row.
		Object[] idxVals = getIndexValues(t.getRecordType(), keyValues);

		Table tt = new Table(t.getRecordType());
		for (int r = 0; r < t.getNumRows(); r++) {
			Record rec = t.getRow(r);
			if (equalByIndexValues(rec, idxVals)) {
				tt.addRow(rec);
			}
		}

		return tt;
	}

	/**
	 * Returns the only table column missing from rec. Fails if none is missing or more than one is
	 * missing.
	 */
	static String getUndefinedCol(ITableModel t, IRecordModel rec) {
		String col = null;
		for (int c = 0; c < t.getNumCols(); c++) {
			String name = t.getColName(c);
			if (rec.indexOfName(name) == -1) {
				CheckTools.check(col == null, "More than one column not defined: {}, {}", col, name);
				col = name;
			}
		}
		CheckTools.check(col != null, "No column not defined");
		return col;
	}

	static Table getTable(ITableModel t, IRecordModel rec) {
		Object[] idxVals = getIndexValues(t.getRecordType(), rec);

		Table tt = new Table(t.getRecordType());
		for (int r = 0; r < t.getNumRows(); r++) {
			Record rr = t.getRow(r);
			if (equalByIndexValues(rr, idxVals)) {
				tt.addRow(rr);
			}
		}

		return tt;
	}

	public static void deleteRecords(Table t, IRecordModel rec) {
		Object[] idxVals = getIndexValues(t.getRecordType(), rec);

		for (int r = 0; r < t.getNumRows(); r++) {
			Record rr = t.getRow(r);
			if (equalByIndexValues(rr, idxVals)) {
				t.removeRow(r);
				// Steps back after a removal so the row that shifted into index r is checked too.
				r--;
			}
		}
	}

	static Record getRecord(ITableModel t, IRecordModel rec) {
		Object[] idxVals = getIndexValues(t.getRecordType(), rec);

		for (int r = 0; r < t.getNumRows(); r++) {
			Record rr = t.getRow(r);
			if (equalByIndexValues(rr, idxVals)) {
				return rr;
			}
		}
		return null;
	}

	static Record getRecord(ITableModel t, Object... keyValues) {
		Object[] idxVals = getIndexValues(t.getRecordType(), keyValues);

		for (int r = 0; r < t.getNumRows(); r++) {
			Record rec = t.getRow(r);
			if (equalByIndexValues(rec, idxVals)) {
				return rec;
			}
		}
		return null;
	}

	static Object[] getIndexValues(IRecordType rt, IRecordModel rec) {
		// The result is laid out as pairs of column index and expected value, the format
		// equalByIndexValues expects.
		Object[] idxVals = new Object[2 * rec.getNumElems()];
		for (int i = 0; i < rec.getNumElems(); i++) {
			String key = rec.getName(i);
			int index = CheckTools.checkNe(rt.indexOfName(key), -1, "Colum not found: " + key);
			idxVals[2 * i] = index;
			idxVals[2 * i + 1] = rec.getObject(i);
		}
		return idxVals;
	}

	static Object[] getIndexValues(IRecordType rt, Object... keyValues) {
		Record.checkKeyValues(keyValues);
		// Only even positions are filled; the check on keyValues is expected to reject odd-length
		// input.
		Object[] idxVals = new Object[keyValues.length];
		for (int i = 0; i < keyValues.length / 2; i++) {
			String key = (String) keyValues[2 * i];
			int index = CheckTools.checkNe(rt.indexOfName(key), -1, "Colum not found: " + key);
			idxVals[2 * i] = index;
			idxVals[2 * i + 1] = keyValues[2 * i + 1];
		}
		return idxVals;
	}

	static boolean equalByIndexValues(IRecordModel r, Object... idxVals) {
		for (int i = 0; i < idxVals.length; i += 2) {
			int idx = (Integer) idxVals[i];
			Object val = idxVals[i + 1];
			Object elem = r.getObject(idx);
			// A null in idxVals matches only a null field.
			if (!ObjectTools.equals(val, elem)) {
				return false;
			}
		}
		return true;
	}

}
