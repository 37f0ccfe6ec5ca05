package org.zalsario.brownies.sql.parser;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.function.Predicates;
import org.zalsario.brownies.core.objects.Pair;
import org.zalsario.brownies.core.print.PrintTools;
import org.zalsario.brownies.core.strings.StringPrinter;
import org.zalsario.brownies.core.values.Record;
import org.zalsario.brownies.core.values.Table;
import org.zalsario.brownies.sql.SqlConnection;
import org.zalsario.brownies.sql.SqlStatement;

/**
 * Base class for all <code>SqlCommand</code>s parsed by {@link SqlCommands}.<p>
 *
 * An <code>SqlCommand</code> obtains its SQL string by calling {@link #parse(String)}.
 * {@link #getStatement()} returns an {@link SqlStatement} for execution.<p>
 *
 * Subclasses have to parse the SQL string in {@link #doParse(String)} and create a
 * <code>SqlStatement</code> in {@link #buildStatement(SqlBuilder)}.
 *
 * @see SelectCommand
 */
public abstract class SqlCommand {

	public enum CommandType {
		QUERY,
		DML,
		OTHER
	}

	SqlConnection conn;
	CommandType commandType;

	String sqlWithComments;
	String sqlWithoutComments;

	SqlStatement statement;

	
	public static class SqlPrinter {
		StringPrinter printer;
		
		public SqlPrinter() {		
			this.printer = new StringPrinter().setElemMarker(" ").setPartMarker(" ");
		}
		
		public void add(Object... args) {
			this.printer.addPartsIf(args);
		}
		
		@Override
		public String toString() {
			return this.printer.toString();
		}
	}
	
	/**
	 * init runs inside this constructor, before subclass field initializers. A field set in init
	 * must therefore have no initializer, or that initializer would overwrite it.
	 */
	protected SqlCommand(SqlConnection conn, CommandType commandType) {
		this.conn = conn;
		this.commandType = CheckTools.checkNonNull(commandType);

		init();
	}

	public CommandType getCommandType() {
		return this.commandType;
	}

	public SqlConnection getConnection() {
		return this.conn;
	}

	// -------------------------------------------------------------------------
	// Parse SQL
	// -------------------------------------------------------------------------

	public void setSql(String sql) {
		// Throws when parsing fails; SqlCommands.parse relies on this exception to move on to the
		// next command class.
		CheckTools.check(parse(sql), "Invalid SQL: {}", sql);
	}

	/**
	 * Parses a given SQL string.
	 *
	 * @param sql SQL string to parse
	 * @return true if sql could be successfully parsed
	 */
	public boolean parse(String sql) {
		// This must come before storing the SQL, because resetStatement also clears
		// sqlWithComments.
		resetStatement();
		this.sqlWithComments = sql;

		// Parse to strip comments
		SqlParser parser = new SqlParser();
		parser.setTypeFilter(Predicates.isOneOf(SqlParser.BLOCK_COMMENT, SqlParser.LINE_COMMENT).negate());
		this.sqlWithoutComments = parser.parse(sql, false);
		// Fields are reset again so a failed or repeated parse starts from defaults.
		init();
		return doParse(this.sqlWithoutComments);
	}

	/**
	 * Called to initialize object before parsing starts.
	 */
	protected abstract void init();
	
	/**
	 * Called to parse SQL string (comments are already stripped).
	 * 
	 * @param sql SQL string to parse, all comments are already stripped
	 * @return true if SQL in correctly parsed
	 */
	protected abstract boolean doParse(String sql);

	public String getSql(boolean inclComments) {
		if (inclComments) {
			return this.sqlWithComments;
		} else {
			return this.sqlWithoutComments;
		}
	}

	/**
	 * The SQL text is cleared as well, because after a setter it no longer describes the command.
	 */
	protected void resetStatement() {
		this.sqlWithComments = null;
		this.sqlWithoutComments = null;
		this.statement = null;
	}

	// -------------------------------------------------------------------------
	// Statement
	// -------------------------------------------------------------------------

	public SqlStatement getStatement() {
		// Built lazily and cached until resetStatement clears it.
		if (this.statement == null) {
			this.statement = buildStatement(createBuilder());
		}
		return this.statement;
	}

	public SqlBuilder createBuilder() {
		return new SqlBuilder(this.conn);
	}

	public abstract SqlStatement buildStatement(SqlBuilder builder);

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return PrintTools.printToString(this);
	}

	// -------------------------------------------------------------------------
	// Helper classes
	// -------------------------------------------------------------------------

	static class TableClause {

		String tableString;
		String tableName;

		public String getTableName() {
			return this.tableName;
		}

		public String getTableString() {
			return this.tableString;
		}

		/**
		 * With a plain name, table string and table name are the same.
		 */
		void setTableName(String tableName) {
			this.tableName = tableName;
			this.tableString = tableName;
		}

		void setTableString(String tableString) {
			this.tableString = tableString;
			// Parse table/alias
			Pair<String> alias = SqlCommands.parseTableAlias(tableString);
			if (alias != null) {
				this.tableName = alias.get(0);
			} else {
				this.tableName = null;
			}
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return PrintTools.printToString(this);
		}
	}

	static class WhereClause {

		SqlStatement whereStatement;
		String whereString;
		Object whereData;

		SqlStatement getWhereStatement() {
			return this.whereStatement;
		}

		public String getWhereString() {
			return this.whereString;
		}

		public Object getWhereData() {
			return this.whereData;
		}

		/**
		 * Statement, string and data are mutually exclusive; each setter clears the other two.
		 */
		void setWhereStatement(SqlStatement whereStatement) {
			this.whereStatement = whereStatement;
			this.whereString = null;
			this.whereData = null;
		}

		void setWhereString(String whereString) {
			this.whereString = whereString;
			this.whereStatement = null;
			this.whereData = null;
		}

		void setWhereData(Object whereData) {
			this.whereData = whereData;
			this.whereStatement = null;
			this.whereString = null;
		}

		/**
		 * Priority is statement, then string, then data. If all are null, whereStatement stays
		 * null and no where clause is emitted.
		 */
		void build(SqlBuilder builder) {
			if (this.whereStatement != null) {
				return;
			}

			if (this.whereString != null) {
				// A where string becomes a statement without arguments.
				this.whereStatement = new SqlStatement(this.whereString);
			} else if (this.whereData != null) {
				// The condition is built on its own, the command adds the where keyword
				SqlBuilder condBuilder = new SqlBuilder(builder.conn);
				if (this.whereData instanceof Table) {
					condBuilder.addWhereCond((Table) this.whereData);
				} else {
					condBuilder.addWhereCond((Record) this.whereData);
				}
				this.whereStatement = condBuilder.getStatement();
			}
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return PrintTools.printToString(this);
		}
	}

	// -------------------------------------------------------------------------
	// Constants
	// -------------------------------------------------------------------------

	static final String AND = "and";
	static final String DISTINCT = "distinct";
	static final String FROM = "from";
	static final String DELETE_FROM = "delete from";
	static final String INSERT_INTO = "insert into";
	static final String MERGE = "merge";
	static final String ORDER_BY = "order by";
	static final String OR = "or";
	static final String SELECT = "select";
	static final String SET = "set";
	static final String UPDATE = "update";
	static final String USING = "using";
	static final String VALUES = "values";
	static final String WHERE = "where";
}
