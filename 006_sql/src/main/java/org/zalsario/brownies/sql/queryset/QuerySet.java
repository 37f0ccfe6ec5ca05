package org.zalsario.brownies.sql.queryset;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.TypeTools;
import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.core.objects.Result;
import org.zalsario.brownies.core.strings.StringFormatter;
import org.zalsario.brownies.core.validator.base.IIntValidator;
import org.zalsario.brownies.core.values.Field;
import org.zalsario.brownies.core.values.Record;
import org.zalsario.brownies.core.values.Table;
import org.zalsario.brownies.core.values.TableTools;
import org.zalsario.brownies.sql.JdbcTools;
import org.zalsario.brownies.sql.SqlConnection;
import org.zalsario.brownies.sql.SqlConnectionInfo;
import org.zalsario.brownies.sql.SqlStatement;
import org.zalsario.brownies.sql.model.DbSchema;
import org.zalsario.brownies.sql.model.DbTable;
import org.zalsario.brownies.sql.model.DbTableTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A QuerySet represents one or several queries. The query results can be saved to and
 * loaded from a file and applied to a database.
 */
public class QuerySet {

	private static final Logger LOG = LoggerFactory.getLogger(QuerySet.class);

	String description;

	public static enum CreateMode {
		/** Create new tables/views */
		CREATE,

		/** Drop existing tables/views and create new tables */
		DROP_CREATE,

		/** Drop existing tables/views */
		DROP,

		/** Drop all tables/views and create new tables */
		DROP_CREATE_ALL,

		/** Drop all tables/views */
		DROP_ALL
	}

	public static enum DeleteMode {
		/** Delete all rows in named table. */
		DELETE_ALL,

		/** Delete rows in named table based on primary keys in result set. If key does not exist, delete is ignored. */
		DELETE_IF_EXIST,

		/** Delete rows in named table based on primary keys in result set. If key does not exist, an exception is raised. */
		DELETE_MUST_EXIST,

		/** Rows with primary keys not found in result set are deleted. */
		DELETE_OTHERS,

		/** Rows with primary keys not found in result set must be already deleted. */
		CHECK_OTHERS,

		/** Delete rows matching predicate */
		DELETE_WHERE,

		/** Rows not matching given predicate are deleted. */
		DELETE_OTHERS_WHERE,

		/** Rows not matching given predicate must be already deleted. */
		CHECK_OTHERS_WHERE,
	}

	public static enum UpdateMode {
		/** Update rows in named table. If key does not exist, update is ignored. */
		UPDATE_IF_EXIST,

		/** Update rows in named table. If key does not exist, an exception is raised. */
		UPDATE_MUST_EXIST,

		/** Add rows to named table. If key already exist, add is ignored. */
		INSERT_IF_ABSENT,

		/** Add rows to named table. If key already exist, an exception is raised. */
		INSERT_MUST_ABSENT,

		/** First try to update, if key does not exist add. */
		MERGE,
	}

	/** Parameters */
	GapList<Field<?>> parameters = GapList.create();

	/** Executed before the queries are executed */
	GapList<Statement> beforeQueryStatements = GapList.create();

	/** Executed after the queries are executed */
	GapList<Statement> afterQueryStatements = GapList.create();

	/** Executed before the queries are applied */
	GapList<Statement> beforeApplyStatements = GapList.create();

	/** Executed after the queries are applied */
	GapList<Statement> afterApplyStatements = GapList.create();

	/**
	 * Queries which define data to load<br>
	 * Each query defines data to load into one table.
	 */
	GapList<QueryDef> queries = GapList.create();

	/** After the queries are run, we get the results */
	GapList<QueryResult> queryResults = GapList.create();

	CreateMode createMode = null;
	DeleteMode deleteMode = null;
	/**
	 * MERGE is the default, so a query with no own update mode is updated or inserted. Create and
	 * delete modes default to null and are skipped.
	 */
	UpdateMode updateMode = UpdateMode.MERGE;

	/** Connection info */
	SqlConnectionInfo connInfo;

	/**
	 * Execute commit() after each table update.
	 */
	boolean commitAfterEachUpdate;

	/** Current database connection (transient object) */
	transient SqlConnection conn;

	static final String QUERYSET_KEY = "QuerySet";

	public boolean isCommitAfterEachUpdate() {
		return this.commitAfterEachUpdate;
	}

