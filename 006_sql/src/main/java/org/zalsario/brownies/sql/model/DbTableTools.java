package org.zalsario.brownies.sql.model;

import java.util.List;
import java.util.function.Function;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.Key1List;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.graph.Graph;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.core.values.Record;
import org.zalsario.brownies.core.values.RecordType;
import org.zalsario.brownies.core.values.RecordTypeBuilder;
import org.zalsario.brownies.core.values.RecordTypeTools;
import org.zalsario.brownies.core.values.Table;
import org.zalsario.brownies.core.values.TableTools;
import org.zalsario.brownies.sql.SqlConnection;
import org.zalsario.brownies.sql.parser.SqlBuilder;
import org.zalsario.brownies.sql.parser.TableQuery;

// TODO: if delete fails with error e.g. "referential constraint violation: parent key not found (ALL_DELTA)" -> automatically query
// children of table?

// TODO: think about only generate legal SQL statements for each dbms

public class DbTableTools {

	// TODO:
	// - tableRowsList should be a Map (Key2List?)
	// - add a trigger key function to KeyList, we need: map.getKey1(el)?
	// - query/fetch functions should return PageList (with conversion function)
	// - add ability to JdbcConnection/TableQuery to set page size, fetch all rows and convert

	// TODO: add con.remove(StringList delete, StringTable conditionTable)

	// TODO: improved solution -> better queries
	// Deletions never done on database level but only in memory + single statement later. To reduce number of refreshes, statements
	// are executed if a select statement is to be queried (deletions made with elements in memory) or at the end

	// TODO: how to return result etc.?
	// Solution: use helper class which goes
	// DbTableTools - fetchAncestor(T) / fetchAncestor(N) / fetchDescendant(T) / fetchDescendant(N) etc. .values() .keys().save()
	// .saveMerge() .delete() .deleteOrphans() ...
	// -> T = cascade ancestors, N = null ancestors, search in ancestors by e.g. searching column name (using hash map? expensive for
	// fetch all type fetches)

	// TODO: eventually support self+full ancestors and descendants, but the later can be achieved by doing full-ancestors from
	// full-descendants list afterwards
	// TODO: allow specifying the table which is 'self'

	// TODO: allow more refined fetching using columns/condition
	// "user.status = 'DEL' deletes 'logon', 'msg', ..."
	// Solution: allow condition instead string "table.column<compare operator><value>" for first rows of found
	// foreignkeys...lateron, as separate statement;

	/* package */ SqlConnection conn;

	/** Rows of a table, optionally found by following a foreign key */
	public static class TableRows {
		DbTable table;
		ForeignKey fk;
		Table rows;

		public TableRows(DbTable dt, Table rows) {
			this.table = dt;
			this.rows = rows;
		}

		public TableRows(DbTable dt, Table rows, ForeignKey fk) {
			this.table = dt;
			this.rows = rows;
			this.fk = fk;
		}

		public DbTable getDbTable() {
			return table;
		}

		public ForeignKey getForeignKey() {
			return fk;
		}

		public Table getRows() {
			return rows;
		}

		public void setRows(Table rows) {
			this.rows = rows;
		}

		@Override
		public String toString() {
			return "TableRows: " + table;
		}
	}

	List<TableRows> tableRowsList = GapList.create();

	/** Optional table query for primary key columns */
	TableQuery tableQuery;

	/** Number of ancestor levels */
	int fetchAncestors = 0;

	/** Self element */
	boolean fetchSelf = false;

	/** Number of descendants levels */
	int fetchDescendants = 0;

	public DbTableTools(SqlConnection conn) {
		this.conn = CheckTools.checkNonNull(conn, "conn");
	}

	public SqlConnection getConnection() {
		return conn;
	}

	// TODO: order params (rejoin with order of fetches)
	public DbTableTools setSource(TableQuery tq) {
		this.tableQuery = tq;
		// The two sources are exclusive, and setting one clears the other.
		this.tableRowsList = null;
		return this;
	}