	public void setCommitAfterEachUpdate(boolean commitAfterEachUpdate) {
		this.commitAfterEachUpdate = commitAfterEachUpdate;
	}

	public String getDescription() {
		return this.description;
	}

	public QuerySet setDescription(String description) {
		this.description = description;
		return this;
	}

	public List<QueryDef> getQueries() {
		return this.queries;
	}

	public List<QueryResult> getQueryResults() {
		return this.queryResults;
	}

	public void setParameters(List<Field<?>> params) {
		this.parameters = GapList.create(params);
	}

	public void setBeforeQueryStatements(List<Statement> stmts) {
		this.beforeQueryStatements = GapList.create(stmts);
	}

	public void setAfterQueryStatements(List<Statement> stmts) {
		this.afterQueryStatements = GapList.create(stmts);
	}

	public void setBeforeApplyStatements(List<Statement> stmts) {
		this.beforeApplyStatements = GapList.create(stmts);
	}

	public void setAfterApplyStatements(List<Statement> stmts) {
		this.afterApplyStatements = GapList.create(stmts);
	}

	public QuerySet setQueries(List<QueryDef> queries) {
		this.queryResults.clear();
		this.queries = GapList.create(queries);
		return this;
	}

	public SqlConnectionInfo getConnectionData() {
		return this.connInfo;
	}

	public void setConnectionInfo(SqlConnectionInfo connInfo) {
		// Any open connection belongs to the old connection info and is closed first.
		close();
		this.connInfo = connInfo;
	}

	public CreateMode getCreateMode() {
		return this.createMode;
	}

	public QuerySet setCreateMode(CreateMode createMode) {
		this.createMode = createMode;
		return this;
	}

	public DeleteMode getDeleteMode() {
		return this.deleteMode;
	}

	public QuerySet setDeleteMode(DeleteMode deleteMode) {
		this.deleteMode = deleteMode;
		return this;
	}

	public UpdateMode getUpdateMode() {
		return this.updateMode;
	}

	public QuerySet setUpdateMode(UpdateMode updateMode) {
		this.updateMode = updateMode;
		return this;
	}

	public void apply(boolean commit) {
		getConnection();
		apply(this.conn, commit);
	}

	public void query() {
		getConnection();
		query(this.conn);
	}

	public void close() {
		if (this.conn != null) {
			LOG.info("Closing connection: {}", this.conn);
			this.conn.close();
			this.conn = null;
		}
	}

	/**
	 * Opened lazily and reused until close; requires connection info to be set.
	 */
	public SqlConnection getConnection() {
		if (this.conn == null) {
			CheckTools.check(this.connInfo != null, "No connection info found");
			LOG.info("Opening connection: {}@{}", this.connInfo.getUsername(), this.connInfo.getUrl());
			this.conn = SqlConnection.getConnection(this.connInfo);
		}
		return this.conn;
	}

	/**
	 * Queries data and sets the corresponding result tables.
	 */
	public void query(SqlConnection conn) {
		// Execute statements to be run before querying
		for (Statement stmt : this.beforeQueryStatements) {
			executeStatement(conn, stmt);
		}

		// Prefills with nulls so set(i) can store result i at its matching position.
		this.queryResults.initMult(this.queries.size(), null);
		for (int i = 0; i < this.queries.size(); i++) {
			QueryResult qd = new QueryResult(this.queries.get(i));

			SqlStatement query = qd.getQuery().getQuery();
			query = formatSql(query);

			// Execute query
			try {
				Table data = conn.queryTable(query);
				qd.setData(Result.value(data));
			} catch (Exception e) {
				LOG.warn("Query failed. SQL: {}, Error: {}", query, e);
				Result<Table> result = Result.error(e);
				qd.setData(result);
			}
			this.queryResults.set(i, qd);
		}
		// Execute statements to be run after querying
		for (Statement stmt : this.afterQueryStatements) {
			executeStatement(conn, stmt);
		}
	}