	public DbTableTools setSource(List<TableRows> tableRowsList) {
		this.tableRowsList = new GapList<>(tableRowsList);
		this.tableQuery = null;
		return this;
	}

	public DbTableTools setFetchSelf() {
		this.fetchSelf = true;
		return this;
	}

	public DbTableTools setFetchChildren() {
		this.fetchDescendants = 1;
		return this;
	}

	public DbTableTools setFetchDescendants() {
		this.fetchDescendants = -1;
		return this;
	}

	public DbTableTools setFetchParents() {
		this.fetchAncestors = 1;
		return this;
	}

	public DbTableTools setFetchAncestors() {
		this.fetchAncestors = -1;
		return this;
	}

	/**
	 * For both level counters, 0 means none, -1 means unlimited, and a positive value is the
	 * number of levels still to fetch. getTableRows counts down a copy of a positive counter once
	 * per processed level.
	 */
	void setFetch(int fetchAncestors, boolean fetchSelf, int fetchDescendants) {
		this.fetchAncestors = fetchAncestors;
		this.fetchSelf = fetchSelf;
		this.fetchDescendants = fetchDescendants;
	}

	// -------------------------------------------------------------------------
	//
	// -------------------------------------------------------------------------

	// TODO: this will be KeyMap or similar
	GapList<TableRows> todo = new GapList<>();
	/**
	 * Keyed by table name, so there is one entry per table and all rows found for that table are
	 * merged into it.
	 */
	Key1List<TableRows, String> done = new Key1List.Builder<TableRows, String>().withKey1Map(new Function<TableRows, String>() {
		@Override
		public String apply(TableRows tr) {
			return tr.getDbTable().getName();
		}
	}).build();

	public void deleteSetNull() {
		// Only direct children are fetched. Their foreign key columns are overwritten with the
		// values of a freshly created record, and then the source rows from tableRowsList are
		// deleted.
		setFetch(0, false, 1);
		getTableRows();
		for (TableRows src : tableRowsList) {
			setNull(getChildren(src));
		}
		delete(tableRowsList);
	}

	public void deleteCascade() {
		// Self plus all descendants are fetched, and delete walks them backwards.
		setFetch(0, true, -1);
		List<TableRows> trs = getTableRows();
		delete(trs);
	}

	/** Only fetch self elements. */
	public List<TableRows> getSelf() {
		setFetch(0, true, 0);
		return getTableRows();
	}

	/** Fetch self + child elements. */
	public List<TableRows> getChildren(boolean includeSelf) {
		setFetch(0, includeSelf, 1);
		return getTableRows();
	}

	/** Fetch self + all descendants. */
	public List<TableRows> getDescendants(boolean includeSelf) {
		setFetch(0, includeSelf, -1);
		return getTableRows();
	}

	/** Fetch self + parent elements. */
	public List<TableRows> getParents(boolean includeSelf) {
		setFetch(1, includeSelf, 0);
		return getTableRows();
	}

	/** Fetch self + all ancestors. */
	public List<TableRows> getAncestors(boolean includeSelf) {
		setFetch(-1, includeSelf, 0);
		return getTableRows();
	}

	// TODO: here we would specify what should be done with data,
	// e.g. delete, set to null, delete without foreign key references
	// we can set specific ancestors+descendants or dynamic ones(->eg conditions of initial table)
	// TODO: in principal this is an algorithm, so maybe create a subclass

	// -------------------------------------------------------------------------
	//
	// -------------------------------------------------------------------------

	void delete(List<TableRows> trs) {
		// Rows are deleted in reverse order of discovery. Rows found through child foreign keys
		// were appended after the rows they reference, so they are removed first.
		for (int i = trs.size() - 1; i >= 0; i--) {
			TableRows tr = trs.get(i);

			String table = tr.getDbTable().getName();
			Table where = tr.getRows();

			for (int r = where.getNumRows() - 1; r >= 0; r--) {
				conn.deleteRow(table, where.getRow(r));
			}

		}
	}