	/**
	 * Load a QuerySet from a file.
	 */
	public static QuerySet load(String file) {
		// The serialized QuerySet carries no table data (save strips it), so each table is read
		// back separately and attached to its QueryResult.
		QuerySetSerializer serializer = new QuerySetSerializer();
		serializer.load(file);
		QuerySet qs = (QuerySet)serializer.getValue(QuerySet.QUERYSET_KEY);

		List<String> keys = serializer.getTableKeys();
		for (String key : keys) {
			Table t = serializer.getTable(key);
			// A key that parses as an integer is taken as a position in queryResults. Save writes
			// that form only for queries without a name, so a query whose name is all digits is
			// also read back as an index.
			Integer index = TypeTools.parseIntIf(key);
			if (index == null) {
				// Find QueryDef with given name
				for (int i = 0; i < qs.queryResults.size(); i++) {
					if (key.equals(qs.queryResults.get(i).getQuery().getName())) {
						index = i;
						break;
					};
				}
			}
			// Set data
			qs.queryResults.get(index).tableData = Result.value(t);
		}
		return qs;
	}

	/**
	 * Saves a QuerySet to a file.
	 */
	public void save(String file) {
		// Tables are saved separately from the query set
		List<Table> tables = GapList.create();

		try {
			// Save tables temporary
			for (int i = 0; i < this.queryResults.size(); i++) {
				QueryResult qr = this.queryResults.get(i);
				Result<Table> r = qr.getData();
				if (!r.isError()) {
					tables.add(r.getValue());
					// The data is detached so that serializing this object does not embed the
					// tables; they are written as separate entries below.
					qr.setData(null);
				} else {
					tables.add(null);
				}
			}

			// Save query set and tables
			QuerySetSerializer serializer = new QuerySetSerializer();
			serializer.setValue(QUERYSET_KEY, this);
			for (int i = 0; i < this.queryResults.size(); i++) {
				Table table = tables.get(i);
				if (table != null) {
					QueryResult qr = this.queryResults.get(i);
					QueryDef q = qr.getQuery();
					String name = q.getName();
					if (name == null) {
						// Unnamed queries are stored under their position, e.g. "2" for the third
						// result, which load parses back to index 2.
						name = "" + i;
					}
					serializer.setTable(name, table);
				}
			}

			serializer.save(file);
		} finally {
			// Restore tables
			for (int i = 0; i < this.queryResults.size(); i++) {
				Table t = tables.get(i);
				if (t != null) {
					this.queryResults.get(i).setData(Result.value(t));
				}
			}
		}
	}

	/**
	 * Applies all query data to the database.
	 * Tables are processed in the order of their dependencies.
	 */
	public void apply(SqlConnection conn, boolean commit) {
		// Check query data has been retrieved
		CheckTools.check(this.queryResults.size() == this.queries.size(), "No data has been queried");
		for (QueryResult query : this.queryResults) {
			// Every result must have been queried, or loaded from a file, before applying.
			CheckTools.check(query.getData() != null, "No data has been queried for " + query.getQuery().getQuery());
		}

		// DROP_ALL and DROP_CREATE_ALL clear the whole database once, before the per-table create
		// step.
		if ((this.createMode == CreateMode.DROP_ALL) || (this.createMode == CreateMode.DROP_CREATE_ALL)) {
			conn.dropAllTables();
		}

		// Create tables
		for (int i = this.queryResults.size() - 1; i >= 0; i--) {
			applyCreate(conn, this.createMode, this.queryResults.get(i));
		}
		if (this.createMode != null) {
			// Read the schema again, so that it knows the created tables
			conn.setSchema(null);
		}

		// Get list of tables
		List<String> names = GapList.create();
		for (QueryResult qr : this.queryResults) {
			String name = qr.getQuery().getFrom();
			names.add(name);
		}
		DbSchema schema = conn.getSchema();
		// Query table names are mapped to schema names and ordered by dependency, so that deletes
		// and updates follow foreign key order.
		List<String> matchNames = schema.matchTableViewNames(names);
		matchNames = schema.getTableNamesByDependency(matchNames, false);

		// Sort query results based on tables order
		List<QueryResult> unorderedResults = GapList.create(this.queryResults);
		List<QueryResult> orderedResults = GapList.create();

		// Results are regrouped in dependency order. Several queries on the same table stay
		// adjacent, in their original relative order.
		for (String matchName : matchNames) {
			for (int i = 0; i < unorderedResults.size(); i++) {
				QueryResult qr = unorderedResults.get(i);
				String name = schema.matchTableViewName(qr.getQuery().getFrom());
				if (matchName.equals(name)) {
					orderedResults.add(qr);
					unorderedResults.remove(i);
					i--;
				}
			}
		}
		assert unorderedResults.isEmpty();

		// Execute statements to be run before applying
		for (Statement stmt : this.beforeApplyStatements) {
			executeStatement(conn, stmt);
		}

		// Delete tables
		for (int i = 0; i < orderedResults.size(); i++) {
			applyDelete(conn, orderedResults.get(i));
		}

		// Update tables
		for (int i = orderedResults.size() - 1; i >= 0; i--) {
			applyUpdate(conn, orderedResults.get(i));
			// The per-table commit applies only when commit is requested; a final commit follows
			// the after-apply statements.
			if (commit && this.commitAfterEachUpdate) {
				conn.commit();
			}
		}

		// Execute statements to be run after applying
		for (Statement stmt : this.afterApplyStatements) {
			executeStatement(conn, stmt);
		}

		if (commit) {
			conn.commit();
		}
	}

	/**
	 * Replaces parameter placeholders using each parameter's toString value. A formatted copy is
	 * returned, the passed statement stays unchanged.
	 */
	SqlStatement formatSql(SqlStatement query) {
		// Apply parameters
		Map<String, String> map = new HashMap<>();
		for (Field<?> param : this.parameters) {
			map.put(param.getName(), param.getObject().toString());
		}

		String sql = query.getSql();
		sql = StringFormatter.format(sql, map);
		query = new SqlStatement(query);
		query.setSql(sql);
		return query;
	}

	StatementResult executeStatement(SqlConnection conn, Statement stmt) {
		Connection c = conn.getConnection();
		java.sql.Statement st = null;
		try {
			st = c.createStatement();

			StatementResult sr = new StatementResult(stmt);
			SqlStatement query = stmt.getQuery();

			query = formatSql(query);

			LOG.info("Executing {}", query);

			String sql = query.getSql();
			// Only plain SQL text is executed here; statements with bound arguments are rejected.
			if (!query.getArgs().isEmpty()) {
				throw new UnsupportedOperationException();
			}
			boolean mode = st.execute(sql);

			// execute returns true for a result set and false for an update count. The update
			// count validator is consulted only in the second case.
			if (mode) {
				ResultSet rs = st.getResultSet();
				CheckTools.check(rs != null);
			} else {
				int rows = st.getUpdateCount();
				sr.setUpdateCount(rows);

				IIntValidator validator = stmt.getUpdateCountValidator();
				if (validator != null) {
					validator.validate(rows);
				}
			}

			return sr;
		} catch (SQLException e) {
			throw new WrapperException(e);
		} finally {
			JdbcTools.close(st);
		}
	}

	static List<String> getPrimaryKeys(SqlConnection conn, QueryDef query) {
		boolean checkPk = true;

		String table = query.getFrom();
		CheckTools.check(table != null, "Table could not be retrieved from SQL query");

		List<String> pks = query.getPrimaryKeys();
		if (pks != null) {
			if (checkPk) {
				// Explicitly configured key columns are checked against the table; a non-null
				// result means they do not identify rows uniquely.
				Table tab = conn.getNonPrimaryKeyValues(table, pks);
				CheckTools.check(tab == null, "Selected columns do not form a primary key");
			}
			return pks;
		}

		// Try from database
		pks = conn.getPkColumns(table);
		CheckTools.check(!pks.isEmpty(), "Primary keys could not be retrieved from table: " + table);
		return pks;
	}

	/**
	 * By default, no technical primary key.
	 */
	List<String> getTechnicalPrimaryKeys(QueryDef query) {
		return null;
	}