	void setNull(List<TableRows> trs) {
		for (TableRows tr : trs) {

			String table = tr.getDbTable().getName();
			Table where = tr.getRows();
			ForeignKey fk = tr.getForeignKey();
			RecordType rt = getFkColsType(fk);
			Record values = new Record(rt);

			conn.updateRows(table, where, values);

		}
	}

	/**
	 * Adds missing FK columns to record.
	 */
	RecordType addFkCols(RecordType rec, DbTable dt) {
		// Example: PK (ID) with foreign keys (DEPT_ID) and (DEPT_ID, ORG_ID) gives ID, DEPT_ID,
		// ORG_ID. A name already present keeps its first position and type. Without foreign keys
		// the input type is returned unchanged.
		IList<ForeignKey> fks = dt.getForeignKeys();
		if (!fks.isEmpty()) {
			RecordTypeBuilder rtb = new RecordTypeBuilder();
			rtb.add(rec);
			for (ForeignKey fk : fks) {
				rec = getFkColsType(fk);
				for (int i = 0; i < rec.getNumElems(); i++) {
					String n = rec.getName(i);
					if (rtb.indexOfName(n) == -1) {
						rtb.add(n, rec.getType(i));
					}
				}
			}
			rec = rtb.toRecordType();
		}
		return rec;
	}

	/**
	 * Extends rows by FK columns.
	 */
	void extend(TableRows tr, RecordType rec) {
		// TODO: build query so that we can use query cache
		TableQuery tableQuery = new TableQuery().setSelect(rec).setFrom(tr.getDbTable().getName()).setWhere(tr.getRows());
		Table t = conn.queryTable(tableQuery.getStatement(conn));
		tr.setRows(t);
	}

	// TODO: right now any complex operation simply executed immediately (also deletion)
	// TODO: 2 stages:
	// 1. list all found records and do all deletions and updates afterwards
	// 2. do a deletion/update where record occurs the final time (use a queue with new/updated record and always by id try if
	// it already exists -> replace or else insert)
	public List<TableRows> getTableRows() {
		todo.clear();
		done.clear();

		List<TableRows> trl = tableRowsList;
		if (tableQuery != null) {
			// The fetched rows are kept as source rows, so deleteSetNull can delete them
			trl = tableRowsList = GapList.create();
			// If table query involved, create TableRows from its selected columns
			// TableQuery -> get primary keys / foreign keys -> set select records

			String name = conn.convertMetaName(tableQuery.getFrom());
			DbTable dt = conn.getSchema().getTable(name);

			// The source query is issued again, selecting only primary key columns, plus foreign
			// key columns when ancestors are wanted, because getParents needs them to build parent
			// keys.
			RecordType rec = DbTableTools.getPkColsType(dt);

			if (fetchAncestors != 0) {
				// fetch also foreign key columns, first: add columns
				rec = addFkCols(rec, dt);
			}

			// TODO: TableQuery without from or select -> internally always set them

			TableQuery tq = new TableQuery(tableQuery).setSelect(rec);
			Table table = conn.queryTable(tq.getStatement(conn));
			trl.add(new TableRows(dt, table));
		}

		// new TableRows list so that we can delete records in trl later
		for (TableRows tableRows : trl) {
			Table t = tableRows.getRows();
			TableRows tr = new TableRows(tableRows.getDbTable(), t);
			todo.add(tr);
		}

		// TODO: remove table dependency, instead depend only on columns (part of FK once...)
		// TODO: however, can we log steps how we descended, so that we can delete later (only used for delete if we can delete in
		// proper order)

		int descendants = fetchDescendants;
		int ancestors = fetchAncestors;
		int levelSize = todo.size();
		while (true) {
			if (levelSize == 0) {
				// All work items of a level are processed
				if (descendants > 0) {
					descendants--;
				}
				if (ancestors > 0) {
					ancestors--;
				}
				levelSize = todo.size();
			}
			TableRows work = todo.poll();
			if (work == null) {
				break;
			}
			levelSize--;

			// Start rows enter done only when fetchSelf is set. Rows reached through a foreign key
			// always do.
			if (work.getForeignKey() != null || fetchSelf) {
				// Remove found records from work using done
				TableRows merge = done.getByKey1(work.getDbTable().getName());
				if (merge != null) {
					// Table exists already -> add missing records to it

					RecordType mergeType = merge.getRows().getRecordType();
					if (work.getRows().getNumRows() > 0 && !work.getRows().getRecordType().getNames().equals(mergeType.getNames())) {
						// Rows reached on another path are queried with the columns of the table's rows
						extend(work, mergeType);
					}
					Table add = TableTools.minus(work.getRows(), merge.getRows());
					if (add.getNumRows() <= 0) {
						// No new records -> discontinue recursion
						continue;
					} else {
						// TODO: not sure if correct
						Table t = TableTools.union(merge.getRows(), add);
						merge.rows = t;
						// Rows that reference a table found later move with their entry behind it, so
						// they are deleted before its rows
						TableRows ref = work.getForeignKey() != null ? done.getByKey1(work.getForeignKey().getRefTable().getName()) : null;
						if (ref != null && done.indexOf(ref) > done.indexOf(merge)) {
							done.remove(merge);
							done.add(merge);
						}
						// We only handle additional records from work
						work.rows = add;
					}
				} else {
					// Table does not yet exists -> add to done
					done.add(work);
				}
			}

			List<TableRows> adds = GapList.create();

			if (descendants == -1 || descendants > 0) {
				adds.addAll(getChildren(work));
			}

			if (ancestors == -1 || ancestors > 0) {
				adds.addAll(getParents(work));
			}

			todo.addAll(adds);
		}

		// The returned list is the done field itself, and the next call to getTableRows clears it.
		// Copy the result if it must outlive that call.
		return done;
	}