	void applyUpdate(SqlConnection conn, QueryResult queryData) {
		QueryDef query = queryData.getQuery();
		// A query-level mode overrides the QuerySet default; null means the table is not written
		// at all.
		UpdateMode updateMode = getUpdateMode(query);
		if (updateMode == null) {
			return;
		}

		String tableName = query.getFrom();
		Table tableData = queryData.getData().getValue();
		DbSchema dbSchema = conn.getSchema();
		tableName = dbSchema.getExactTableViewName(tableName);
		DbTable dbTable = dbSchema.getTable(conn.getArgName(tableName));

		// Apply definitions
		for (int c = 0; c < tableData.getNumCols(); c++) {
			// Column names are normalized with the connection's naming so that they match the
			// names used in the generated statements.
			String colName = conn.getArgName(tableData.getColName(c));
			tableData.setColName(c, colName);
		}

		// For tables referencing themselves, rows are reordered with the dependency helper and
		// reversed so that referenced rows are written in a consistent order.
		if (DbTableTools.hasSelfFk(dbTable)) {
			tableData = DbTableTools.getDependentTable(dbTable, tableData);
			TableTools.reverse(tableData);
		}

		DeleteMode deleteMode = getDeleteMode(query);
		// After DELETE_ALL the table is empty, so UPDATE_IF_EXIST writes nothing and every other
		// mode except UPDATE_MUST_EXIST reduces to a plain insert of all rows.
		if (deleteMode == DeleteMode.DELETE_ALL) {
			if (updateMode == UpdateMode.UPDATE_MUST_EXIST) {
				// All rows have been deleted, so there is nothing to update
				if (tableData.getNumRows() > 0) {
					throw new IllegalArgumentException("Row to update not found");
				}
			} else if (updateMode != UpdateMode.UPDATE_IF_EXIST) {
				// INSERT_IF_ABSENT, INSERT_MUST_ABSENT, MERGE
				conn.insertTable(tableName, tableData);
			}
			return;
		}

		if ((updateMode == UpdateMode.UPDATE_IF_EXIST) || (updateMode == UpdateMode.UPDATE_MUST_EXIST) || (updateMode == UpdateMode.MERGE)) {
			// Get primary keys of table
			List<String> tablePks = getPrimaryKeys(conn, query);
			List<Record> pkValues = getPkValues(tableData, tablePks);

			// Remove columns which are technical primary key
			List<String> tecPkCols = getTechnicalPrimaryKeys(query);
			// Technical key columns are left out of the written values, while the key values used
			// to find the row come from tablePks.
			List<Record> values = getValues(tableData, tecPkCols);

			// Try first to update
			for (int i = 0; i < values.size(); i++) {
				int rows = conn.updateRow(tableName, pkValues.get(i), values.get(i));
				// Exactly one row must match a primary key. Zero is handled according to the mode,
				// and more than one is always an error.
				if (rows != 1) {
					if (rows == 0) {
						if (updateMode == UpdateMode.UPDATE_MUST_EXIST) {
							error("Row to update not found");
						} else if (updateMode == UpdateMode.MERGE) {
							// If mode is MERGE, do insert if update fails
							if (!conn.insertRowIf(tableName, values.get(i))) {
								error("Update and insert failed");
							}
						} else {
							// UPDATE_IF_EXIST: nothing to do
						}
					} else {
						error("More than one row updated");
					}
				}
			}
		} else if ((updateMode == UpdateMode.INSERT_IF_ABSENT) || (updateMode == UpdateMode.INSERT_MUST_ABSENT)) {
			if (updateMode == UpdateMode.INSERT_IF_ABSENT) {
				for (int i = 0; i < tableData.getNumRows(); i++) {
					Record value = tableData.getRow(i);
					// Under INSERT_IF_ABSENT the result of insertRowIf is ignored, so existing
					// keys are skipped silently.
					conn.insertRowIf(tableName, value);
				}
			} else if (updateMode == UpdateMode.INSERT_MUST_ABSENT) {
				// Under INSERT_MUST_ABSENT the whole table is inserted in one call and any
				// existing key fails there.
				conn.insertTable(tableName, tableData);
			} else {
				throw new AssertionError();
			}
		} else {
			throw new AssertionError();
		}
	}

	/**
	 * If true, the technical key is generated by an identity column.
	 */
	boolean technicalKeyIsIdentityColumn = false;

	Record lastTechnicalKey;

	/**
	 * By default, no technical key is set.
	 */
	Record getNextTechnicalKey() {
		return null;
	}

	/**
	 * Add technical primary keys.
	 */
	void addTechnicalKey(Table tab) {
		// If table has identity column, no data will be added
		if (this.technicalKeyIsIdentityColumn) {
			return;
		}

		// Column index of the first added key column, taken before the columns are appended.
		int col = tab.getNumCols();
		for (int r = 0; r < tab.getNumRows(); r++) {
			Record tecKey = getNextTechnicalKey();
			if (r == 0) {
				// First time, update structure
				for (int c = 0; c < tecKey.getNumElems(); c++) {
					Field<?> f = tecKey.getField(c);
					tab.addCol(f.getName(), f.getType());
				}
			}
			// Update data
			for (int c = 0; c < tecKey.getNumElems(); c++) {
				Object o = tecKey.getObject(c);
				tab.setElem(r, col + c, o);
			}
		}
	}