	// TODO: we need table of primary key records of child (link checking)
	// TODO: we have to rebuild the rows for self fk so that descendents (recursively) retrieve correct rows and delete
	// from->to items accordingly
	List<TableRows> getChildren(TableRows rows) {
		GapList<TableRows> adds = new GapList<>();

		DbTable table = rows.getDbTable();

		boolean hasSelfFk = hasSelfFk(table);

		for (ForeignKey fk : table.getRefForeignKeys()) {
			Table where = new Table(rows.getRows());
			// Replace column names by columns of referencing table
			for (int c = 0; c < where.getNumCols(); c++) {
				String colName = where.getColName(c);
				int colIndex = fk.getRefColumns().indexOfKey1(colName);
				colName = fk.getColumns().get(colIndex).getName();
				where.setColName(c, colName);
			}

			// Children are fetched with their primary key columns only.
			Table t = conn.queryCols(fk.getTable().getName(), false, DbTableTools.getPkColsRecord(fk.getTable()), where);
			TableRows tr = new TableRows(fk.getTable(), t, fk);

			adds.add(tr);
		}

		return adds;
	}

	List<TableRows> getParents(TableRows rows) {
		GapList<TableRows> adds = new GapList<>();

		DbTable table = rows.getDbTable();

		// Make sure that all foreign key columns are retrieved

		RecordType rt = rows.getRows().getRecordType();
		RecordType rt2 = addFkCols(rt, table);
		// If the rows lack any foreign key column, they are queried again with the extended column
		// set, and their rows are replaced in place.
		if (rt2.getNumElems() != rt.getNumElems()) {
			// Extend columns
			extend(rows, rt2);
		}

		boolean hasSelfFk = hasSelfFk(table);

		// TODO: drop rows where key1 columns for a foreign key contain null entries

		Table src = rows.getRows();
		for (ForeignKey fk : table.getForeignKeys()) {
			Table t = new Table();

			// Build condition in memory and then remove duplicates

			for (int c = 0; c < fk.getColumns().size(); c++) {
				String col = fk.getColumns().get(c).getName();
				String refCol = fk.getRefColumns().get(c).getName();
				int cc = src.indexOfCol(col);

				Type<?> ct = src.getColType(cc);

				t.addCol(refCol, ct, src.getCol(cc, ct.getClassType()));
			}
			TableTools.sort(t);
			TableTools.distinct(t);

			TableRows tr = new TableRows(fk.getRefTable(), t, fk);
			adds.add(tr);
		}

		return adds;
	}

	// -------------------------------------------------------------------------
	//
	// -------------------------------------------------------------------------

	public static TableRows queryPkCols(SqlConnection conn, DbTable tab, String where) {
		SqlBuilder builder = new SqlBuilder(conn);
		builder.addString("select ");
		builder.addKeys(DbTableTools.getPkColsRecord(tab));
		builder.addString(" from ");
		builder.addString(conn.getDbName(tab.getName()));
		if (where != null) {
			// The where text is appended verbatim after "where", and null selects all rows.
			builder.addString(" where " + where);
		}
		Table rows = conn.queryTable(builder.getStatement());

		return new TableRows(tab, rows);
	}

	public static boolean hasSelfFk(DbTable dbTable) {
		CheckTools.checkNonNull(dbTable, "dbTable");
		for (ForeignKey fk : dbTable.getForeignKeys()) {
			if (fk.getRefTable() == dbTable) {
				return true;
			}
		}
		return false;
	}

	public static Table getPkColsTable(DbTable dbTable, Table table) {
		CheckTools.checkNonNull(table, "table");
		RecordType recType = DbTableTools.getPkColsType(dbTable);
		if (recType == null) {
			return null;
		}
		// The input instance is returned when it already has exactly the primary key columns.
		// Otherwise each row's primary key values are copied by column name. Null is returned if
		// the table has no primary key.
		if (recType.equals(table.getRecordType())) {
			return table;
		}

		Table pkTable = new Table(recType);
		for (int r = 0; r < table.getNumRows(); r++) {
			pkTable.addRow();

			for (int c = 0; c < pkTable.getNumCols(); c++) {
				String colName = pkTable.getColName(c);
				int colIndex = table.indexOfCol(colName);
				Object value = table.getElem(r, colIndex);
				pkTable.setElem(r, c, value);
			}
		}
		return pkTable;
	}

	public static Record getPkColsRecord(DbTable dbTable) {
		RecordType recType = getPkColsType(dbTable);
		if (recType == null) {
			return null;
		}
		return new Record(recType);
	}

	public static RecordType getPkColsType(DbTable dbTable) {
		CheckTools.checkNonNull(dbTable, "dbTable");

		PrimaryKey pk = dbTable.getPrimaryKey();
		if (pk == null) {
			return null;
		}
		return getColsType(pk.getColumns());
	}

	public static RecordType getTableColsType(DbTable dbTable) {
		return getColsType(dbTable.getColumns());
	}

	static RecordType getColsType(List<Column> columns) {
		RecordTypeBuilder rtb = new RecordTypeBuilder();
		for (int c = 0; c < columns.size(); c++) {
			Column col = columns.get(c);
			String colName = col.getName();
			Type<?> colType = col.getDbType().getJavaType();
			rtb.add(colName, colType);
		}
		return rtb.toRecordType();
	}

	public static RecordType getFkColsType(ForeignKey fk) {
		CheckTools.checkNonNull(fk, "fk");
		return getColsType(fk.getColumns());
	}

	public static RecordType getFkRefColsType(ForeignKey fk) {
		CheckTools.checkNonNull(fk, "fk");
		return getColsType(fk.getRefColumns());
	}

	/**
	 * Column type relative to constraints.
	 */
	public enum ColType {
		/** Primary key */
		PK,
		/** Foreign key */
		FK,
		/** Primary and foreign key */
		PK_FK,
		/** Other */
		DATA
	}