	/**
	 * Add technical primary key value.
	 */
	void addTechnicalKey(Record rec) {
		// If table has identity column, no data will be added
		if (this.technicalKeyIsIdentityColumn) {
			return;
		}

		Record tecKey = getNextTechnicalKey();
		for (int c = 0; c < tecKey.getNumElems(); c++) {
			Field<?> f = tecKey.getField(c);
			rec.addField(f);
		}
	}

	void applyCreate(SqlConnection conn, CreateMode createMode, QueryResult queryData) {
		if (createMode == null) {
			return;
		}

		QueryDef query = queryData.getQuery();
		String tableName = query.getFrom();
		Table resultData = queryData.getData().getValue();
		// createTable gets the column types from resultData
		if ((createMode == CreateMode.DROP) || (createMode == CreateMode.DROP_CREATE)) {
			// The table is dropped with cascade for both DROP and DROP_CREATE, if it exists; the ALL
			// variants already dropped everything earlier.
			conn.dropTableIfExists(tableName, true);
		}
		if ((createMode == CreateMode.CREATE) || (createMode == CreateMode.DROP_CREATE) || (createMode == CreateMode.DROP_CREATE_ALL)) {
			// Column definitions come from the queried result's record type, not from an existing
			// table.
			conn.createTable(tableName, resultData.getRecordType());
		}
	}

	DeleteMode getDeleteMode(QueryDef query) {
		DeleteMode deleteMode = query.getDeleteMode();
		if (deleteMode == null) {
			deleteMode = this.deleteMode;
		}
		return deleteMode;
	}

	UpdateMode getUpdateMode(QueryDef query) {
		UpdateMode updateMode = query.getUpdateMode();
		if (updateMode == null) {
			updateMode = this.updateMode;
		}
		return updateMode;
	}

	void error(String msg, Object... args) {
		CheckTools.error(msg, args);
	}

	void applyDelete(SqlConnection conn, QueryResult queryData) {
		QueryDef query = queryData.getQuery();
		// A query-level delete mode overrides the QuerySet default; null skips deletion for this
		// table.
		DeleteMode deleteMode = getDeleteMode(query);
		if (deleteMode == null) {
			return;
		}

		String tableName = query.getFrom();
		Table resultData = queryData.getData().getValue();

		if (deleteMode == DeleteMode.DELETE_ALL) {
			conn.deleteTable(tableName);
		}

		else if ((deleteMode == DeleteMode.DELETE_IF_EXIST) || (deleteMode == DeleteMode.DELETE_MUST_EXIST)) {
			// Get primary keys of table
			List<String> tablePks = getPrimaryKeys(conn, query);
			// Get primary keys in query result and delete corresponding rows
			List<Record> pkValues = getPkValues(resultData, tablePks);

			for (Record pk : pkValues) {
				int rows = conn.deleteRow(tableName, pk);
				// Exactly one deleted row per key is expected. Zero rows fails only for
				// DELETE_MUST_EXIST, and more than one means the key columns are not unique.
				if (rows == 1) {

				} else if (rows == 0) {
					if (deleteMode == DeleteMode.DELETE_MUST_EXIST) {
						error("No row deleted for mode DELETE_MUST_EXIST");
					}
				} else {
					error("More than one row deleted: primary key definition is wrong");
				}
			}
		}

		else if ((deleteMode == DeleteMode.DELETE_OTHERS) || (deleteMode == DeleteMode.CHECK_OTHERS)) {
			SqlStatement q = new SqlStatement();
			if (deleteMode == DeleteMode.DELETE_OTHERS) {
				q.add("delete ");
			} else {
				q.add("select count(*) ");
			}
			q.add("from " + conn.getDbName(tableName) + " where not(");

			// Get primary keys of table
			List<String> tablePks = getPrimaryKeys(conn, query);

			List<Record> pks = getPkValues(resultData, tablePks);

			// One "(K1=? and K2=?)" per row, joined by "or"
			for (int i = 0; i < pks.size(); i++) {
				if (i > 0) {
					q.add(" or ");
				}

				Record pk = pks.get(i);
				q.add("(");
				for (int c = 0; c < pk.getNumElems(); c++) {
					if (c > 0) {
						q.add(" and ");
					}
					// Key values are passed as bound arguments rather than placed in the SQL text.
					q.add(pk.getName(c) + "=?", pk.getObject(c));
				}
				q.add(")");
			}
			if (pks.isEmpty()) {
				q.add("1=0");
			}
			q.add(")");
			if (deleteMode == DeleteMode.DELETE_OTHERS) {
				conn.update(q.getSql(), q.getArgs());
			} else {
				// CHECK_OTHERS only counts matching rows and fails if any exist; nothing is
				// deleted.
				int count = conn.queryValue(q, Integer.class);
				if (count > 0) {
					error("CHECK_OTHERS: rows detected");
				}
			}
		}

		else if (deleteMode == DeleteMode.DELETE_WHERE) {
			// The where clause comes from the query definition and is run through parameter
			// substitution before execution.
			SqlStatement sql = new SqlStatement("delete from " + conn.getDbName(tableName) + " where " + query.getWhere());
			conn.update(formatSql(sql));
		}

		else if (deleteMode == DeleteMode.DELETE_OTHERS_WHERE) {
			SqlStatement sql = new SqlStatement("delete from " + conn.getDbName(tableName) + " where not(" + query.getWhere() + ")");
			conn.update(formatSql(sql));
		}

		else if (deleteMode == DeleteMode.CHECK_OTHERS_WHERE) {
			SqlStatement sql = new SqlStatement("select count(*) from " + conn.getDbName(tableName) + " where not(" + query.getWhere() + ")");
			int count = conn.queryValue(formatSql(sql), Integer.class);
			if (count > 0) {
				throw new IllegalArgumentException("CHECK_OTHERS_WHERE: rows detected");
			}
		}

		else {
			throw new AssertionError();
		}
	}

	static List<Record> getPkValues(Table data, List<String> pks) {
		// One record per data row, holding only the key columns, in the order given by pks.
		GapList<Record> recordList = new GapList<>(data.getNumRows());
		for (int r = 0; r < data.getNumRows(); r++) {
			Record record = new Record();

			// For each column get pk-value
			for (String pk : pks) {
				int c = data.getColIndex(pk);
				Object pkVal = data.getElem(r, c);
				record.addField(pk, data.getColType(c), pkVal);
			}

			recordList.add(record);
		}
		return recordList;
	}

	static List<Record> getValues(Table data) {
		return QuerySet.getValues(data, null);
	}

	/**
	 * For each row of data, create a record holding all columns except the skipped ones.
	 */
	static List<Record> getValues(Table data, List<String> skipCols) {
		// Records keep the table's column order. A null skipCols keeps every column.
		GapList<Record> recordList = new GapList<>(data.getNumRows());
		for (int r = 0; r < data.getNumRows(); r++) {
			Record record = new Record();

			for (int c = 0; c < data.getNumCols(); c++) {
				String name = data.getColName(c);
				if ((skipCols == null) || (!skipCols.contains(name))) {
					Object val = data.getElem(r, c);
					record.addField(name, data.getColType(c), val);
				}
			}
			recordList.add(record);
		}
		return recordList;
	}

	/**
	 * Rename a column in the results of the queries on a given table.
	 *
	 * @param table
	 *            table to search for (can be null, in this case all
	 *            tables are searched)
	 * @param oldCol
	 *            column to search for
	 * @param newCol
	 *            new column name
	 */
	public void renameColumn(String table, String oldCol, String newCol) {
		for (QueryResult qd : this.queryResults) {
			// Failed results are skipped because they have no table to rename in.
			if ((table != null) && (!qd.getQuery().getFrom().equals(table))) {
				continue;
			}
			if (!qd.getData().isSuccess()) {
				continue;
			}
			Table tab = qd.getData().getValue();
			int col = tab.getColIndex(oldCol);
			tab.setColName(col, newCol);
		}
	}

	/**
	 * Moves the results of the given tables to the front, in the given order.
	 */
	public void reorderTables(String... tables) {
		for (int i = 0; i < tables.length; i++) {
			String table = tables[i];
			// The search starts at i, so tables already moved to the front are not picked again.
			int j = i;
			for (; j < this.queryResults.size(); j++) {
				QueryResult qd = this.queryResults.get(j);
				if (table.equals(qd.getQuery().getFrom())) {
					this.queryResults.remove(j);
					this.queryResults.add(i, qd);
					break;
				}
			}
			// j reaching the list size means no result uses this table.
			CheckTools.check(j < this.queryResults.size(), "Unknown table: " + table);
		}
	}
}