	public static ColType getColType(Column col) {
		// Only valid for columns of a DbTable, since the cast fails for other row sets. Membership
		// in keys is checked by column name.
		DbTable tab = (DbTable) col.getRowSet();

		PrimaryKey pk = tab.getPrimaryKey();
		boolean isPk = pk != null && pk.getColumns().containsKey1(col.getName());

		boolean isFk = false;
		for (ForeignKey fk : tab.getForeignKeys()) {
			if (fk.getColumns().containsKey1(col.getName())) {
				isFk = true;
				break;
			}
		}

		if (isPk && isFk) {
			return ColType.PK_FK;
		}
		if (isPk) {
			return ColType.PK;
		}
		if (isFk) {
			return ColType.FK;
		}
		return ColType.DATA;
	}

	// TODO: this should be built in
	public IList<Constraint> getConstraintsForColumn(DbTable table, Column col) {
		IList<Constraint> cons = GapList.create();
		if (table.getPrimaryKey() != null && table.getPrimaryKey().getColumns().containsKey1(col.getName())) {
			cons.add(table.getPrimaryKey());
		}
		for (ForeignKey fk : table.getForeignKeys()) {
			if (fk.getColumns().containsKey1(col.getName())) {
				cons.add(fk);
			}
		}
		return cons;
	}

	/**
	 * Return foreign keys of table which reference the table itself.
	 */
	public static IList<ForeignKey> getSelfReferencingFks(DbTable table) {
		GapList<ForeignKey> selfFks = GapList.create();

		for (ForeignKey fk : table.getForeignKeys()) {
			if (fk.getTable() == fk.getRefTable()) {
				selfFks.add(fk);
			}
		}
		return selfFks;
	}

	public static Table getDependentTable(DbTable dbTable, Table table) {
		CheckTools.checkNonNull(dbTable, "dbTable");
		CheckTools.checkNonNull(table, "table");

		IList<ForeignKey> selfFks = getSelfReferencingFks(dbTable);
		// Without self-referencing foreign keys, the input table itself is returned.
		if (selfFks.isEmpty()) {
			return table;
		}

		Table table2 = new Table(table);
		Graph<Record> rowDeps = new Graph<>();

		for (ForeignKey selfFk : selfFks) {
			List<Column> cols = selfFk.getColumns();
			List<Column> refCols = selfFk.getRefColumns();
			List<String> colNames = getColumnNames(cols);
			List<String> refColNames = getColumnNames(refCols);
			Record colRecord = new Record(RecordTypeTools.getRecordType(table2.getRecordType(), colNames));
			Record refColRecord = new Record(RecordTypeTools.getRecordType(table2.getRecordType(), refColNames));
			for (int r = 0; r < table2.getNumRows(); r++) {
				TableTools.getRecord(table2, r, colRecord);
				TableTools.getRecord(table2, r, refColRecord);

				boolean references = true;

				// Skip records which do not contain referenced keys
				Record to = new Record(refColRecord);
				for (int i = 0; i < colRecord.getNumElems(); i++) {
					Object obj = colRecord.getObject(i);
					if (obj == null) {
						references = false;
						break;
					}
					to.setObject(i, obj);
				}

				if (references) {
					Record from = new Record(refColRecord);
					rowDeps.addEdge(from, to);
				}
			}
		}

		List<Record> recs = rowDeps.getSortedNodes(false);
		// Move rows according to sorted dependencies
		Table newTable = new Table(table2.getRecordType());
		for (int i = 0; i < recs.size(); i++) {
			Record rec = recs.get(i);
			int r = TableTools.indexOfRecord(table2, rec);
			if (r == -1) {
				// Referenced key is not among the rows
				continue;
			}
			Record row = table2.getRow(r);
			// Rows are removed from table2 as they are moved, so addTable below appends only the
			// rows that are not graph nodes, keeping their original order.
			table2.removeRow(r);
			newTable.addRow(row);
		}
		// Add remaining rows
		TableTools.addTable(newTable, table2, false);

		return newTable;
	}

	static List<String> getColumnNames(List<Column> cols) {
		GapList<String> colNames = new GapList<>(cols.size());
		for (Column col : cols) {
			colNames.add(col.getName());
		}
		return colNames;
	}
}
