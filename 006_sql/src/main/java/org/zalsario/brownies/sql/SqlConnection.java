/*
 * Runs SQL against a JDBC DataSource through Spring's JdbcTemplate and
 * DataSourceTransactionManager, reads results into Table, Record, Value and bean objects, and
 * builds dialect-neutral SQL for DML, DDL, constraints and schema metadata. Statement execution
 * methods bracket their work with initSql and endSql/doEndSql. initSql checks the ChangesAllowed
 * flags, opens a transaction when autoStartTransactions is set and converts bind values in place.
 * endSql logs and either auto-commits or records changesMade. Values cross between Java and the
 * database through the dbTypeConverters chain, newest converter first and StandardDbTypeConverter
 * last. Schema metadata comes from the getSqlGetXxx statements, which throw here, and is cached in
 * schemaInfo either as a full DbSchema or as single tables.
 */
package org.zalsario.brownies.sql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.Key1Collection;
import org.zalsario.brownies.collections.primitive.ByteGapList;
import org.zalsario.brownies.collections.primitive.IByteList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.NumberTools;
import org.zalsario.brownies.core.RunTools;
import org.zalsario.brownies.core.StringTools;
import org.zalsario.brownies.core.TypeTools;
import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.core.function.CharPredicates;
import org.zalsario.brownies.core.graph.Graph;
import org.zalsario.brownies.core.graph.GraphTools;
import org.zalsario.brownies.core.mapper.IKeyMapper;
import org.zalsario.brownies.core.mapper.IKeyValueMapper;
import org.zalsario.brownies.core.mapper.IStringMapper;
import org.zalsario.brownies.core.mapper.IdentStringMapper;
import org.zalsario.brownies.core.print.PrintTools;
import org.zalsario.brownies.core.reflect.ReflectTools;
import org.zalsario.brownies.core.strings.NameTools;
import org.zalsario.brownies.core.strings.StringFormat;
import org.zalsario.brownies.core.strings.StringFormatParsers;
import org.zalsario.brownies.core.strings.StringFormatter;
import org.zalsario.brownies.core.strings.StringPrinter;
import org.zalsario.brownies.core.strings.StringStreamer;
import org.zalsario.brownies.core.strings.escape.DoubleCharEscaper;
import org.zalsario.brownies.core.strings.parser.StringParser;
import org.zalsario.brownies.core.strings.text.TextTools;
import org.zalsario.brownies.core.time.TimeTools;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.core.values.IRecordModel;
import org.zalsario.brownies.core.values.IRecordType;
import org.zalsario.brownies.core.values.ITableModel;
import org.zalsario.brownies.core.values.Record;
import org.zalsario.brownies.core.values.RecordTools;
import org.zalsario.brownies.core.values.RecordType;
import org.zalsario.brownies.core.values.RecordTypeBuilder;
import org.zalsario.brownies.core.values.Table;
import org.zalsario.brownies.core.values.TableTools;
import org.zalsario.brownies.core.values.Value;
import org.zalsario.brownies.sql.dialect.GenericSqlConnection;
import org.zalsario.brownies.sql.dialect.H2SqlConnection;
import org.zalsario.brownies.sql.dialect.HsqlSqlConnection;
import org.zalsario.brownies.sql.dialect.OracleSqlConnection;
import org.zalsario.brownies.sql.dialect.PostgresSqlConnection;
import org.zalsario.brownies.sql.dialect.SqlServerSqlConnection;
import org.zalsario.brownies.sql.model.Column;
import org.zalsario.brownies.sql.model.ColumnList;
import org.zalsario.brownies.sql.model.Constraint;
import org.zalsario.brownies.sql.model.DbSchema;
import org.zalsario.brownies.sql.model.DbTable;
import org.zalsario.brownies.sql.model.DbTableTools;
import org.zalsario.brownies.sql.model.DbView;
import org.zalsario.brownies.sql.model.ForeignKey;
import org.zalsario.brownies.sql.model.NamedObj;
import org.zalsario.brownies.sql.model.PrimaryKey;
import org.zalsario.brownies.sql.model.RowSet;
import org.zalsario.brownies.sql.model.TableView;
import org.zalsario.brownies.sql.model.UniqueKey;
import org.zalsario.brownies.sql.parser.SqlBuilder;
import org.zalsario.brownies.sql.parser.SqlParser;
import org.zalsario.brownies.sql.parser.TableQuery;
import org.zalsario.brownies.sql.task.ClearSchemaTask;
import org.zalsario.brownies.sql.task.CopySchemaTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlInOutParameter;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.StatementCreatorUtils;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.object.StoredProcedure;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Only getDummyQuery is abstract; every other member has a body here, though several of those
 * bodies just throw UnsupportedOperationException.
 */
public abstract class SqlConnection {
	/** Defines the supported SQL table types. */
	public enum TableType {
		/**
		 * The constant names double as the strings expected in the TABLE_TYPE metadata column:
		 * addTableViews compares against them, and getTableType passes that column to valueOf.
		 */
		TABLE, VIEW
	}

	// ----------------------------------------------------------------------
	// DbType / DbTypeInfo
	// ----------------------------------------------------------------------

	// TODO: Create registry to convert (Type <-> SqlType <-> DbType <-> DbTypeInfo)
	// TODO: Provide different APIs/APS to use either
	// TODO: Confusing to have "Java type" and "type / SQL type"
	
	/**
	 * Define mapping from Java type to SQL type.
	 */
	public static class DbType {
		/** Java type which has been mapped to SQL type. */
		private Type<?> javaType;
		/** Type as defined in DDL. May be null. */
		private String ddlType;

		/**
		 * Leaves ddlType null; getSqlCreateTable(String, List, List) then asks the converter chain
		 * for a DDL type based on javaType.
		 */
		public DbType(Type<?> javaType) {
			this.javaType = CheckTools.checkNonNull(javaType, "javaType");
		}

		/**
		 * ddlType may be null here too, with the same fallback when a table is created.
		 */
		public DbType(Type<?> javaType, String ddlType) {
			this.javaType = CheckTools.checkNonNull(javaType, "javaType");
			this.ddlType = ddlType;
		}

		public Type<?> getJavaType() {
			return this.javaType;
		}

		public String getDdlType() {
			return this.ddlType;
		}

		@Override
		public String toString() {
			// Prints the Java type followed by the DDL type in brackets, showing "null" inside the
			// brackets when no DDL type is set.
			return this.javaType + " [" + this.ddlType + "]";
		}
	}

	/**
	 * Contains meta information for column as returned directly by JDBC.
	 * 
	 * It is similar to Java ResultSetMetaData
	 */
	public static class DbTypeInfo {
		/**
		 * Filled by getDbTypeInfos from ResultSetMetaData, one instance per result column, in
		 * column order.
		 */
		public String schemaName;
		public String columnName; // might be empty
		public String columnLabel; // might be empty
		public String typeName;
		/**
		 * Holds the java.sql.Types code returned by getColumnType.
		 */
		public int type;
		public int precision;
		public int scale;
		public int displaySize;
		/**
		 * Set from isNullable, so true for both columnNullable and columnNullableUnknown; only
		 * columnNoNulls gives false.
		 */
		public boolean nullable;

		@Override
		public String toString() {
			return PrintTools.printToString(this);
		}
	}

	/**
	 * Converters form a chain in SqlConnection: a null DbType, a null literal or
	 * Conversion.NO_VALUE means "not handled here" and passes the request to the next converter,
	 * while a returned null value from getJavaValue or getDbValue is a real SQL NULL.
	 */
	public interface DbTypeConverter {
		DbType getDbType(DbTypeInfo typeInfo);
		DbType getDbType(Type<?> type);
		/** Either return Conversion.NO_VALUE if no value can be returned, or value. Value may be null. */
		Object getJavaValue(Type<?> type, ResultSet rs, int col) throws SQLException;
		/** Either return Conversion.NO_VALUE if no value can be returned, or value. Value may be null. */
		Object getDbValue(Object value);
		/** May return null if conversion is not possible. */
		String getLiteralValue(Object value);
		/** Either return Conversion.NO_VALUE if no value can be returned, or value. Value may be null. */
		Object getValueFromLiteral(String str);

		/**
		 * NO_VALUE is a sentinel distinct from null, so a converter can report "no answer" even
		 * for methods whose legitimate result may be null.
		 */
		public enum Conversion {
			NO_VALUE,
		}
	}
	
	// TODO: How to register new (project specific) SQL types?
	enum StandardDbTypeConverter implements DbTypeConverter {
		/**
		 * Single instance, added in the SqlConnection constructor and so always at the end of the
		 * chain.
		 */
		INSTANCE;
		
		@Override
		public DbType getDbType(DbTypeInfo typeInfo) {
			// Returns null for both getDbType overloads, so on its own it never resolves a type
			// and getDbType(...) ends in IllegalArgumentException unless a converter added earlier
			// in the chain answers.
			return null;
		}

		@Override
		public DbType getDbType(Type<?> type) {
			return null;
		}

		@Override
		public Object getJavaValue(Type<?> type, ResultSet rs, int col) {
			// Never returns NO_VALUE, so convertDbValueToJavaValue always stops at this converter
			// at the latest.
			return getValue(type, rs, col);
		}

		@Override
		public Object getDbValue(Object value) {
			// Maps Java-side classes to classes JDBC binds directly: ZonedDateTime becomes a Date
			// via its instant, BigInteger a BigDecimal, an IByteList a byte array. Anything else,
			// including null, is returned unchanged, so NO_VALUE is never returned.
			if (value instanceof ZonedDateTime) {
				value = TimeTools.toDate(((ZonedDateTime)value).toInstant());
			} else if (value instanceof BigInteger) {
				value = NumberTools.toBigDecimal((BigInteger)value);
			} else if (value instanceof IByteList) {
				value = ((IByteList)value).toArray();
			}
			return value;
		}
		
		/**
		 * Class-level mirror of getDbValue, used by getArgTypes to choose the SQL type for a typed
		 * NULL (SqlNull), e.g. a null ZonedDateTime binds with the type Spring gives Date.
		 */
		static Class<?> getDbClass(Class<?> clazz) {
			if (clazz == ZonedDateTime.class) {
				clazz = Date.class;
			} else if (clazz == BigInteger.class) {
				clazz = BigDecimal.class;
			} else if (IByteList.class.isAssignableFrom(clazz)) {
				clazz = byte[].class;
			}
			return clazz;
		}
		
		// TODO: Push down protected methods to GenericSqlConnection
		protected Object getValue(Type<?> type, ResultSet rs, int col) {
			try {
				// Dispatches on the object type, so primitive and boxed variants of a Type read
				// the same way.
				Class<?> c = type.getObjectType();
				Object value;
				// col is zero-based in this code while JDBC columns are one-based, hence col+1 in
				// every getter.
				if (c == Integer.class) value = rs.getInt(col+1);
				else if (c == Long.class) value = rs.getLong(col+1);
				else if (c == Byte.class) value = rs.getByte(col+1);
				else if (c == Short.class) value = rs.getShort(col+1);
				else if (c == Double.class) value = rs.getDouble(col+1);
				else if (c == Float.class) value = rs.getFloat(col+1);
				else if (c == String.class) value = rs.getString(col+1);
				else if (c == Boolean.class) value = rs.getBoolean(col+1);
				else if (c == ZonedDateTime.class) {
					Timestamp ts = rs.getTimestamp(col+1);
					value = TimeTools.toZonedDateTime(ts);
				} else if (c == BigInteger.class) {
					BigDecimal decimal = rs.getBigDecimal(col+1);
					value = NumberTools.toBigInteger(decimal);
				} else if (c == BigDecimal.class) value = rs.getBigDecimal(col+1);
				else if (IByteList.class.isAssignableFrom(c)) {
					byte[] bytes = rs.getBytes(col+1);
					// getBytes returns null for SQL NULL, so no ByteGapList is created then.
					if (bytes == null) {
						value = null;
					} else {
						value = ByteGapList.create(bytes);
					}
				} else {
					// An unsupported class throws IllegalArgumentException; only SQLException is
					// caught below, so this one reaches the caller unwrapped.
					throw new IllegalArgumentException("Type not supported: " + c.getName());
				}			
				// Needed because getInt, getDouble, getBoolean etc. return 0 or false for SQL
				// NULL; e.g. a NULL integer column gives 0 from getInt, then wasNull() is true and
				// the value becomes null.
				if (rs.wasNull()) {
					value = null;
				}
				return value;
			} catch (SQLException e) {
				// SQLException is wrapped in a RuntimeException, so getJavaValue in practice never
				// throws the checked exception its interface declares.
				throw new RuntimeException(e);
			}
		}

		@Override
		public String getLiteralValue(Object value) {
			String str;
			// Both a plain null and a typed SqlNull render as the keyword null.
			if (value == null || value instanceof SqlNull) {
				str = "null";
			} else {
				Class<?> c = value.getClass();
				// Numbers use toString, e.g. Integer 42 gives 42 and BigDecimal 1.50 gives 1.50.
				if (Number.class.isAssignableFrom(c)) {
					// We should avoid formatting double/float using toString()
					// eg for Float (0.4f => 0.4)
					str = value.toString();
				} else if (c == String.class) {
					// Strings and single characters both go through escapeString.
					str = escapeString((String)value);
				} else if (c == Character.class) {
					str = escapeString(value.toString());
				} else if (c == Boolean.class) {
					// Boolean is rendered by TypeTools.format.
					str = TypeTools.format(value);
				} else {
					// Any other class gives null, which tells doGetLiteralValue to try the next
					// converter; as this one is last, the caller then throws.
					str = null;
				}
			}
			return str;
		}

		@Override
		public Object getValueFromLiteral(String str) {
			// Expects a non-null string; the exact text null maps to SQL NULL.
			if (str.equals("null")) {
				return null;
			} else if (str.startsWith("'")) {
				// A string starting with a single quote is taken as a quoted literal and decoded
				// by unescapeString.
				return unescapeString(str);
			} else {
				Object val = TypeTools.parse(str);
				// Identity comparison: TypeTools.parse handing back the very same string instance
				// is taken to mean no format matched, and the method falls through to NO_VALUE,
				// which makes SqlConnection.getValueFromLiteral throw.
				if (val != str) {
					return val;
				} // else format not supported
			}
			return Conversion.NO_VALUE;
		}
	}
	
	/**
	 * One shared DoubleCharEscaper built on the single quote, used by escapeString and
	 * unescapeString and so by literal rendering and parsing.
	 */
	static DoubleCharEscaper stringEscaper = new DoubleCharEscaper('\'');
	/**
	 * Used for String and Character values in StandardDbTypeConverter.getLiteralValue, whose
	 * output ends up inline in logged SQL and in getSqlInsert statements.
	 */
	public static String escapeString(String str) {
		return stringEscaper.encode(str);
	}

	public static String unescapeString(String str) {
		return stringEscaper.decode(str);
	}

	// ----------------------------------------------------------------------
	// Type converters
	// ----------------------------------------------------------------------

	private GapList<DbTypeConverter> dbTypeConverters = GapList.create();

	/**
	 * Prepends, so the newest converter is asked first and StandardDbTypeConverter stays last;
	 * e.g. adding A then B gives the order B, A, standard.
	 */
	public void addTypeConverter(DbTypeConverter converter) {
		// Added converters have priority over the existing ones
		this.dbTypeConverters.addFirst(converter);
	}

	// ----------------------------------------------------------------------
	// Members
	// ----------------------------------------------------------------------

	private static Logger LOG = LoggerFactory.getLogger(SqlConnection.class);

	/**
	 * The only source of connections; JdbcTemplate instances, the transaction manager and stored
	 * procedure objects are all built on it.
	 */
	private DataSource dataSource;
	/**
	 * When true, initSql opens a transaction before every statement if none is open.
	 */
	private boolean autoStartTransactions = true;
	/**
	 * Recreated for each transaction by doStartTransaction.
	 */
	private DataSourceTransactionManager trxManager;
	/**
	 * Non-null exactly while a transaction is open; doStartTransaction returns early when it is
	 * set, and commit or rollback reset it to null.
	 */
	private TransactionStatus trxStatus;
	
	/** If set to true, commit will be executed after each DML statement. */
	private boolean autoCommit;
	/** If set to true, commit will be executed automatically by some dialects after each DDL statement. */
	private boolean ddlAutoCommits;
	/**
	 * Category of the last statement, set in initSql and read by doEndSql to decide whether
	 * changesMade is reset.
	 */
	private SqlType sqlType;
	/**
	 * Applied to every transaction started by doStartTransaction; ISOLATION_DEFAULT keeps the data
	 * source's own level.
	 */
	private int isolationLevel = TransactionDefinition.ISOLATION_DEFAULT;
	
	/**
	 * Defines if DB names should be taken exactly as written (normally everything inside quotes is taken as-is).
	 * Default setting is false.
	 */
	boolean useLiteralName = false;
	/** Maximum number of elements updated simultaneously inside SQL batch UPDATE statement. */
	int batchSize = 1000;
	/** If set to true, duplicate column names are automatically enumerated to make them unique. */
	boolean autoCreateUniqueColumnNames = true;
	/** If set to true, the schema information will be queried auto-magically on deman (normally true). */
	boolean autoQuerySchema = true;

	/**
	 * Caches information about a schema which has been read from DB.
	 * SchemaInfo can either contain schema or a simple list of tables.
	 */
	static class SchemaInfo {
		// Either schema or tables may be set
		DbSchema schema;
		/**
		 * Per-table cache keyed by table name and ordered by that key, used only while no full
		 * schema is cached.
		 */
		Key1Collection<DbTable, String> tables = new Key1Collection.Builder<DbTable, String>()
			.withKey1Map(new Function<DbTable, String>() {
				@Override
				public String apply(DbTable tab) {
					return tab.getName();
				}
			})
			.withOrderByKey1(true).build();

		/**
		 * Null until a schema is set via setSchema, getSchema or updateSchema.
		 */
		DbSchema getSchema() {
			return this.schema;
		}

		/**
		 * Looks up the per-table cache only, never the full schema.
		 */
		DbTable getTable(String table) {
			return this.tables.getByKey1(table);
		}

		/**
		 * Clears the per-table cache, so after this all lookups go through the schema.
		 */
		void setSchema(DbSchema schema) {
			this.schema = schema;
			this.tables.clear();
		}

		/**
		 * The assert (active only with -ea) encodes that tables are cached one by one only while
		 * no schema is set.
		 */
		void addTable(DbTable table) {
			assert this.schema == null;
			this.tables.put(table);
		}

		/**
		 * Removes the name from whichever cache is active, so a dropped table is not returned by
		 * later lookups.
		 */
		void removeTable(String table) {
			if (this.schema != null) {
				this.schema.getTableViews().removeByKey1(table);
			} else {
				this.tables.removeByKey1(table);
			}
		}
	}

	/**
	 * Starts empty; filled lazily by getSchema and getTable.
	 */
	SchemaInfo schemaInfo = new SchemaInfo();

	// ----------------------------------------------------------------------
	// Malicious code checks
	// ----------------------------------------------------------------------

	/**
	 * Defines the changes allowed in SQL statement.
	 * This can be useful in some situations (eg in JUnit test to ensure they do not change the DB):
	 * By default, all changes are allowed in the SQL statement.
	 * It could be possible to have finer grained control here (eg for CALL, DROP, ...).
	 */
	public static enum ChangesAllowed {
		/**
		 * Each level is turned into allows* flags by setChangesAllowed; the default flag values
		 * equal ALL.
		 */
		QUERY_ONLY, DML_NO_COMMIT, DML, ALL,
	}

	/**
	 * The flags allow/deny certain features, so that statements only using restricted SQL can be allowed.
	 * (eg in JUnit test which should not change the DB).
	 * The current implementation is not waterproof against malicious code (eg it could run SQL as DBA,
	 * but this should be avoided anyway), but the code should help to ensure correct tests.
	 */
	boolean allowsQuery = true;
	/**
	 * Every flag is checked in initSql before a statement of the matching SqlType runs.
	 */
	boolean allowsDml = true;
	boolean allowsCall = true;
	boolean allowsDdl = true;
	boolean allowsTrxControl = true;
	boolean allowsCommit = true;
	/**
	 * Starts null and is only changed in doEndSql.
	 */
	private ChangesMade changesMade;

	/**
	 * Queries stay allowed at every level. DML_NO_COMMIT differs from DML only in allowsCommit,
	 * and only ALL enables DDL, calls and transaction control (savepoints and rollback).
	 */
	public void setChangesAllowed(ChangesAllowed changesAllowed) {
		switch (changesAllowed) {
			case QUERY_ONLY:
				this.allowsQuery = true;
				this.allowsDml = false;
				this.allowsCommit = false;
				this.allowsDdl = false;
				this.allowsTrxControl = false;
				this.allowsCall = false;
				break;
			case DML_NO_COMMIT:
				this.allowsQuery = true;
				this.allowsDml = true;
				this.allowsCommit = false;
				this.allowsDdl = false;
				this.allowsTrxControl = false;
				this.allowsCall = false;
				break;
			case DML:
				this.allowsQuery = true;
				this.allowsDml = true;
				this.allowsCommit = true;
				this.allowsDdl = false;
				this.allowsTrxControl = false;
				this.allowsCall = false;
				break;
			case ALL:
				this.allowsQuery = true;
				this.allowsDml = true;
				this.allowsCommit = true;
				this.allowsDdl = true;
				this.allowsTrxControl = true;
				this.allowsCall = true;
				break;
		}
	}

	// ----------------------------------------------------------------------
	// DB schema infos
	// ----------------------------------------------------------------------

	/** Column names used in the tables returned by the meta data queries. */
	public static final String TABLE_NAME = "TABLE_NAME";
	/**
	 * Dialect metadata queries must return columns with exactly these names and in the order
	 * checkColNames asserts; addTableViews, addPks, addUks and addFks locate values by these
	 * names.
	 */
	public static final String TABLE_TYPE = "TABLE_TYPE";
	public static final String COLUMN_NAME = "COLUMN_NAME";
	public static final String COLUMN_POS = "COLUMN_POS";
	public static final String CONSTRAINT_NAME = "CONSTRAINT_NAME";
	public static final String TABLE_NAME_R = "TABLE_NAME_R";
	public static final String COLUMN_NAME_R = "COLUMN_NAME_R";

	// ----------------------------------------------------------------------
	// Constructor/Helper
	// ----------------------------------------------------------------------

	/**
	 * Defines if transactions are started automatically before executing a statement. This is the default.
	 * If this is setting is set to false, transactions can explicitly be started by
	 * calling the startTransaction() method.
	 */
	public boolean isAutoStartTransactions() {
		return autoStartTransactions;
	}

	/**
	 * Changing the flag does not end a transaction that is already open.
	 */
	public void setAutoStartTransactions(boolean autoStartTransactions) {
		this.autoStartTransactions = autoStartTransactions;
	}
	
	// ----------------------------------------------------------------------
	// Factory methods / Constructor
	// ----------------------------------------------------------------------

	public static SingleConnectionDataSource getDataSource(SqlConnectionInfo info) {
		// Pulls url, user, password and properties from the info object and delegates.
		return getDataSource(info.getUrl(), info.getUsername(), info.getPassword(), info.getProperties());
	}

	public static SingleConnectionDataSource getDataSource(String url) {
		return getDataSource(url, null, null, null);
	}

	public static SingleConnectionDataSource getDataSource(String url, String username, String password) {
		return getDataSource(url, username, password, null);
	}

	public static SingleConnectionDataSource getDataSource(String url, String username, String password,
			Properties properties) {
		// Each call creates a new SingleConnectionDataSource; properties are only applied when
		// non-null.
		SingleConnectionDataSource dataSource = new SingleConnectionDataSource();
		dataSource.setUrl(url);
		dataSource.setUsername(username);
		dataSource.setPassword(password);
		if (properties != null) {
			dataSource.setConnectionProperties(properties);
		}
		return dataSource;
	}

	public static SqlConnection getConnection(SqlConnectionInfo connInfo) {
		// Delegates with the fields of the info object, so the URL prefix of connInfo chooses the
		// dialect.
		return getConnection(connInfo.getUrl(), connInfo.getUsername(), connInfo.getPassword(), connInfo.getProperties());
	}

	public static SqlConnection getConnection(String url) {
		return getConnection(url, null, null, null);
	}

	public static SqlConnection getConnection(String url, String username, String password) {
		return getConnection(url, username, password, null);
	}

	/**
	 * Get SqlConnection depending on url.
	 * 
	 * The dialect is chosen by the url prefix:
	 * - Oracle: jdbc:oracle:thin:
	 * - SqlServer: jdbc:sqlserver:
	 * - PostgresSQL: jdbc:postgresql:
	 * - H2: jdbc:h2:
	 * - HSQL: jdbc:hsqldb:
	 * Any other url gets a generic connection.
	 */
	public static SqlConnection getConnection(String url, String username, String password, Properties properties) {
		// The data source is built first and handed to the dialect; the prefix test is a
		// case-sensitive startsWith, e.g. jdbc:h2:mem:test gives H2SqlConnection and any other
		// prefix gives GenericSqlConnection.
		DataSource ds = getDataSource(url, username, password, properties);
		if (url.startsWith("jdbc:oracle:thin:")) {
			return new OracleSqlConnection(ds);
		} else if (url.startsWith("jdbc:sqlserver:")) {
			return new SqlServerSqlConnection(ds);
		} else if (url.startsWith("jdbc:postgresql:")) {
			return new PostgresSqlConnection(ds);
		} else if (url.startsWith("jdbc:h2:")) {
			return new H2SqlConnection(ds);
		} else if (url.startsWith("jdbc:hsqldb:")) {
			return new HsqlSqlConnection(ds);
		} else {
			return new GenericSqlConnection(ds);
		}
	}

	public static SqlConnection getConnection(Connection conn) {
		// An existing Connection always gets the generic dialect, whatever database it points to.
		return new GenericSqlConnection(conn);
	}

	/**
	 * Prints user@url for a SingleConnectionDataSource and falls back to PrintTools for other data
	 * sources; used only for debug logging.
	 */
	static String toString(DataSource ds) {
		if (ds instanceof SingleConnectionDataSource) {
			SingleConnectionDataSource scds = (SingleConnectionDataSource)ds;
			return scds.getUsername() + "@" + scds.getUrl();
		}
		return PrintTools.print(ds);
	}

	/**
	 * Registers StandardDbTypeConverter as the base of the converter chain; converters added later
	 * through addTypeConverter are placed in front of it.
	 */
	public SqlConnection(DataSource dataSource) {
		LOG.debug("SQL: opening connection to {}", toString(dataSource));
		this.dataSource = dataSource;
		
		this.dbTypeConverters.add(StandardDbTypeConverter.INSTANCE);
	}

	// ----------------------------------------------------------------------
	// Connection
	// ----------------------------------------------------------------------

	public void startTransaction() {
		// Starts a transaction explicitly; needed before DML when autoStartTransactions is false,
		// and a no-op while one is open.
		doStartTransaction();
	}

	private void doStartTransaction() {
		// Returning here keeps the call idempotent, so initSql can call it before every statement.
		if (this.trxStatus != null) {
			// Done
			return;
		}
		// A fresh manager per transaction, bound to this connection's data source.
		this.trxManager = new DataSourceTransactionManager(this.dataSource);
		// Synchronization is bound to the thread, not to the data source: the transactions of two
		// connections in one thread (e.g. copyTable) would end each other's.
		this.trxManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_NEVER);
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		def.setIsolationLevel(this.isolationLevel);
		// Begins the transaction with the configured isolation level; the status is held until
		// commit or rollback.
		this.trxStatus = this.trxManager.getTransaction(def);
	}

	/**
	 * Requires an open transaction; resetting trxStatus lets the next doStartTransaction begin a
	 * new one.
	 */
	private void doCommitTransaction() {
		this.trxManager.commit(this.trxStatus);
		this.trxStatus = null;
	}

	private void doRollbackTransaction() {
		this.trxManager.rollback(this.trxStatus);
		this.trxStatus = null;
	}

	public DataSource getDataSource() {
		return this.dataSource;
	}

	/**
	 * Returns a connection from the data source; SQLException is rethrown as RuntimeException.
	 */
	public Connection getConnection() {
		try {
			return this.dataSource.getConnection();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Obtains a connection from the data source and closes it; SQLException is rethrown as
	 * RuntimeException.
	 */
	public void close() {
		LOG.debug("SQL: closing connection to {}", toString(this.dataSource));
		try {
			this.dataSource.getConnection().close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	// ----------------------------------------------------------------------
	// Various config
	// ----------------------------------------------------------------------

	/**
	 * Return maximum number of columns supported by query (in particular for INSERT).
	 * -1 means no limit.
	 */
	public int getMaxColumns() {
		// -1 makes addTableViews query column types table by table; a positive limit lets
		// addColumnTypesPerSchema group several tables per query without exceeding it.
		return -1;
	}

	/**
	 * Defines if DB names should be taken exactly as written (normally everything inside quotes is taken as-is).
	 * Default setting is false.
	 */
	public boolean isUseLiteralName() {
		return this.useLiteralName;
	}

	public void setUseLiteralName(boolean useLiteralName) {
		this.useLiteralName = useLiteralName;
	}
	
	/**
	 * If set to true, each DML statement is committed automatically.
	 */
	public boolean isAutoCommit() {
		return this.autoCommit;
	}

	/**
	 * Read in doEndSql, which then commits after every statement other than COMMIT and ROLLBACK,
	 * queries included.
	 */
	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	/**
	 * If set to true, each DDL statement is committed automatically.
	 */
	public boolean isDdlAutoCommits() {
		return this.ddlAutoCommits;
	}

	/**
	 * Only affects change tracking: doEndSql treats a DDL statement like a commit and resets
	 * changesMade; no commit is issued here.
	 */
	public void setDdlAutoCommits(boolean ddlAutoCommits) {
		this.ddlAutoCommits = ddlAutoCommits;
	}

	// ----------------------------------------------------------------------
	// DDL general
	// ----------------------------------------------------------------------

	// TODO: commit()/rollback() should check if we are in transaction

	public void commit() {
		// initSql checks allowsCommit and, with autoStartTransactions on, opens a transaction if
		// none is open, so doCommitTransaction has a status to commit; endSql then sees sqlType
		// COMMIT and resets changesMade.
		initSql(SqlType.COMMIT, "commit");
		doCommitTransaction();
		endSql(null, null);
	}

	public void rollback() {
		// Guarded by allowsTrxControl through the ROLLBACK case in initSql.
		initSql(SqlType.ROLLBACK, "rollback");
		doRollbackTransaction();
		endSql(null, null);
	}

	public Object savepoint() {
		initSql(SqlType.TRX, "savepoint");
		// Creates the savepoint on the current transaction status, which must be open; initSql
		// provides one when autoStartTransactions is on.
		Object savepoint = this.trxStatus.createSavepoint();
		endSql(ChangesMade.NO_CHANGE, null);
		return savepoint;
	}

	public void rollbackToSavepoint(Object savepoint) {
		initSql(SqlType.TRX, "rollback to savepoint", savepoint);
		// Expects the object returned by savepoint() on the same transaction.
		this.trxStatus.rollbackToSavepoint(savepoint);
		// ChangesMade.NO_CHANGE with savepoint: we should also remember if the last change was deleted, but not urgent
		endSql(ChangesMade.NO_CHANGE, null);
	}

	// ----------------------------------------------------------------------
	// Insert
	// ----------------------------------------------------------------------
	
	public boolean insertRowIf(String table, Object... values) {
		// Returns false when Spring reports a DataIntegrityViolationException, e.g. a duplicate
		// key; every other exception propagates.
		try {
			insertRow(table, values);
			return true;
		} catch (DataIntegrityViolationException e) {
			return false;
		}
	}

	public void insertRow(String table, Object... values) {
		// E.g. table EMP with three values gives insert into EMP values (?,?,?); the table name is
		// used unchanged and values bind by position, so they must follow the table's column
		// order.
		String sql = "insert into " + table + " values (" + StringTools.repeat("?", values.length, ",") + ")";
		update(sql, values);
	}
	
	/**
	 * Record variant of insertRowIf, with the same mapping of DataIntegrityViolationException to
	 * false.
	 */
	public boolean insertRowIf(String table, Record values) {
		try {
			insertRow(table, values);
			return true;
		} catch (DataIntegrityViolationException e) {
			return false;
		}
	}

	public void insertRow(String table, Record record) {
		// Unlike the Object... variant, the statement names its columns, taken from the record
		// through SqlBuilder.
		SqlStatement stmt = getSqlInsertRow(table, record);
		update(stmt);
	}

	public SqlStatement getSqlInsertRow(String name) {
		// Builds an insert for an empty record holding all columns of the table.
		Record rec = getRecordForRows(name);
		return getSqlInsertRow(name, rec);		
	}
	
	public Record getRecordForRows(String name) {
		// full=false lets getTable use or fill the single-table cache instead of loading the whole
		// schema.
		DbTable dbTab = getTable(name, false);
		RecordType rt = createRecordType(dbTab);
		Record rec = new Record(rt);
		return rec;
	}
	/**
	 * Same metadata path as getRecordForRows, but yields an empty Table for collecting rows.
	 */
	public Table getTableForRows(String name) {
		DbTable dbTab = getTable(name, false);
		RecordType rt = createRecordType(dbTab);
		Table tab = new Table(rt);
		return tab;
	}

	// TODO: Easy to write, but complicated to read
	public SqlStatement getSqlInsertRow(String name, Record record) {
		// Appends the insert clause, the column list from the record and the value list in that
		// order; how keys and values are rendered is up to SqlBuilder.
		SqlBuilder builder = new SqlBuilder(this);
		builder.addInsert(name);
		builder.addString("(");
		builder.addKeys(record);
		builder.addString(") values (");
		builder.addValues(record);
		builder.addString(")");
		return builder.getStatement();
	}

	/**
	 * Get INSERT statements for all rows of the specified table.
	 */
	public IList<SqlStatement> getSqlInsertTable(String name, Table table) {
		// One statement per row, in row order.
		IList<SqlStatement> stmts = GapList.create();
		for (int i = 0; i < table.getNumRows(); i++) {
			Record rec = table.getRow(i);
			SqlStatement stmt = getSqlInsertRow(name, rec);
			stmts.add(stmt);
		}
		return stmts;
	}

	// ----------------------------------------------------------------------
	// Update / Delete
	// ----------------------------------------------------------------------

	public int updateRow(String table, Record where, Record values) {
		// A record without fields returns 0 without running SQL, as an update needs at least one
		// assignment.
		if (values.getNumElems() == 0) {
			return 0;
		}

		SqlBuilder builder = new SqlBuilder(this);
		builder.addUpdate(table);
		builder.addSet(values);
		builder.addWhere(where);
		return update(builder.getStatement());		
	}

	/**
	 * Same as updateRow but with a Table as the filter, handled by SqlBuilder's Table overload of
	 * addWhere.
	 */
	public int updateRows(String table, Table where, Record values) {
		if (values.getNumElems() == 0) {
			return 0;
		}

		SqlBuilder builder = new SqlBuilder(this);
		builder.addUpdate(table);
		builder.addSet(values);
		builder.addWhere(where);
		return update(builder.getStatement());		
	}
	
	/** Update records from specified table with update data. Each entry in update is updated a single time. */
	// TODO: Does not work if PK is updated!
	public int updateTable(String table, Table update) {
		// full=true so the PK comes from the full schema, loaded through getSchema if needed.
		DbTable dbTable = getTable(table, true);
		RecordType recPkType = DbTableTools.getPkColsType(dbTable);
		
		int rows = 0;
		for (int r = 0; r < update.getNumRows(); r++) {
			Record rec = update.getRow(r);
			// Splits each row into the PK part for the filter and the rest for the SET clause;
			// e.g. row (ID=7, NAME=x, SAL=10) with PK ID gives where (ID=7) and set (NAME, SAL). A
			// row holding only PK columns updates nothing and adds 0.
			Record where = getWith(rec,  recPkType);
			Record set = getWithout(rec, recPkType);
			rows += updateRow(table, where, set);
		}
		// Sum of the update counts returned for each row.
		return rows;
	}

	/**
	 * For each PK field, takes the value of the first record field whose getArgName equals the PK
	 * name, falling back to the PK name itself; with the default uppercase mapping a record field
	 * id fills PK column ID.
	 */
	Record getWith(Record rec, RecordType recPkType) {
		Record r = new Record(recPkType);
		for (int c = 0; c < r.getNumElems(); c++) {
			String name = r.getName(c);
			r.setObject(c, rec.getObject(rec.getRecordType().getNames().stream().filter(n -> getArgName(n).equals(name)).findFirst().orElse(name)));
		}
		return r;
	}

	Record getWithout(Record rec, RecordType recPkType) {
		// Copies the record and drops every field whose mapped name is a PK column.
		Record r = new Record(rec);
		
		// Walks backwards so removeField does not shift the indices still to be visited.
		for (int c = r.getNumElems() - 1; c >= 0; c--) {
			// If columns of the records come from a query,
			// these columns names might not exactly match the PK columns
			if (recPkType.indexOfName(getArgName(r.getName(c))) != -1) {
				r.removeField(c);
			}
		}
		return r;
	}
	
	/**
	 * Delete rows with specified keys.
	 */
	public int deleteRows(String table, Table where) {
		boolean singleStatement = true;
		if (singleStatement) {
			// Deletes all rows matching the Table filter in one statement built by SqlBuilder.
			return deleteRowsSingle(table, where);
		} else {
			return deleteRowsMultiple(table, where);
		}
	}
		
	int deleteRowsSingle(String table, Table where) {
		SqlBuilder builder = new SqlBuilder(this);
		builder.addDelete(table);
		builder.addWhere(where);
		return update(builder.getStatement());		
	}

	int deleteRowsMultiple(String table, Table where) {
		int update = 0;
		for (int r = 0; r < where.getNumRows(); r++) {
			Record rec = where.getRow(r);
			update += deleteRow(table, rec);
		}
		return update;		
	}

	/**
	 * Deletes rows in database.
	 * Issues the following SQL: DELETE FROM ... WHERE emp=11 AND start=DATE'2014-05-01'
	 * 
	 * @param table table name
	 * @param where filter on rows which should be deleted
	 * @return number of rows deleted
	 */
	public int deleteRow(String table, Record where) {
		SqlBuilder builder = new SqlBuilder(this);
		builder.addDelete(table);
		builder.addWhere(where);
		return update(builder.getStatement());			
	}

	/** Query rows with specified keys. */
	public Table queryCols(String table, boolean distinct, Record keys, Table where) {
		// Builds a select of the key columns with optional DISTINCT through TableQuery and reads
		// the result via queryTable.
		TableQuery tableQuery = new TableQuery()
			.setSelect(keys)
			.setFrom(table)
			.setDistinct(distinct)
			.setWhere(where);
		return queryTable(tableQuery.getStatement(this));
	}

	/**
	 * Same as the Table overload with a single Record as filter.
	 */
	public Table queryCols(String table, boolean distinct, Record keys, Record where) {
		TableQuery tableQuery = new TableQuery()
			.setSelect(keys)
			.setFrom(table)
			.setDistinct(distinct)
			.setWhere(where);
		return queryTable(tableQuery.getStatement(this));
	}

	/**
	 * Select rows from database.
	 * @param table table name
	 * @param where filter on rows which should be selected
	 * @return selected rows
	 */
	public Table queryTable(String table, Record where) {
		SqlBuilder builder = new SqlBuilder(this);
		builder.addSelectFrom(table);
		builder.addWhere(where);
		return queryTable(builder.getStatement());		
	}

	/** Query rows with specified keys. */
	public Table queryTable(String table, Table where) {
		SqlBuilder builder = new SqlBuilder(this);
		builder.addSelectFrom(table);
		builder.addWhere(where);
		return queryTable(builder.getStatement());		
	}

	/**
	 * Gets the bind values contained in a record.
	 * 
	 * @param record record containing bind values
	 * @param includeNulls if set to true, also NULL values are returned (as SqlNull)
	 */
	public static Object[] getRecordValues(Record record, boolean includeNulls) {
		// Two passes: the first counts the slots, the second fills them. E.g. record (A=1, B=null,
		// C=x) gives [1, x] without nulls and [1, SqlNull(class of B), x] with nulls.
		int size = record.getNumElems();
		int n = 0;
		if (includeNulls) {
			n = size;
		} else {
			for (int i = 0; i < size; i++) {
				if (record.getObject(i) != null) {
					// Bind value is set
					n++;
				}
			}
		}

		Object[] values = new Object[n];
		n = 0;
		for (int i = 0; i < size; i++) {
			Object value = record.getObject(i);
			if (value == null && includeNulls) {
				// The SqlNull carries the column's class so getArgTypes can bind a typed NULL
				// instead of Types.NULL.
				value = new SqlNull(record.getType(i).getClassType());
			}
			if (value != null) {
				values[n] = value;
				n++;
			}
		}
		return values;
	}

	// ----------------------------------------------------------------------
	// Constraints
	// ----------------------------------------------------------------------

	/** Enable all FKs. */
	public void enableFkConstraints() {
		// Loads the schema through getSchema, then calls enableConstraint for each foreign key;
		// the base enableConstraint throws.
		DbSchema schema = getSchema();
		for (Constraint constraint : schema.getConstraints()) {
			if (constraint instanceof ForeignKey) {
				enableConstraint(constraint.getTable().getName(), constraint.getName());
			}
		}
	}

	/** Disable all FKs. */
	public void disableFkConstraints() {
		// Mirrors enableFkConstraints, calling disableConstraint for each foreign key.
		DbSchema schema = getSchema();
		for (Constraint constraint : schema.getConstraints()) {
			if (constraint instanceof ForeignKey) {
				disableConstraint(constraint.getTable().getName(), constraint.getName());
			}
		}
	}

	/** Enable a specific constraint (eg for FK). */
	public void enableConstraint(String table, String constraint) {
		// No base implementation; calling it on a connection without its own version throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	/** Disable a specific constraint (eg for FK). */
	public void disableConstraint(String table, String constraint) {
		throw new UnsupportedOperationException();
	}

	// ----------------------------------------------------------------------
	// SQL execution (queryXXX)
	// ----------------------------------------------------------------------

	public <T> List<T> queryList(SqlStatement query, Class<T> c) {
		// initSql converts the statement's args and writes them back before Spring maps each row's
		// single column to c.
		JdbcTemplate jt = initSql(SqlType.QUERY, query);
		List<T> list = jt.queryForList(query.getSql(), c, query.getArgs().toArray());
		endSql(ChangesMade.NO_CHANGE, list);
		return list;
	}

	public <K, V> Map<K, V> queryMap(SqlStatement query, Class<K> k, Class<V> v) {
		ResultSetExtractor<Map<K, V>> extractor = new ResultSetExtractor<Map<K, V>>() {
			@Override
			public Map<K, V> extractData(ResultSet rs) throws SQLException {
				// Fails unless the query returns exactly two columns: the key and the value.
				CheckTools.check(rs.getMetaData().getColumnCount() == 2, "queryMap must return a table with 2 columns");
				// Column types come from the converter chain, so keys and values are converted
				// like values in queryTable.
				RecordType rt = createRecordType(rs);

				Map<K, V> map = new HashMap<K, V>();
				while (rs.next()) {
					K key = (K)convertDbValueToJavaValue(rt.getType(0), rs, 0);
					V val = (V)convertDbValueToJavaValue(rt.getType(1), rs, 1);
					// HashMap.put lets a later row with the same key overwrite an earlier one.
					map.put(key, val);
				}

				return map;
			}
		};		
		// Goes through query(String, ResultSetExtractor, ...), which does the initSql/endSql
		// bracketing.
		return query(query.getSql(), extractor, query.getArgs().toArray());
	}

	/**
	 * Replaces each element in place, so the caller's array holds converted values afterwards.
	 */
	void initArgs(Object[] args) {
		for (int i = 0; i < args.length; i++) {
			args[i] = convertJavaValueToDbValue(args[i]);
		}
	}

	public <T> T queryValue(SqlStatement query, Class<T> c) {
		return queryValue(query, c, false);
	}

	public <T> T queryValue(SqlStatement query, Class<T> c, boolean allowNone) {
		T value;
		try {
			JdbcTemplate jt = initSql(SqlType.QUERY, query);
			Class<?> sqlClass = c;
			// ZonedDateTime is requested from JDBC as Timestamp and converted afterwards.
			if (c == ZonedDateTime.class) {
				sqlClass = Timestamp.class;
			}
			// queryForObject requires exactly one row; no rows raises
			// EmptyResultDataAccessException, handled below.
			Object val = jt.queryForObject(query.getSql(), query.getArgs().toArray(), sqlClass);
			if (c == ZonedDateTime.class) {
				val = TimeTools.toZonedDateTime((Timestamp)val);
			}
			endSql(ChangesMade.NO_CHANGE, val);

			value = (T)val;
			return value;
		} catch (EmptyResultDataAccessException e) {
			// With allowNone an empty result gives null, otherwise the exception is rethrown.
			if (allowNone) {
				value = null;
			} else {
				throw e;
			}
			return value;
		}
	}

	public Map<?, ?> queryForMap(String sql, Object... args) {
		JdbcTemplate jt = initSql(SqlType.QUERY, sql, args);
		// Spring's queryForMap maps one row to a column-name map.
		Map<?, ?> map = jt.queryForMap(sql, args);
		endSql(ChangesMade.NO_CHANGE, null);
		return map;
	}

	/**
	 * The key mapper maps the table column name to a bean property name and is used to map
	 * field names of records into corresponding field names of beans.
	 * 
	 * Select the first row of the specified query as bean.
	 * Throws exception if no row is present, fail if more than one row is present.
	 */
	public <T> T queryForRowObject(String sql, Class<T> clazz, Object... args) {
		// Creates the bean through ReflectTools.create and maps column labels unchanged (identity
		// key mapper); no row throws IllegalArgumentException.
		T value = ReflectTools.create(clazz);
		return doQueryForRowObject(sql, value, k->k, args);
	}

	public <T> T queryForRowObject(String sql, Class<T> clazz, IKeyMapper mapper, Object... args) {
		// Same as the identity variant but maps column labels through the given key mapper.
		T value = ReflectTools.create(clazz);
		return doQueryForRowObject(sql, value, mapper, args);
	}
	
	public <T> T queryForRowObject(String sql, Class<T> clazz, IKeyMapper stringMapper, IKeyValueMapper valueMapper, Object... args) {
		// Adds a value mapper that can change each value after its key is mapped.
		T value = ReflectTools.create(clazz);
		return doQueryForRowObject(sql, value, stringMapper, valueMapper, args);
	}
	
	public <T> T queryForRowObjectOrEmpty(String sql, Class<T> clazz, IKeyMapper mapper, Object... args) {
		// Like queryForRowObject with a mapper, but returns null instead of throwing when no row
		// is selected.
		T value = ReflectTools.create(clazz);
		return doQueryForRowObjectOrEmpty(sql, value, mapper, null, args);
	}
	
	/**
	 * The values of the selected row are set into the passed object. Fails if more than one row is selected.
	 * Name mapper maps query names (eg from table definition int names valid for JavaBean).
	 */
	public <T> T queryForRowObject(String sql, T value, Object... args) {
		// Fills a bean supplied by the caller instead of creating one.
		return doQueryForRowObject(sql, value, k->k, args);
	}

	public <T> T queryForRowObject(String sql, T value, IKeyMapper mapper, Object... args) {
		// Caller-supplied bean with a key mapper.
		return doQueryForRowObject(sql, value, mapper, args);
	}
	
	public <T> T queryForRowObjectOrEmpty(String sql, T value, IKeyMapper mapper, Object... args) {
		// Caller-supplied bean; null when no row matches.
		return doQueryForRowObjectOrEmpty(sql, value, mapper, null, args);
	}

	/**
	 * values stays null until the first row, which lets processRow detect a second row and
	 * queryForRowValues detect an empty result.
	 */
	static class ValuesCallbackHandler implements RowCallbackHandler {
		Object[] values;
		
		public void processRow(ResultSet rs) throws SQLException {
			// A second row throws, so only single-row queries succeed.
			if (this.values != null) {
				throw new IllegalArgumentException("more than one row selected");
			}

     		ResultSetMetaData rsm = rs.getMetaData();
    		this.values = new Object[rsm.getColumnCount()];
   			for (int i = 1; i <= this.values.length; i++) {
   				// Raw getObject values, without the converter chain.
   				this.values[i-1] = rs.getObject(i);
   			}
		}
	}
	
	/**
	 * Select the first row of the specified query as array of values.
	 * Throws exception if no row is present, fail if more than one row is present.
	 */
	public Object[] queryForRowValues(SqlStatement stmt) {
		// A fresh handler per call, since it keeps state in values.
		ValuesCallbackHandler vch = new ValuesCallbackHandler();  
		query(stmt.getSql(), vch, stmt.getArgs().toArray());
		if (vch.values == null) {
			throw new IllegalArgumentException("no row selected");
		}
		return vch.values;
	}
	
	/**
	 * Turns the null result of the OrEmpty variant into an IllegalArgumentException.
	 */
	private <T> T doQueryForRowObject(String sql, T value, IKeyMapper keyMapper, Object[] args) {
		T row = doQueryForRowObjectOrEmpty(sql, value, keyMapper, null, args);
		if (row == null) {
			throw new IllegalArgumentException("no row selected");
		}
		return row;
	}

	/**
	 * Same as above with an additional value mapper.
	 */
	private <T> T doQueryForRowObject(String sql, T value, IKeyMapper keyMapper, IKeyValueMapper valueMapper, Object[] args) {
		T row = doQueryForRowObjectOrEmpty(sql, value, keyMapper, valueMapper, args);
		if (row == null) {
			throw new IllegalArgumentException("no row selected");
		}
		return row;
	}

	/**
	 * count is a one-element array because the anonymous handler can only capture effectively
	 * final locals.
	 */
	private <T> T doQueryForRowObjectOrEmpty(String sql, T value, IKeyMapper keyMapper, IKeyValueMapper valueMapper, Object[] args) {
		int[] count = new int[1];
		RowCallbackHandler rowHandler = new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				// Only the first row is mapped; each column label goes through keyMapper and the
				// value is set on the bean under that key.
				if (count[0] == 0) {
					count[0]++;
         			ResultSetMetaData rsm = rs.getMetaData();
            		for (int i = 1; i <= rsm.getColumnCount(); i++) {
        				// Note: with column aliases we might get duplicate column labels
            			// but here nothing speaks against allowing duplicates...
        				String key = keyMapper.getKey(rsm.getColumnLabel(i));
        				// Could use convertDbValueToJavaValue()
        				Object val = rs.getObject(i);
        				// The optional value mapper sees the mapped key and the raw value.
        				if (valueMapper != null) {
        					val = valueMapper.getValue(key, val);
        				}
        				// Sets the value on the bean under the mapped key.
        				ReflectTools.setAnyBeanValue(value, key, val);
                	}
				} else {
					// A second row throws.
					throw new IllegalArgumentException("more than one row selected");
				}
			}
		};
		query(sql, rowHandler, args);
		// count is 0 here only when no row was read, since a second row has already thrown.
		if (count[0] != 1) {
			return null;
		} else {
			return value;
		}
	}
	
	/**
	 * Map table as list of objects.
	 */
	public <T> List<T> queryForTableObjects(String sql, Class<T> clazz, Object... args) {
		// IdentStringMapper keeps column labels unchanged as property names.
		return doQueryForTableObjects(sql, clazz, new IdentStringMapper(), args);
	}

	public <T> List<T> queryForTableObjects(String sql, Class<T> clazz, IStringMapper mapper, Object... args) {
		return doQueryForTableObjects(sql, clazz, mapper, args);
	}

	/**
	 * Builds one new bean per row; property names come from mapper applied to the column labels,
	 * values are raw getObject results.
	 */
	private <T> List<T> doQueryForTableObjects(String sql, Class<T> clazz, IStringMapper mapper, Object[] args) {
		List<T> table = new ArrayList<T>();
		RowCallbackHandler rowHandler = new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				T row = ReflectTools.create(clazz);
         		ResultSetMetaData rsm = rs.getMetaData();
            	for (int i = 1; i <= rsm.getColumnCount(); i++) {
            		String key = mapper.getString(rsm.getColumnLabel(i));
            		// Could use convertDbValueToJavaValue()
            		ReflectTools.setAnyBeanValue(row, key, rs.getObject(i));
            	}
            	table.add(row);
			}
		};
		query(sql, rowHandler, args);
		return table;
	}
	
	/**
	 * Each query overload brackets one JdbcTemplate call with initSql QUERY and endSql NO_CHANGE;
	 * args are converted in place, so the caller's array is changed.
	 */
	public List<Map<String, Object>> query(String sql, Object... args) {
		JdbcTemplate jt = initSql(SqlType.QUERY, sql, args);
		List<Map<String, Object>> rows = jt.queryForList(sql, args);
		endSql(ChangesMade.NO_CHANGE, rows);
		return rows;
	}

	/**
	 * Rows mapped by a Spring RowMapper.
	 */
	public List<?> query(String sql, RowMapper<?> mapper, Object... args) {
		JdbcTemplate jt = initSql(SqlType.QUERY, sql, args);
		List<?> rows = jt.query(sql, args, mapper);
		endSql(ChangesMade.NO_CHANGE, rows);
		return rows;
	}

	/**
	 * Rows streamed to a callback; nothing is returned.
	 */
	public void query(String sql, RowCallbackHandler rowHandler, Object... args) {
		JdbcTemplate jt = initSql(SqlType.QUERY, sql, args);
		jt.query(sql, args, rowHandler);
		endSql(ChangesMade.NO_CHANGE, null);
	}

	// TODO: Is init/end really necessary here, see code for jt.query()?

	public <T> T query(String sql, ResultSetExtractor<T> extractor, Object... args) {
		JdbcTemplate jt = initSql(SqlType.QUERY, sql, args);
		T t = jt.query(sql, args, extractor);
		endSql(ChangesMade.NO_CHANGE, t);
		return t;
	}

	/**
	 * Same as the String variant, unpacking the statement's SQL and arguments.
	 */
	public <T> T query(SqlStatement stmt, ResultSetExtractor<T> extractor) {
		String sql = stmt.getSql();
		Object[] args = stmt.getArgs().toArray();
		JdbcTemplate jt = initSql(SqlType.QUERY, sql, args);
		T t = jt.query(sql, args, extractor);
		endSql(ChangesMade.NO_CHANGE, t);
		return t;
	}

	// ----------------------------------------------------------------------
	// SQL execution (update/call)
	// ----------------------------------------------------------------------

	public int update(SqlStatement query) {
		return update(query.getSql(), query.getArgs().toArray());
	}

	/**
	 * initSql converts the args in place before getArgTypes runs, so SQL types follow the DB-side
	 * classes, e.g. a BigInteger arg is bound with the type Spring gives BigDecimal.
	 */
	public int update(String sql, Object... args) {
		JdbcTemplate jt = initSql(SqlType.DML, sql, args);
		int[] argTypes = getArgTypes(args);
		try {
			// Binds with explicit types so typed NULLs from SqlNull keep their SQL type.
			int rows = jt.update(sql, args, argTypes);
			// The row count decides CHANGED or NO_CHANGE in endSql(int).
			endSql(rows);
			return rows;
		} catch (RuntimeException e) {
			// On failure the transaction state is marked INDETERMINATE and the error logged before
			// rethrowing.
			doEndSql(ChangesMade.INDETERMINATE, null, -1, e);
			throw e;
		}
	}

	// TODO: This method should use update(), in order to log
	void updateBatchInsert(String sql, List<Object[]> batchArgs, int start) {
		// Splits batchArgs into chunks of at most batchSize rows; e.g. 2500 rows with batchSize
		// 1000 give batches of 1000, 1000 and 500.
		int todo = batchArgs.size();
		int done = 0;
		while (done < todo) {
			int length = Math.min(todo - done, this.batchSize);
			// Copied into a final local so the anonymous setter can read it.
			final int offset = done;

			// For DML_BATCH_OPEN the args are the chunk length, the first row index and the total,
			// used only for the debug log line, so initSql does not convert them.
			JdbcTemplate jt = initSql(SqlType.DML_BATCH_OPEN, sql, length, start + done, start + todo);
			try {
			jt.batchUpdate(sql, new BatchPreparedStatementSetter() {
				@Override
				public void setValues(PreparedStatement ps, int i) throws SQLException {
					// offset + i maps the index within the chunk back to the row in batchArgs.
					Object[] args = batchArgs.get(offset + i);
					// DML_BATCH_EXEC converts the row's values in place and logs them at trace
					// level only.
					initSql(SqlType.DML_BATCH_EXEC, sql, args);
					// Must follow initSql so types reflect converted values; it also replaces
					// SqlNull entries with null.
					int[] argTypes = getArgTypes(args);
					for (int c = 0; c < args.length; c++) {
						// Bind indices are one-based.
						StatementCreatorUtils.setParameterValue(ps, c + 1, argTypes[c], args[c]);
					}
				}

				@Override
				public int getBatchSize() {
					// The last chunk may be shorter than batchSize.
					return length;
				}
			});
			} catch (RuntimeException e) {
				doEndSql(ChangesMade.INDETERMINATE, null, -1, e);
				throw e;
			}
			// Records the submitted row count, not driver-reported counts.
			endSql(length);

			done += length;
		}
	}

	/**
	 * Besides computing types, this mutates args: each SqlNull is replaced by null after its class
	 * gives the type. E.g. [5, SqlNull(String), null] gives [INTEGER, VARCHAR, NULL] and args
	 * becomes [5, null, null].
	 */
	static int[] getArgTypes(Object[] args) {
		int[] argTypes = new int[args.length];
		for (int i = 0; i < args.length; i++) {
			int sqlType;
			if (args[i] == null) {
				sqlType = Types.NULL;
			} else {
				Class<?> type;
				if (args[i] instanceof SqlNull) {
					type = ((SqlNull)args[i]).getClazz();
					// Maps the declared class to its DB-side class first, matching what getDbValue
					// does for non-null values.
					type = StandardDbTypeConverter.getDbClass(type);
					args[i] = null;
				} else {
					type = args[i].getClass();
				}
				sqlType = convertJavaTypeToSqlParameterType(type);
			}
			argTypes[i] = sqlType;
		}
		return argTypes;
	}

	static int convertJavaValueToSqlParameterType(Object value) {
		// Plain null gives Types.NULL.
		return (value == null ? Types.NULL : convertJavaTypeToSqlParameterType(value.getClass()));
	}

	static int convertJavaTypeToSqlParameterType(Class<?> type) {
		// Delegates to Spring's Java-class to SQL-type mapping.
		return StatementCreatorUtils.javaTypeToSqlParameterType(type);
	}

	// ----------------------------------------------------------------------
	// SQL execution (DDL)
	// ----------------------------------------------------------------------

	public void execute(SqlStatement stmt) {
		// Only argument-free statements can be executed this way.
		CheckTools.check(stmt.getArgs().size() == 0, "Arguments are currently not supported");
		execute(stmt.getSql());
	}

	/** Execute any DDL statement (CREATE/ALTER/DROP). */
	public void execute(String sql) {
		// Guarded by allowsDdl and opens a transaction when autoStartTransactions is on.
		JdbcTemplate jt = initSql(SqlType.DDL, sql);
		jt.execute(sql);
		// DDL counts as INDETERMINATE unless ddlAutoCommits makes doEndSql reset the state.
		endSql(ChangesMade.INDETERMINATE, null);
	}

	// ----------------------------------------------------------------------
	// Stored Procedures / Functions
	// ----------------------------------------------------------------------

	/**
	 * Call stored procedure/function with input and output parameters.
	 */
	public void callWithParams(String command, SqlParams params) {
		boolean sqlReadyForUse = false;
		// Delegates with sqlReadyForUse false.
		callWithParams(command, params, sqlReadyForUse);
	}
	
	public void callWithParams(String command, SqlParams params, boolean sqlReadyForUse) {
		// Checks allowsCall and opens the transaction; the template returned for CALL is null, so
		// the procedure object below runs on the data source directly.
		initSql(SqlType.CALL, command, params.getParamValues());

		// Local class so it can capture command, params and sqlReadyForUse.
		class CallStoredProcedure extends StoredProcedure {
			public CallStoredProcedure(DataSource ds) {
				setDataSource(ds);
				setSql(command);
				setSqlReadyForUse(sqlReadyForUse);
				// A declared return value makes this a function call; it is declared first under
				// the name return.
				if (params.returns != null) {
					declareParameter(new SqlOutParameter("return", convertJavaTypeToSqlParameterType(params.returns.getClazz())));
					setFunction(true);
				}
				// Parameters are named by their one-based position (1, 2, ...), which execute uses
				// to map results back.
				for (int i = 0; i < params.getNumParams(); i++) {
					SqlParam param = params.getParam(i);
					SqlParameter sqlParam;
					// OUT and INOUT parameters take their SQL type from the declared class; IN
					// parameters take it from the current value, so a null IN value gives
					// Types.NULL.
					if (param.getMode() == SqlParam.Mode.INOUT || param.getMode() == SqlParam.Mode.OUT) {
						int sqlType = convertJavaTypeToSqlParameterType(param.getClazz());
						sqlParam = (param.getMode() == SqlParam.Mode.INOUT ? new SqlInOutParameter(Integer.toString(i + 1), sqlType) : new SqlOutParameter(Integer.toString(i + 1), sqlType));
					} else {
						sqlParam = new SqlParameter(Integer.toString(i + 1), convertJavaValueToSqlParameterType(param.getValue()));
					}
					declareParameter(sqlParam);
				}
				// Spring requires compile() after declaring parameters and before execution.
				compile();
			}

			public void execute(SqlParams params) {
				// Only IN and INOUT values are passed in.
				Map<String, Object> in = new HashMap<String, Object>();
				for (int i = 0; i < params.getNumParams(); i++) {
					SqlParam param = params.getParam(i);
					if (param.getMode() == SqlParam.Mode.IN || param.getMode() == SqlParam.Mode.INOUT) {
						in.put(Integer.toString(i + 1), param.getValue());
					}
				}

				Map<String, Object> out = execute(in);

				// OUT and INOUT values are written back into params, and "return" goes to
				// params.returns. Undeclared results such as "#update-count-1" are skipped.
				for (Map.Entry<String, Object> entry : out.entrySet()) {
					if (entry.getKey().equals("return")) {
						params.returns.setValue(entry.getValue());
					} else if (!entry.getKey().startsWith("#")) {
						// The key is the one-based position, e.g. key 2 writes into parameter
						// index 1.
						int index = Integer.parseInt(entry.getKey()) - 1;
						SqlParam param = params.getParam(index);
						param.setValue(entry.getValue());
					}
				}
			}
		}

		// Runs through a procedure object built on the data source rather than the template.
		CallStoredProcedure proc = new CallStoredProcedure(this.dataSource);
		proc.execute(params);
		// Calls count as INDETERMINATE for change tracking.
		endSql(ChangesMade.INDETERMINATE, null);
	}

	/** Call stored procedure command with specified arguments. */
	public void call(SqlStatement stmt) {
		call(stmt.getSql(), stmt.getArgs().toArray());
	}

	/** Call stored procedure command with specified arguments. */
	public void call(String command, Object... args) {
		// Checks allowsCall and opens the transaction before the procedure object is built.
		initSql(SqlType.CALL, command, args);

		class CallStoredProcedure extends StoredProcedure {
			public CallStoredProcedure(DataSource ds) {
				setDataSource(ds);
				setSql(command);
				for (int i = 0; i < args.length; i++) {
					// SQL types come from the runtime class of each argument; a null argument is
					// declared as Types.NULL.
					declareParameter(new SqlParameter(Integer.toString(i + 1), convertJavaValueToSqlParameterType(args[i])));
				}
				compile();
			}

			public void call(Object... args) {
				Map<String, Object> in = new HashMap<String, Object>();
				for (int i = 0; i < args.length; i++) {
					in.put(Integer.toString(i + 1), args[i]);
				}
				// Any outputs are discarded.
				execute(in);
			}
		}

		CallStoredProcedure proc = new CallStoredProcedure(this.dataSource);
		proc.call(args);
		endSql(ChangesMade.INDETERMINATE, null);
	}

	/** Call stored function command with specified arguments. */
	public Object callForObject(String command, Class<?> returnType, Object... args) {
		// Checks allowsCall and opens the transaction before the function is called.
		initSql(SqlType.CALL, command, args);

		class CallStoredProcedure extends StoredProcedure {
			public CallStoredProcedure(DataSource ds) {
				setDataSource(ds);
				setFunction(true);
				setSql(command);
				// The return parameter is declared before the arguments and typed from returnType.
				declareParameter(new SqlOutParameter("return", convertJavaTypeToSqlParameterType(returnType)));
				for (int i = 0; i < args.length; i++) {
					declareParameter(new SqlParameter(Integer.toString(i + 1), convertJavaValueToSqlParameterType(args[i])));
				}
				compile();
			}

			public Object call(Object... args) {
				Map<String, Object> in = new HashMap<String, Object>();
				for (int i = 0; i < args.length; i++) {
					in.put(Integer.toString(i + 1), args[i]);
				}
				Map<String, Object> out = execute(in);
				// The function result is stored under the name return.
				Object value = out.get("return");
				return value;
			}
		}

		CallStoredProcedure proc = new CallStoredProcedure(this.dataSource);
		Object value = proc.call(args);
		endSql(ChangesMade.INDETERMINATE, null);
		return value;
	}

	/** Call stored function command with specified arguments. */
	public int callForInt(String sql, Object... args) {
		// Checks allowsCall and opens the transaction before the function is called.
		initSql(SqlType.CALL, sql, args);

		class CallStoredProcedure extends StoredProcedure {
			public CallStoredProcedure(DataSource ds) {
				setDataSource(ds);
				setFunction(true);
				setSql(sql);
				// The result is declared as INTEGER.
				declareParameter(new SqlOutParameter("return", Types.INTEGER));
				for (int i = 0; i < args.length; i++) {
					declareParameter(new SqlParameter(Integer.toString(i + 1), convertJavaValueToSqlParameterType(args[i])));
				}
				compile();
			}

			public int call(Object... args) {
				Map<String, Object> in = new HashMap<String, Object>();
				for (int i = 0; i < args.length; i++) {
					in.put(Integer.toString(i + 1), args[i]);
				}
				Map<String, Object> out = execute(in);
				// Unboxes the return value from the output map.
				int value = (Integer)out.get("return");
				return value;
			}
		}

		CallStoredProcedure proc = new CallStoredProcedure(this.dataSource);
		int value = proc.call(args);
		endSql(ChangesMade.INDETERMINATE, null);
		return value;
	}

	// ----------------------------------------------------------------------
	// SQL handling
	// ----------------------------------------------------------------------

	static enum SqlType {
		/**
		 * Statement categories: initSql checks each against an allows* flag, and doEndSql uses the
		 * last one to decide how changesMade evolves.
		 */
		QUERY, DML, DML_BATCH_OPEN, DML_BATCH_EXEC, CALL, DDL, TRX, COMMIT, ROLLBACK
	}

	/**
	 * Tracks whether changes have been made in the current transaction.
	 */
	enum ChangesMade {
		/**
		 * CHANGED is sticky until a commit, rollback or auto-commit resets the state to NO_CHANGE.
		 */
		CHANGED, NO_CHANGE, INDETERMINATE,
	}

	/** Signal that SQL will be executed. */
	JdbcTemplate initSql(SqlType type, SqlStatement stmt) {
		Object[] args = stmt.getArgs().toArray();
		JdbcTemplate jt = initSql(type, stmt.getSql(), args);
		stmt.setArgs(GapList.create(args));
		return jt;
	}

	/**
	 * Runs before every statement: permission check, optional transaction start, argument
	 * conversion and logging, recording of sqlType, then template creation.
	 */
	private JdbcTemplate initSql(SqlType type, String sql, Object... args) {
		switch (type) {
			case QUERY:
				if (!this.allowsQuery) {
					throw new IllegalStateException("Queries not allowed");
				}
				break;
			case DML:
			case DML_BATCH_OPEN:
			case DML_BATCH_EXEC:
				if (!this.allowsDml) {
					throw new IllegalStateException("DML statements not allowed");
				}
				break;
			case CALL:
				if (!this.allowsCall) {
					throw new IllegalStateException("Call statements not allowed");
				}
				break;
			case DDL:
				if (!this.allowsDdl) {
					throw new IllegalStateException("DDL statements not allowed");
				}
				break;
			case TRX:
			case ROLLBACK:
				if (!this.allowsTrxControl) {
					throw new IllegalStateException("Transaction control not allowed");
				}
				break;
			case COMMIT:
				if (!this.allowsCommit) {
					throw new IllegalStateException("Commit not allowed");
				}
				break;
			default:
				throw new AssertionError();
		}
		
		// Starting here means a plain query also opens a transaction when autoStartTransactions is
		// on.
		if (this.autoStartTransactions) {
			doStartTransaction();
		}
		
		// DML_BATCH_OPEN args are logging counters, not bind values, so they are neither converted
		// nor logged as SQL.
		if (type != SqlType.DML_BATCH_OPEN) {
			initArgs(args);
		
			// Per-row batch statements log only at trace level to keep debug output to one line
			// per batch.
			if (type != SqlType.DML_BATCH_EXEC) {
				if (LOG.isDebugEnabled()) {
					doLogSql(sql, args);
				}
			} else {
				if (LOG.isTraceEnabled()) {
					doLogSql(sql, args);
				}
			}
			this.sqlType = SqlType.DML;
		} else {
			LOG.debug("SQL: Batch Update for {} records (done={}, total={}) ({})", args[0], args[1], args[2], sql);
		}

		// Batch types do not store themselves: after DML_BATCH_EXEC sqlType stays DML, after
		// DML_BATCH_OPEN it keeps its previous value.
		if (type == SqlType.DML_BATCH_OPEN || type == SqlType.DML_BATCH_EXEC) {
		} else {
			this.sqlType = type;
		}

		JdbcTemplate jt;
		// These callers do not use a template, so none is created for them.
		if (type == SqlType.CALL || type == SqlType.TRX || type == SqlType.COMMIT || type == SqlType.DML_BATCH_EXEC) {
			jt = null;
		} else {
			jt = new JdbcTemplate(this.dataSource);
		}
		return jt;
	}

	// We unify main end-methods into doEndSql()
	private void endSql(ChangesMade change, Object result) {
		// Used by statements that report no row count.
		doEndSql(change, result, -1, null);
	}

	// We unify main end-methods into doEndSql()
	private void endSql(int rows) {
		// 0 rows gives NO_CHANGE and any other count CHANGED; e.g. an update touching 3 rows marks
		// the transaction changed.
		ChangesMade change = rows == 0 ? ChangesMade.NO_CHANGE : ChangesMade.CHANGED;
		doEndSql(change, null, rows, null);
	}

	/**
	 * Logs the error if any, otherwise the row count, otherwise the result at trace level,
	 * otherwise done.
	 */
	private void doEndSql(ChangesMade change, Object result, int rows, Object error) {
		if (LOG.isDebugEnabled()) {
			if (error != null) {
				LOG.debug("SQL: error = " + error);
			} else if (rows != -1) {
				LOG.debug("SQL: rows affected = {}", rows);
			} else if (LOG.isTraceEnabled() && result != null) {
				String str = PrintTools.print(result);
				if (TextTools.hasMoreLines(str, 1)) {
					LOG.trace("SQL: result = \n{}", str);
				} else {
					LOG.trace("SQL: result = {}", str);
				}
			} else {
				LOG.debug("SQL: done");
			}
		}
		// COMMIT, ROLLBACK and, with ddlAutoCommits, DDL reset the state without issuing a commit
		// here.
		if (this.sqlType == SqlType.COMMIT || this.sqlType == SqlType.ROLLBACK || (this.sqlType == SqlType.DDL && this.ddlAutoCommits)) {
			this.changesMade = ChangesMade.NO_CHANGE;  
		} else if (this.autoCommit) {
			// With autoCommit every other statement, queries included, is committed at once; this
			// needs an open transaction status.
			doCommitTransaction();
			this.changesMade = ChangesMade.NO_CHANGE;  
		} else if (change == ChangesMade.CHANGED) {
			this.changesMade = ChangesMade.CHANGED;  
		} else if (change == ChangesMade.INDETERMINATE && this.changesMade == ChangesMade.NO_CHANGE) {
			this.changesMade = ChangesMade.INDETERMINATE;  
		}
	}

	/**
	 * If formatting throws, the raw SQL is logged after a warning, so logging never aborts the
	 * statement.
	 */
	void doLogSql(String sql, Object[] args) {
		try {
			LOG.debug("SQL: " + formatLogSql(sql, args));
		} catch (Exception e) {
			// If formatting SQL fails, probably the SQL itself is invalid
			LOG.warn("Formatting SQL failed (probably invalid SQL)", e);
			LOG.debug("SQL: " + sql);
		}
	}
	
	/**
	 * Format SQL statement for output:
	 * <ul>
	 * <li>Replace real parameters by their string representation</li>
	 * </ul>
	 */
	String formatLogSql(String sql, final Object[] args) {
		// SqlParser splits the SQL into parts so that question marks inside special parts are not
		// replaced.
		SqlParser stringParser = new SqlParser();
		List<StringParser.Part> parts = stringParser.parseParts(sql);

		StringBuilder buf = new StringBuilder();

		final int[] index = new int[] { 0 };
		for (StringParser.Part part : parts) {
			// Parts with a type are copied as they are.
			if (part.getType() != null) {
				// Special part (escape, tag, ...) is copied unchanged
				buf.append(part.getString());
			} else {
				// In plain parts each ? becomes the literal of the next argument; e.g. select *
				// from T where A=? and B=? with args [1, x] prints A=1 and B with the escaped
				// string.
				StringFormat sf = new StringFormat(part.getString(), new StringFormatParsers.SingleCharFormatParser('?'));
				String str = sf.format(new IStringMapper() {
					@Override
					public String getString(Object key) {
						// index is shared across parts, so placeholders are numbered through the
						// whole statement.
						String val = doGetLiteralValue(args[index[0]]);
						index[0]++;
						return val;
					}
				});
				buf.append(str);
			}
		}

		return buf.toString();
	}

	/**
	 * Renders the statement with its arguments inline, as in the log.
	 */
	public String getSql(SqlStatement stmt) {
		return formatLogSql(stmt.getSql(), stmt.getArgs().toArray());
	}

	// ----------------------------------------------------------------------
	// Names
	// ----------------------------------------------------------------------

	/**
	 * Gets the DB name which should be used internally in SQL queries for the name taken
	 * from a DB meta SQL query, eg the table name taken from table USER_TABLES.
	 * If useLiteralName is set, the name is mapped to an exact name (ie not a name using
	 * lower/upper cases etc).
	 */
	public String getDbName(String name) {
		// E.g. emp gives EMP by default, and "emp" in double quotes when useLiteralName is set.
		if (this.useLiteralName) {
			return getExactName(name);
		} else {
			return convertMetaName(name);
		}
	}

	/**
	 * Gets the DB name to be used in a PreparedStatement/CallableStatement.
	 * That is, if useLiteralName is set, the name is unchanged.
	 */
	public String getArgName(String name) {
		// E.g. emp gives EMP by default, and stays emp when useLiteralName is set, as bind values
		// and metadata lookups need the bare name.
		if (this.useLiteralName) {
			return name;
		} else {
			return convertMetaName(name);
		}
	}

	/**
	 * E.g. [a, b] gives A,B by default.
	 */
	public String getJoinedDbNames(List<String> names) {
		return StringUtils.join(getDbNames(names), ",");
	}

	public List<String> getDbNames(List<String> names) {
		// Maps each name through getDbName, keeping order.
		GapList<String> ln = new GapList<String>(names.size());
		for (String name : names) {
			ln.add(getDbName(name));
		}
		return ln;
	}

	/**
	 * Wraps the name in double quotes and doubles any embedded double quote, so x"y becomes
	 * "x""y".
	 */
	public String getExactName(String name) {
		return "\"" + StringUtils.replace(name, "\"", "\"\"") + "\"";
	}

	public String convertMetaName(String name) {
		// Uppercases the name, e.g. emp becomes EMP.
		return name.toUpperCase();
	}

	// ----------------------------------------------------------------------
	// Meta data
	// ----------------------------------------------------------------------

	public TableType getTableType(String table) {
		// Queries the table list filtered by name; no row means the name is neither a table nor a
		// view.
		CheckTools.checkNonNull(table);

		SqlStatement query = getSqlGetTables(table, null);
		Table tables = queryTable(query);
		checkTablesTable(tables);
		if (tables.getNumRows() == 0) {
			return null;
		}
		// Expects one row; valueOf throws unless the type column holds exactly TABLE or VIEW.
		assert tables.getNumRows() == 1;
		return TableType.valueOf(tables.getElem(0, 1, String.class));
	}

	public List<String> getTables(TableType type) {
		SqlStatement query = getSqlGetTables(null, type);
		Table tables = queryTable(query);
		checkTablesTable(tables);
		// Column 0 is TABLE_NAME.
		return tables.getColUnsafe(0);
	}

	/**
	 * Returns all tables and views, optionally matching the specified name.
	 * If name=null, the table will return all tables and views.
	 */
	public Table getTablesTable(String table, TableType type) {
		// The target table's fixed types, rather than the result set's types, decide how the
		// metadata rows are converted.
		RecordTypeBuilder tablesTypeBuilder = new RecordTypeBuilder();
		tablesTypeBuilder.add(TABLE_NAME, Type.STRING_TYPE);
		tablesTypeBuilder.add(TABLE_TYPE, Type.STRING_TYPE);
		RecordType tablesType = tablesTypeBuilder.toRecordType();
		Table tables = new Table(tablesType);

		// Fills the prepared table through queryTable(SqlStatement, Table).
		queryTable(getSqlGetTables(table, type), tables);

		checkTablesTable(tables);
		return tables;
	}

	private void checkTablesTable(Table tables) {
		// Make sure our column names are fixed and correct
		checkColNames(tables, TABLE_NAME, TABLE_TYPE);
	}
	
	/**
	 * Checks only run with assertions enabled and compare both the column count and the order.
	 */
	private void checkColNames(Table tables, String... names) {
		assert names.length == tables.getNumCols();
		for (int i = 0; i < names.length; i++) {
			assert names[i].equals(tables.getColName(i));
		}
	}

	/**
	 * Returns columns of all tables, optionally matching the specified name.
	 * If name=null, the table will return all columns of all tables.
	 */
	public Table getColumnsTable(String table) {
		// Same pattern as getTablesTable with TABLE_NAME, COLUMN_NAME and an int COLUMN_POS.
		RecordTypeBuilder columnsTypeBuilder = new RecordTypeBuilder();
		columnsTypeBuilder.add(TABLE_NAME, Type.STRING_TYPE);
		columnsTypeBuilder.add(COLUMN_NAME, Type.STRING_TYPE);
		columnsTypeBuilder.add(COLUMN_POS, Type.intType);
		RecordType columnsType = columnsTypeBuilder.toRecordType();
		Table columns = new Table(columnsType);

		queryTable(getSqlGetColumns(table), columns);

		checkColumnsTable(columns);
		return columns;
	}
	
	private void checkColumnsTable(Table columns) {
		// Make sure our column names are fixed and correct
		checkColNames(columns, TABLE_NAME, COLUMN_NAME, COLUMN_POS);
	}

	/**
	 * Gets columns of the specified table or view.
	 * The result is in database natural order, that is the order of the columns as defined in database table.
	 */
	public List<String> getColumns(String table) {
		// Column order is that of the dialect's metadata query.
		SqlStatement query = getSqlGetColumns(table);
		Table columns = queryTable(query);
		checkColumnsTable(columns);
		// If no column is returned, check whether the table exists at all
		if (columns.getNumRows() == 0 && getTableType(table) == null) {
			throw new IllegalArgumentException("Not a table or view: " + table);
		}
		return columns.getColUnsafe(1);
	}

	/**
	 * Gets primary key columns of the specified table.
	 * The result is in database natural order, that is the order of the columns as defined in database constraint.
	 */
	public List<String> getPkColumns(String table) {
		// Column order is that of the dialect's PK metadata query.
		SqlStatement query = getSqlGetPkColumns(table);
		Table pkCols = queryTable(query);
		checkPkUkColumnsTable(pkCols);
		// If no column is returned, check whether the table exists at all
		if (pkCols.getNumRows() == 0 && getTableType(table) == null) {
			throw new IllegalArgumentException("Not a table: " + table);
		}
		// Column 2 is COLUMN_NAME.
		return pkCols.getColUnsafe(2);
	}

	/**
	 * Check that table contains required columns CONSTRAINT_NAME/TABLE_NAME/COLUMN_NAME/COLUMN_POS.
	 */
	private void checkPkUkColumnsTable(Table pkCols) {
		// Asserts the four column names and their order; PK and UK metadata share this layout.
		checkColNames(pkCols, CONSTRAINT_NAME, TABLE_NAME, COLUMN_NAME, COLUMN_POS);
	}

	/**
	 * Returns primary key columns, optionally of the specified table.
	 * If table=null, the table will return all primary key columns of all tables.
	 */
	public Table getPkColumnsTable(String table) {
		// Fixed four-column layout with an int COLUMN_POS.
		RecordTypeBuilder pkColsTypeBuilder = new RecordTypeBuilder();
		pkColsTypeBuilder.add(CONSTRAINT_NAME, Type.STRING_TYPE);
		pkColsTypeBuilder.add(TABLE_NAME, Type.STRING_TYPE);
		pkColsTypeBuilder.add(COLUMN_NAME, Type.STRING_TYPE);
		pkColsTypeBuilder.add(COLUMN_POS, Type.intType);
		RecordType pkColsType = pkColsTypeBuilder.toRecordType();
		Table pkCols = new Table(pkColsType);

		queryTable(getSqlGetPkColumns(table), pkCols);

		checkPkUkColumnsTable(pkCols);
		return pkCols;
	}

	/**
	 * Returns unique constraint columns, optionally of the specified table.
	 * If table=null, the table will return all unique constraint columns of all tables.
	 */
	public Table getUkColumnsTable(String table) {
		// Same four-column layout as getPkColumnsTable.
		RecordTypeBuilder pkColsTypeBuilder = new RecordTypeBuilder();
		pkColsTypeBuilder.add(CONSTRAINT_NAME, Type.STRING_TYPE);
		pkColsTypeBuilder.add(TABLE_NAME, Type.STRING_TYPE);
		pkColsTypeBuilder.add(COLUMN_NAME, Type.STRING_TYPE);
		pkColsTypeBuilder.add(COLUMN_POS, Type.intType);
		RecordType pkColsType = pkColsTypeBuilder.toRecordType();
		Table pkCols = new Table(pkColsType);

		queryTable(getSqlGetUkColumns(table), pkCols);

		checkPkUkColumnsTable(pkCols);
		return pkCols;
	}
	
	/**
	 * Check that table contains required columns CONSTRAINT_NAME/TABLE_NAME/COLUMN_NAME/COLUMN_POS/TABLE_NAME_R/COLUMN_NAME_R.
	 */
	private void checkFkColumnsTable(Table fkCols) {
		// Asserts the six column names and their order of the FK layout.
		checkColNames(fkCols, CONSTRAINT_NAME, TABLE_NAME, COLUMN_NAME, COLUMN_POS, TABLE_NAME_R, COLUMN_NAME_R);
	}

	/**
	 * Returns foreign key columns, optionally of the specified table.
	 * If table=null, the table will return all foreign key columns of all tables.
	 */
	public Table getFkColumnsTable(String table) {
		// Adds TABLE_NAME_R and COLUMN_NAME_R, the referenced table and column, to the four
		// constraint columns.
		RecordTypeBuilder fkColsTypeBuilder = new RecordTypeBuilder();
		fkColsTypeBuilder.add(CONSTRAINT_NAME, Type.STRING_TYPE);
		fkColsTypeBuilder.add(TABLE_NAME, Type.STRING_TYPE);
		fkColsTypeBuilder.add(COLUMN_NAME, Type.STRING_TYPE);
		fkColsTypeBuilder.add(COLUMN_POS, Type.intType);
		fkColsTypeBuilder.add(TABLE_NAME_R, Type.STRING_TYPE);
		fkColsTypeBuilder.add(COLUMN_NAME_R, Type.STRING_TYPE);
		RecordType fkColsType = fkColsTypeBuilder.toRecordType();
		Table fkCols = new Table(fkColsType);

		queryTable(getSqlGetFkColumns(table), fkCols);

		checkFkColumnsTable(fkCols);
		return fkCols;
	}

	// ----------------------------------------------------------------------
	// Basic checks
	// ----------------------------------------------------------------------
	
	/**
	 * Gets key values that are not unique.
	 * This can be used for defining equality for e.g. import of tables.
	 */
	public Table getNonUniqueKeyValues(String table, List<String> cols) {
		// Empty cols gives null, as does a result with no rows, so callers test for null rather
		// than for an empty table.
		if (cols.isEmpty()) {
			return null;
		}

		StringPrinter sa = new StringPrinter().setElemMarker(" and ");
		for (int i = 0; i < cols.size(); i++) {
			sa.add(cols.get(i) + " is not null ");
		}
		String strCond = sa.toString();
		// E.g. cols [a, b] on T select A,B grouped by A,B having count(*) > 1, filtered to rows
		// where each column is not null; the table name and the null checks use the names as
		// given.
		String sql = StringFormatter.format("select {0} from {1} where {2} group by {0} having count(*) > 1", getJoinedDbNames(cols), table, strCond);
		Table tab = queryTable(sql);
		if (tab.getNumRows() == 0) {
			return null;
		} else {
			return tab;
		}
	}

	/**
	 * Gets key values that are not primary key values (because it is not unique, or it is null).
	 * This can be used for defining equality for e.g. import of tables.
	 */
	public Table getNonPrimaryKeyValues(String table, List<String> cols) {
		// Empty cols gives null.
		if (cols.isEmpty()) {
			return null;
		}

		String strCols = getJoinedDbNames(cols);
		String strTab = getDbName(table);

		// First part: key combinations that occur more than once.
		String sql1 = StringFormatter.format("select {0} from {1} group by {0} having count(*) > 1", strCols, strTab);
		StringPrinter sa = new StringPrinter().setElemMarker(" or ");
		for (String key : cols) {
			sa.add(key + " is null");
		}
		// Second part: combinations that occur once but have a null in any key column; e.g. key
		// (a, b) with a single row (1, null) is reported.
		String sql2 = StringFormatter.format("select {0} from {1} where {2} group by {0} having count(*) = 1", strCols, strTab, sa.toString());
		// UNION ALL joins both parts; no rows gives null.
		String sql = sql1 + " union all " + sql2;
		Table tab = queryTable(sql);
		if (tab.getNumRows() == 0) {
			return null;
		} else {
			return tab;
		}
	}

	/**
	 * Gets key values that are not referenced by FKs.
	 * This can be used for defining equality for e.g. import of tables.
	 */
	public Table getNonForeignKeyValues(String table, List<String> cols, String refTable, List<String> refCols) {
		// cols and refCols pair up by index, so they must have the same size.
		CheckTools.check(cols.size() == refCols.size(), "cols and refCols must contain the same number of values");

		String strCols = getJoinedDbNames(cols);
		String strTab = getDbName(table);
		String strRefCols = getJoinedDbNames(refCols);
		String strRefTab = getDbName(refTable);

		StringPrinter sa = new StringPrinter().setElemMarker(" and ");
		for (int i = 0; i < cols.size(); i++) {
			sa.add(cols.get(i) + " is not null ");
		}
		String strCond = sa.toString();

		sa.clear();
		for (int i = 0; i < cols.size(); i++) {
			sa.add("t1." + cols.get(i) + "=t2." + refCols.get(i));
		}
		String strCond2 = sa.toString();

		// Selects distinct key values of table alias t1 whose columns are all non-null and for
		// which no row of the referenced table alias t2 matches column by column; no rows gives
		// null.
		String sql = StringFormatter.format(
				"select distinct {0} from {1} t1 where {4} and not exists (select * from {3} t2 where {5})", strCols,
				strTab, strRefCols, strRefTab, strCond, strCond2);
		Table tab = queryTable(sql);
		if (tab.getNumRows() == 0) {
			return null;
		} else {
			return tab;
		}
	}

	// ----------------------------------------------------------------------
	// SQL statements for table
	// ----------------------------------------------------------------------

	public SqlStatement getSqlSmartSelect(String table, String selectExpr) {
		// Any expression not starting with *; is used as SQL unchanged.
		if (!selectExpr.startsWith("*;")) {
			return new SqlStatement(selectExpr);
		}

		IList<String> removeCols = GapList.create();
		IList<String> updateCols = GapList.create();
		IList<String> updateExprs = GapList.create();
		
		// The appended space makes sure the last token ends at a delimiter.
		StringStreamer streamer = new StringStreamer(selectExpr + " ");
		streamer.readString("*;");
		while (streamer.peekChar() != -1) {
			streamer.flush();
			// Reads a column name up to - or =; an empty name fails the check.
			int len = streamer.readUntil(CharPredicates.oneOf("-="));
			CheckTools.check(len > 0, "Invalid select expression");
			String col = streamer.stringAt(0, len - 1);
			// col- removes a column and the read(1) skips its delimiter; col=expr replaces the
			// column by expr, which ends at ; or whitespace, so the expression may not contain
			// spaces.
			if (streamer.charAt(streamer.length() - 1) == '-') {
				streamer.read(1);
				removeCols.add(col);
			} else {
				streamer.flush();
				len = streamer.readUntil(CharPredicates.oneOf("; \t\r\n"));
				String expr = streamer.stringAt(0, len - 1);
				updateCols.add(col);
				updateExprs.add(expr);
			}
		}
		
		// The column list comes from an empty select on the table.
		SqlStatement stmt = getSqlSelectTableEmpty(table);
		Table tab = queryTable(stmt);
		Record rec = new Record();
		for (int c = 0; c < tab.getNumCols(); c++) {
			// Every column starts as a null SqlLiteral; only replaced columns get an expression.
			rec.addField(tab.getColName(c), new Type(SqlLiteral.class), null);
		}
		for (String col : removeCols) {
			int index = rec.indexOfName(col);
			// Removing or replacing a name that is not a column fails the check.
			CheckTools.check(index != -1, "Column {} not found", col);
			rec.removeField(index);
		}
		for (int i = 0; i < updateCols.size(); i++) {
			String col = updateCols.get(i);
			int index = rec.indexOfName(col);
			CheckTools.check(index != -1, "Column {} not found", col);
			String expr = updateExprs.get(i);
			// E.g. *;B-;C=upper(C) on a table with A, B and C keeps A, drops B and selects
			// upper(C) for C.
			rec.setObject(index, new SqlLiteral(expr));
		}

		SqlBuilder builder = new SqlBuilder(this);
		builder.addSelect();
		builder.addKeysWithExpr(rec);
		builder.addFrom(table);
		return builder.getStatement();
	}

	public SqlStatement getSqlSelectTableEmpty(String table) {
		// The filter 1=0 returns no rows, only the column list.
		String sql = StringFormatter.format("select * from {} where 1=0", getDbName(table));
		return new SqlStatement(sql);
	}

	/**
	 * Select all records from specified table.
	 * If ordered is true and table has a PK, all records are selected in PK order.
	 */
	public SqlStatement getSqlSelectTable(String table, boolean ordered) {
		String sql;
		String tableName = getDbName(table);
		// Without ordering the table is selected as is.
		if (!ordered) {
			sql = StringFormatter.format("select * from {} ", tableName);
		} else {
			List<String> cols;
			// Requires table metadata; a missing table fails the check.
			DbTable tab = getTable(table, false);
			CheckTools.check(tab != null, "Table {} not found", table);
			PrimaryKey pk = tab.getPrimaryKey();
			if (pk != null) {
				// Ordering uses the PK columns, or all columns when there is no PK.
				cols = pk.getNames();
			} else {
				cols = getColumns(table);
			}
			sql = StringFormatter.format("select * from {} order by {}", tableName, getJoinedDbNames(cols));
		}
		return new SqlStatement(sql);
	}

	/** 
	 * Get SQL to select tables on the specified path in DB FK dependency graph, i.e. "[A,B,C]" will produce "select * from A join B ... join C ...".
	 */
	public SqlStatement getSqlSelectTableJoined(String... tables) {
		// At least one table is required.
		CheckTools.check(tables != null && tables.length > 0, "No tables specified");

		DbSchema schema = getSchema();
		List<String> names = GapList.create();
		for (int i = 0; i < tables.length; i++) {
			// Names are resolved to the exact names in the schema; unknown names fail.
			String name = schema.getExactTableViewName(tables[i]);
			CheckTools.check(name != null, "Unknown table {}", tables[i]);
			names.add(name);
		}

		Graph<String> graph = schema.getTableNamesAsGraph();
		// makeBidi lets a path follow FKs in either direction.
		GraphTools.makeBidi(graph);

		SqlBuilder builder = new SqlBuilder(this);
		builder.addSelect("*");
		builder.addFrom(names.get(0));
		for (int i = 1; i < names.size(); i++) {
			String src = names.get(i - 1);
			String dst = names.get(i);
			// A table without a path to the previous one is skipped, so its columns do not appear.
			List<String> path = graph.getShortestPath(src, dst);
			if (path == null) {
				// Table dst cannot be joined with table src
				continue;
			}
			// Each hop on the shortest path becomes one join, so intermediate tables are joined as
			// well.
			for (int j = 1; j < path.size(); j++) {
				dst = path.get(j);
				String join;
				DbTable srcTab = schema.getTable(src);
				DbTable dstTab = schema.getTable(dst);
				// Tries an FK from src to dst first, then the reverse direction with the tables
				// swapped in the ON condition.
				ForeignKey fk = getFk(srcTab, dstTab);
				if (fk != null) {
					join = getJoinOn(src, fk.getNames(), dst, fk.getRefNames());
				} else {
					fk = getFk(dstTab, srcTab);
					join = getJoinOn(dst, fk.getNames(), src, fk.getRefNames());
				}
				builder.addString(" join ");
				builder.addString(dst);
				builder.addString(" on ");
				builder.addString(join);
				// src moves along the path, so the next listed table is joined from the last table
				// reached.
				src = dst;
			}
			// Now src = last table in joined table list
		}
		return builder.getStatement();
	}

	/** 
	 * Get SQL condition to join table tab1 with tab2 (e.g. for getSqlSelectTableJoined()). 
	 */
	public String getSqlJoinCondition(String table1, String table2) {
		// Returns null when no FK exists in either direction.
		String join;
			
		DbSchema schema = getSchema();
		
		String src = schema.getExactTableViewName(table1);
		String dst = schema.getExactTableViewName(table2);

		DbTable srcTab = schema.getTable(src);
		DbTable dstTab = schema.getTable(dst);
		join = null;
		ForeignKey fk = getFk(srcTab, dstTab);
		if (fk != null) {
			join = getJoinOn(src, fk.getNames(), dst, fk.getRefNames());
		} else {
			fk = getFk(dstTab, srcTab);
			if (fk != null) {
				join = getJoinOn(dst, fk.getNames(), src, fk.getRefNames());
			}
		}
		return join;
	}
	
	/**
	 * E.g. (emp, [dept_id], dept, [id]) gives (EMP.DEPT_ID=DEPT.ID); multiple column pairs are
	 * joined with and.
	 */
	String getJoinOn(String tab1, List<String> cols1, String tab2, List<String> cols2) {
		assert cols1.size() == cols2.size();
		StringBuilder buf = new StringBuilder();
		buf.append("(");
		for (int i = 0; i < cols1.size(); i++) {
			if (i > 0) {
				buf.append(" and ");
			}
			buf.append(getDbName(tab1) + "." + getDbName(cols1.get(i)));
			buf.append("=");
			buf.append(getDbName(tab2) + "." + getDbName(cols2.get(i)));
		}
		buf.append(")");
		return buf.toString();
	}

	/**
	 * More than one FK between the same pair fails the check; none gives null.
	 */
	ForeignKey getFk(DbTable table, DbTable refTable) {
		List<ForeignKey> fks = getFks(table, refTable);
		CheckTools.check(fks.size() <= 1, "Multiple FKs");
		return (fks.isEmpty() ? null : fks.get(0));
	}

	/**
	 * Collects the FKs of table whose referenced table equals refTable.
	 */
	List<ForeignKey> getFks(DbTable table, DbTable refTable) {
		List<ForeignKey> fks = GapList.create();
		for (ForeignKey fk : table.getForeignKeys()) {
			if (fk.getRefTable().equals(refTable)) {
				fks.add(fk);
			}
		}
		return fks;
	}

	public SqlStatement getSqlMaxValue(String table, String col) {
		// Table and column pass through getDbName.
		String sql = StringFormatter.format("select max({}) from {} ", getDbName(col), getDbName(table));
		return new SqlStatement(sql);
	}

	// TODO: Use sequence if available? It is not 100% safe, because tables are not locked
	public int getNextInt(String table, String col) {
		// The next value is max + 1, or 0 for an empty table where max is null; e.g. max 41 gives
		// 42.
		SqlStatement sql = getSqlMaxValue(table, col);
		Integer maxValue = queryValue(sql, Integer.class);
		return (maxValue != null ? maxValue + 1 : 0);
	}
	
	// ----------------------------------------------------------------------
	// SQL statements (abstract methods)
	// ----------------------------------------------------------------------

	/**
	 * Create view according to specified SELECT statement.
	 * Should use OR_REPLACE in order to overwrite existing view
	 */
	public String getSqlCreateView(String view) {
		// No base implementation; this call throws.
		throw new UnsupportedOperationException();
	}

	public String getSqlDropView(String view) {
		return StringFormatter.format("drop view {}", getDbName(view));
	}

	/**
	 * Runs the dialect's schema query and expects exactly one value.
	 */
	public String getSchemaName() {
		SqlStatement query = getSqlGetSchema();
		return queryValue(query, String.class);
	}

	public SqlStatement getSqlGetSchema() {
		// Dialect subclasses must provide this for getSchemaName and querySchema; here it throws.
		throw new UnsupportedOperationException();
	}

	public SqlStatement getSqlGetTables(String table, TableType type) {
		// Must return TABLE_NAME and TABLE_TYPE, filtered by table and type when non-null; here it
		// throws.
		throw new UnsupportedOperationException();
	}

	public SqlStatement getSqlGetColumns(String table) {
		throw new UnsupportedOperationException();
	}

	public SqlStatement getSqlGetPkColumns(String table) {
		throw new UnsupportedOperationException();
	}

	public SqlStatement getSqlGetUkColumns(String table) {
		throw new UnsupportedOperationException();
	}

	public SqlStatement getSqlGetFkColumns(String table) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Drops all objects (tables, views, triggers, constraints, synonyms, ...) belonging to the user.
	 */
	public void dropAllObjects() {
		// No base implementation; this call throws.
		throw new UnsupportedOperationException();
	}

	/** Drop all tables, including foreign keys referencing them. */
	public void dropAllTables() {
		// Drops with cascade, so FKs from other tables are removed first.
		List<String> tables = getTables(TableType.TABLE);
		dropTables(tables, true);
	}

	/** Truncate all tables. */
	public void truncateAllTables() {
		List<String> tables = getTables(TableType.TABLE);
		truncateTables(tables);
	}

	/** Deletes all tables. */
	public void deleteAllTables() {
		List<String> tables = getTables(TableType.TABLE);
		deleteTables(tables);
	}

	/**
	 * Drop table if it exists.
	 */
	public void dropTableIfExists(String table) {
		dropTableIfExists(table, false);
	}

	/**
	 * Drop table if it exists. If cascade = true, all foreign keys to this table are dropped
	 * before dropping the table.
	 */
	public void dropTableIfExists(String table, boolean cascade) {
		// Resolves through the cached schema, which getSchema may load first; a missing table is
		// silently ignored.
		table = getArgName(table);
		DbTable tab = getSchema().getTable(table); 
		if (tab == null) {
			return;
		}
		dropTable(table, cascade);
	}

	/** Drop table. */
	public void dropTable(String table) {
		dropTable(table, false);
	}

	/** Drop table, optionally dropping all foreign keys pointing to this table. */
	public void dropTable(String table, boolean cascade) {
		// With cascade every FK referencing this table, as listed in the schema metadata, is
		// dropped before the table itself.
		table = getArgName(table);
		if (cascade) {
			DbSchema schema = getSchema();
			DbTable tab = schema.getTable(table);
			List<ForeignKey> fks = tab.getRefForeignKeys();
			for (ForeignKey fk : fks) {
				dropTableConstraint(fk);
			}
		}
		
		execute(getSqlDropTable(table));
		// Keeps the cache in line with the database after the drop.
		this.schemaInfo.removeTable(table);
	}

	// TODO: Optionally allow one transaction per table?
	
	/**
	 * Truncates tables.
	 */
	public void truncateTables(List<String> tables) {
		// Names are matched against the schema, then ordered by getTableNamesByDependency, the
		// same order createAllTables reverses for creation.
		List<String> tabs = getSchema().matchTableViewNames(tables);
		tabs = getSchema().getTableNamesByDependency(tabs, false);
		for (String tab : tabs) {
			truncateTable(tab);
		}
	}

	/**
	 * Deletes tables.
	 */
	public void deleteTables(List<String> tables) {
		// Same ordering as truncateTables; rows are deleted with DML, not truncated.
		List<String> tabs = getSchema().matchTableViewNames(tables);
		tabs = getSchema().getTableNamesByDependency(tabs, false);
		for (String tab : tabs) {
			deleteTable(tab);
		}
	}

	/**
	 * Drop tables.
	 */
	public void dropTables(List<String> tables, boolean cascade) {
		// Same ordering as truncateTables, dropping each table with the given cascade setting.
		List<String> tabs = getSchema().matchTableViewNames(tables);
		tabs = getSchema().getTableNamesByDependency(tabs, false);
		for (String tab : tabs) {
			dropTable(tab, cascade);
		}
	}

	public Graph<String> getDependenciesDescendant(String table) {
		// All these graph methods work on the schema's FK graph of table names.
		Graph<String> graph = getTableDependencies();
		return graph.getDescendantGraph(table);
	}

	public Graph<String> getDependenciesAncestor(String table) {
		Graph<String> graph = getTableDependencies();
		return graph.getAncestorGraph(table);
	}

	/**
	 * Get all tables referencing the specified table via a FK.
	 */
	public List<String> getDependentDescendantTables(String table, boolean self) {
		Graph<String> graph = getTableDependencies();
		return graph.getDescendantNodes(table, self);
	}

	/**
	 * Get all tables referenced by the specified table through a chain of FKs.
	 */
	public List<String> getDependentAncestorTables(String table, boolean self) {
		Graph<String> graph = getTableDependencies();
		return graph.getAncestorNodes(table, self);
	}

	/** Get all dependencies between all tables. */
	public Graph<String> getTableDependencies() {
		return getSchema().getTableNamesAsGraph();
	}

	/**
	 * Create constraint (PK, UK or FK).
	 */
	public void createTableConstraint(Constraint cons) {
		// Dispatches on the constraint class; any other class raises an AssertionError.
		if (cons instanceof PrimaryKey) {
			createTablePkConstraint((PrimaryKey)cons);
		} else if (cons instanceof UniqueKey) {
			createTableUkConstraint((UniqueKey)cons);
		} else if (cons instanceof ForeignKey) {
			createTableFkConstraint((ForeignKey)cons);
		} else {
			throw new AssertionError("Invalid constraint type: " + cons);
		}
	}

	/**
	 * Create PK constraint.
	 */
	public void createTablePkConstraint(PrimaryKey pk) {
		// Collects the PK column names in constraint order.
		String table = pk.getTable().getName();
		String constraint = pk.getName();
		GapList<String> pkCols = GapList.create();
		for (Column column : pk.getColumns()) {
			pkCols.add(column.getName());
		}
		createTablePkConstraint(table, constraint, pkCols);
	}

	/**
	 * Create PK constraint.
	 */
	public void createTablePkConstraint(String table, String constraint, List<String> pkCols) {
		// Runs as DDL through execute.
		String sql = getSqlCreateTablePkConstraint(table, constraint, pkCols);
		execute(sql);
	}

	/**
	 * Create UK constraint.
	 */
	public void createTableUkConstraint(UniqueKey uk) {
		// Collects the UK column names in constraint order.
		String table = uk.getTable().getName();
		String constraint = uk.getName();
		GapList<String> ukCols = GapList.create();
		for (Column column : uk.getColumns()) {
			ukCols.add(column.getName());
		}
		createTableUkConstraint(table, constraint, ukCols);
	}

	/**
	 * Create UK constraint.
	 */
	public void createTableUkConstraint(String table, String constraint, List<String> ukCols) {
		String sql = getSqlCreateTableUkConstraint(table, constraint, ukCols);
		execute(sql);
	}

	/**
	 * Create FK constraint.
	 */
	public void createTableFkConstraint(ForeignKey fk) {
		// Source and referenced columns are collected separately, keeping their pairing by index.
		String table = fk.getTable().getName();
		String constraint = fk.getName();
		GapList<String> cols = GapList.create();
		for (Column column : fk.getColumns()) {
			cols.add(column.getName());
		}

		String refTable = fk.getRefTable().getName();
		GapList<String> refCols = GapList.create();
		for (Column column : fk.getRefColumns()) {
			refCols.add(column.getName());
		}

		String sql = getSqlCreateTableFkConstraint(table, constraint, cols, refTable, refCols);
		execute(sql);
	}

	/**
	 * Drop constraint.
	 */
	public void dropTableConstraint(Constraint cons) {
		// Dropping uses only the table and constraint names.
		String table = cons.getTable().getName();
		String constraint = cons.getName();
		String sql = getSqlDropTableConstraint(table, constraint);
		execute(sql);
	}

	/**
	 * Get statement returning count of records when executing query.
	 */
	public SqlStatement getQueryCount(SqlStatement query) {
		// E.g. select a from t becomes select count(*) from ( select a from t ) as q, keeping the
		// original args.
		String sql = "select count(*) from ( " + query.getSql() + " ) as q" ;
		return new SqlStatement(sql, query.getArgs());
	}

	/**
	 * Get statement returning no records, but the columns of the query.
	 */
	public SqlStatement getQueryEmpty(SqlStatement query) {
		// Wraps the query so it returns its columns but no rows, keeping the original args.
		String sql = "select * from ( " + query.getSql() + " ) q where 1=0" ;
		return new SqlStatement(sql, query.getArgs());
	}
	
	/**
	 * Gets a query which returns the distinct lines of input query. Be aware that some functions can make queries non-deterministic,
	 * thereby violating distinct definition (e.g.: sysdate, rownum etc). 
	 */
	public SqlStatement getQueryDistinct(SqlStatement query) {
		// Wraps the query in select distinct *, keeping the original args.
		String sql = "select distinct * from ( " + query.getSql() + " ) q" ;
		return new SqlStatement(sql, query.getArgs());
	}

	/**
	 * Get statement with limit on number of records returned
	 */
	public SqlStatement getQueryLimit(SqlStatement query, int limit) {
		// No base implementation; this call throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * Execute dummy query. Typically "select 'Hello' from dual"
	 */
	public void checkDummyQuery() {
		// Fails unless the dialect's dummy query returns exactly Hello.
		String query = getDummyQuery();
		String result = queryValue(new SqlStatement(query), String.class);
		CheckTools.check("Hello".equals(result));
	}
	
	public abstract String getDummyQuery();
	
	/**
	 * Creates PK constraint for specified table. A PK must contain only non-null columns.
	 * 
	 * Example: "alter table <TableName> add constraint <Constraint> primary key (<Col1>, <Col1>)".
	 */
	public String getSqlCreateTablePkConstraint(String table, String constraint, List<String> pkCols) {
		// E.g. (emp, pk_emp, [id]) gives alter table EMP add constraint PK_EMP primary key (ID).
		return StringFormatter.format("alter table {} add constraint {} primary key ({})",
			getDbName(table), getDbName(constraint), getJoinedDbNames(pkCols));
	}

	/**
	 * Creates UK constraint for specified table.
	 */
	public String getSqlCreateTableUkConstraint(String table, String constraint, List<String> ukCols) {
		// Same shape as the PK statement with unique instead of primary key.
		return StringFormatter.format("alter table {} add constraint {} unique ({})",
			getDbName(table), getDbName(constraint), getJoinedDbNames(ukCols));
	}

	/**
	 * Creates FK constraint for specified table.
	 */
	public String getSqlCreateTableFkConstraint(String table, String constraint, List<String> cols, String refTable, List<String> refCols) {
		// Columns and referenced columns pair up by position.
		return StringFormatter.format("alter table {} add constraint {} foreign key ({}) references {} ({})",
			getDbName(table), getDbName(constraint), getJoinedDbNames(cols), getDbName(refTable), getJoinedDbNames(refCols));
	}

	/**
	 * Drops constraint of specified table.
	 */
	public String getSqlDropTableConstraint(String table, String constraint) {
		// Table and constraint names pass through getDbName.
		return StringFormatter.format("alter table {} drop constraint {}", getDbName(table), getDbName(constraint));
	}
	
	/**
	 * Get SQL statement to delete/drop a table (with all constraints, data...)
	 */
	public String getSqlDropTable(String table) {
		// Plain drop, without cascade.
		return StringFormatter.format("drop table {}", getDbName(table));
	}
	
	/**
	 * Get SQL statement to delete records from table.
	 */
	public String getSqlDeleteTable(String table) {
		// Delete without a filter removes every row.
		return StringFormatter.format("delete from {}", getDbName(table));
	}
	
	/**
	 * Get SQL statement to truncate table.
	 */
	public String getSqlTruncateTable(String table) {
		// Truncate statement for the whole table.
		return StringFormatter.format("truncate table {}", getDbName(table));
	}

	/**
	 * Deletes all records in specified table.
	 */
	public void deleteTable(String table) {
		// Runs as DML, so it needs allowsDml and counts as a change.
		update(getSqlDeleteTable(table));
	}

	/**
	 * Truncates all records in specified table.
	 */
	public void truncateTable(String table) {
		// Runs as DDL through execute, so it needs allowsDdl.
		execute(getSqlTruncateTable(table));
	}

	public Record selectRow(String table, Record where) {
		SqlStatement stmt = new SqlStatement();
		// E.g. where (A=1, B=2) gives select * from T where A=? and B=? with binds 1 and 2; names
		// are used as given.
		stmt.add("select * from " + table + " where ");
		for (int i = 0; i < where.getNumElems(); i++) {
			if (i > 0) {
				stmt.add(" and ");
			}
			stmt.add(where.getName(i) + "=?", where.getObject(i));
		}
		// Returns null when no row matches and only the first row otherwise.
		return queryRecord(stmt);
	}

	// ----------------------------------------------------------------------
	// Read from result set
	// ----------------------------------------------------------------------

	RecordType createRecordType(ResultSet rs) throws SQLException {
		// Column names come from getColumnNames and may be made unique; types come from the
		// converter chain.
		RecordTypeBuilder rtb = new RecordTypeBuilder();
		List<DbTypeInfo> typeInfos = getDbTypeInfos(rs);
		List<String> names = getColumnNames(typeInfos);
		for (int i = 0; i < typeInfos.size(); i++) {
			DbTypeInfo typeInfo = typeInfos.get(i);
			DbType dbType = getDbType(typeInfo);
			rtb.add(names.get(i), dbType.javaType);
		}
		return rtb.toRecordType();
	}

	/**
	 * Uses the names and converted types stored on the RowSet's columns.
	 */
	RecordType createRecordType(RowSet rs) {
		RecordTypeBuilder rtb = new RecordTypeBuilder();
		ColumnList columns = rs.getColumns();
		for (int i = 0; i < columns.size(); i++) {
			Column col = columns.get(i);
			rtb.add(col.getName(), col.getDbType().javaType);
		}
		return rtb.toRecordType();
	}

	/**
	 * Like createRecordType but keeps only the types, in column order.
	 */
	IList<Type<?>> createTypes(ResultSet rs) throws SQLException {
		IList<Type<?>> types = GapList.create();
		List<DbTypeInfo> typeInfos = getDbTypeInfos(rs);
		for (int i = 0; i < typeInfos.size(); i++) {
			DbTypeInfo typeInfo = typeInfos.get(i);
			DbType dbType = getDbType(typeInfo);
			types.add(dbType.javaType);
		}
		return types;
	}

	/**
	 * Prefers the label, then the column name, then _; with autoCreateUniqueColumnNames duplicates
	 * are made unique by NameTools.
	 */
	List<String> getColumnNames(List<DbTypeInfo> typeInfos) {
		List<String> names = GapList.create();
		for (DbTypeInfo typeInfo : typeInfos) {
			String label = typeInfo.columnLabel;
			if (StringUtils.isEmpty(label)) {
				label = typeInfo.columnName;
			}
			if (StringUtils.isEmpty(label)) {
				label = "_";
			}
			names.add(label);
		}
		
		if (this.autoCreateUniqueColumnNames) {
			names = new NameTools(names).makeUnique();
		}
		
		return names;
	}

	/**
	 * Uses raw labels without uniqueness handling.
	 */
	List<Column> getColumns(ResultSet rs) throws SQLException {
		GapList<Column> columns = GapList.create();
		List<DbTypeInfo> typeInfos = getDbTypeInfos(rs);
		for (DbTypeInfo typeInfo : typeInfos) {
			Column col = new Column(typeInfo.columnLabel);
			col.setDbType(getDbType(typeInfo));
			columns.add(col);
		}
		return columns;
	}
	
	/**
	 * JDBC metadata is one-based; the list is zero-based in the same order.
	 */
	List<DbTypeInfo> getDbTypeInfos(ResultSet rs) throws SQLException {
		List<DbTypeInfo> typeInfos = GapList.create();
		
		ResultSetMetaData meta = rs.getMetaData();
		int numCols = meta.getColumnCount();
		for (int i = 1; i <= numCols; i++) {
		    DbTypeInfo typeInfo = new DbTypeInfo();
		    typeInfo.schemaName = meta.getSchemaName(i);
		    typeInfo.columnName = meta.getColumnName(i);
		    typeInfo.columnLabel = meta.getColumnLabel(i);
		    typeInfo.typeName = meta.getColumnTypeName(i);
		    typeInfo.type = meta.getColumnType(i);
		    typeInfo.precision = meta.getPrecision(i);
		    typeInfo.scale = meta.getScale(i);
		    typeInfo.displaySize = meta.getColumnDisplaySize(i);
		    typeInfo.nullable = (meta.isNullable(i) != ResultSetMetaData.columnNoNulls);
		    typeInfos.add(typeInfo);
		}
		return typeInfos;
	}

	public DbType getDbType(DbTypeInfo typeInfo) {
		// The first converter returning a non-null DbType wins; if none does,
		// IllegalArgumentException.
		for (DbTypeConverter converter : this.dbTypeConverters) {
			DbType dbType = converter.getDbType(typeInfo);
			if (dbType != null) {
				return dbType;
			}
		}
		throw new IllegalArgumentException("Conversion failed");
	}
	
	public DbType getDbType(Type<?> type) {
		// Same chain for a Java type, used when DDL types are needed.
		for (DbTypeConverter converter : this.dbTypeConverters) {
			DbType dbType = converter.getDbType(type);
			if (dbType != null) {
				return dbType;
			}
		}
		throw new IllegalArgumentException("Conversion failed: " + type);
	}
	
	public Object convertJavaValueToDbValue(Object obj) {
		// StandardDbTypeConverter never returns NO_VALUE, so with it at the end this method always
		// returns.
		for (DbTypeConverter converter : this.dbTypeConverters) {
			Object val = converter.getDbValue(obj);
			if (val != DbTypeConverter.Conversion.NO_VALUE) {
				return val;
			}
		}
		throw new IllegalArgumentException("Conversion failed");
	}
	
	Object convertDbValueToJavaValue(Type<?> type, ResultSet rs, int col) {
		try {
			// Asks the converters in order for the value of zero-based column col; the first
			// answer other than NO_VALUE wins.
			for (DbTypeConverter converter : this.dbTypeConverters) {
				Object val = converter.getJavaValue(type, rs, col);
				if (val != DbTypeConverter.Conversion.NO_VALUE) {
					return val;
				}
			}
			throw new IllegalArgumentException("Conversion failed");
		} catch (SQLException e) {
			// A converter's SQLException comes out as WrapperException.
			throw new WrapperException(e);
		}
	}

	public Object getValueFromLiteral(String str) {
		// The first converter returning something other than NO_VALUE wins; e.g. null gives SQL
		// NULL and a quoted string is unescaped.
		for (DbTypeConverter converter : this.dbTypeConverters) {
			Object val = converter.getValueFromLiteral(str);
			if (val != DbTypeConverter.Conversion.NO_VALUE) {
				return val;
			}
		}
		throw new IllegalArgumentException("Conversion failed for literal " + str);
	}

	public String getLiteralValue(Object value) {
		// Converts to the DB-side value first; doGetLiteralValue then turns Date and byte[] back
		// into Java-side types for rendering.
		value = convertJavaValueToDbValue(value);
		return doGetLiteralValue(value);
	}
	
	String doGetLiteralValue(Object value) {
		// TODO: Simplify all value conversions...
		if (value instanceof SqlLiteral) {
			// An SqlLiteral is emitted verbatim.
			return ((SqlLiteral)value).getLiteral();
		} else if (value instanceof Date) {
			// Date becomes ZonedDateTime via milliseconds and byte[] becomes ByteGapList; the
			// standard converter returns null for both, so another converter must render them or
			// the method throws.
			value = TimeTools.toZonedDateTime( ((Date)value).getTime());
		} else if (value instanceof byte[]) {
			value = ByteGapList.create((byte[])value);
		}
		
		for (DbTypeConverter converter : this.dbTypeConverters) {
			String str = converter.getLiteralValue(value);
			if (str != null) {
				return str;
			}
		}
		// Reached when every converter returned null.
		throw new IllegalArgumentException("Conversion failed for type " + (value != null ? value.getClass() : "null"));
	}

	// ----------------------------------------------------------------------
	// Query without tools
	// ----------------------------------------------------------------------

	/**
	 * Create a DbTable object by querying empty table for column definitions.
	 * MAYBE: Simple table definition
	 */
	public DbTable getDbTableForTable(String table) {
		// The DbTable is named by the given table, and columns come from an empty select.
		DbTable dbTable = new DbTable(table);
		List<Column> columns = getDbColumnsForTable(table);
		dbTable.getColumns().addAll(columns);
		return dbTable;
	}

	public List<Column> getDbColumnsForTable(String table) {
		// The table name is used as given here, unlike the other ForTable variants, which apply
		// getDbName.
		String sql = "select * from " + table + " where 0=1";  
		return getDbColumns(sql);
	}

	public List<DbTypeInfo> getDbTypeInfosForTable(String table) {
		String sql = "select * from " + getDbName(table) + " where 0=1";  
		return getDbTypeInfos(sql);
	}

	public List<DbType> getDbTypesForTable(String table) {
		String sql = "select * from " + getDbName(table) + " where 0=1";  
		return getDbTypes(sql);
	}

	public List<DbType> getDbTypesForTable(List<String> tables) {
		// A comma-separated FROM list is a cross join, so the empty result holds the columns of
		// all tables in order; addColumnTypes relies on this.
		String sql = "select * from " + getJoinedDbNames(tables) + " where 0=1";  
		return getDbTypes(sql);
	}

	/**
	 * Create a DbTable object by querying empty table for column definitions.
	 * MAYBE: Simple table definition
	 */
	public DbTable getDbTable(String sql) {
		// The DbTable takes the SQL text as its name.
		DbTable dbTable = new DbTable(sql);
		List<Column> columns = getDbColumns(sql);
		dbTable.getColumns().addAll(columns);
		return dbTable;
	}

	/**
	 * Names go through getColumnNames, so duplicates may be made unique; types come from the
	 * converter chain.
	 */
	public List<Column> getDbColumns(String sql) {
		List<Column> columns = GapList.create();
		List<DbTypeInfo> dbTypeInfos = getDbTypeInfos(sql);
		List<String> columnNames = getColumnNames(dbTypeInfos);		
		for (int i = 0; i < dbTypeInfos.size(); i++) {
			DbTypeInfo dbTypeInfo = dbTypeInfos.get(i);
			Column column = new Column(columnNames.get(i), getDbType(dbTypeInfo));
			columns.add(column);
		}
		return columns;
	}

	public List<DbTypeInfo> getDbTypeInfos(String sql) {
		ResultSetExtractor<List<DbTypeInfo>> extractor = new ResultSetExtractor<List<DbTypeInfo>>() {
			@Override
			public List<DbTypeInfo> extractData(ResultSet rs) throws SQLException {
				// Only metadata is read; rows are not touched.
				return getDbTypeInfos(rs);
			}
		};
		return query(sql, extractor);		
	}

	public List<DbType> getDbTypes(String sql) {
		// One DbType per result column, in column order.
		List<DbTypeInfo> dbTypeInfos = getDbTypeInfos(sql);
		GapList<DbType> dbTypes = GapList.create();
		for (DbTypeInfo dbTypeInfo : dbTypeInfos) {
			dbTypes.add(getDbType(dbTypeInfo));
		}
		return dbTypes;
	}

	// ----------------------------------------------------------------------
	// Read from query
	// ----------------------------------------------------------------------

	/**
	 * Query table with specified SQL statement using the specified record type.
	 */
	public Table queryTable(SqlStatement stmt, RecordType recType) {
		// Rows are converted according to recType's types rather than the result set's own types.
		Table table = new Table(recType);
		queryTable(stmt, table);
		return table;
	}

	/**
	 * Appends to the given table, so existing rows are kept.
	 */
	public void queryTable(SqlStatement stmt, Table table) {
		ResultSetExtractor<Void> extractor = new ResultSetExtractor<Void>() {
			@Override
			public Void extractData(ResultSet rs) throws SQLException {
				readTable(rs, table);
				return null;
			}
		};
		query(stmt.getSql(), extractor, stmt.getArgs().toArray());
	}

	/**
	 * Returns null when the outer query has no rows.
	 */
	public Table queryNestedTable(SqlStatement outerQuery, SqlStatement innerQuery) {
		Table outerResult = queryTable(outerQuery);
		if (outerResult.getNumRows() == 0) {
			return null;
		}
		SqlStatement resultQuery = null;
		for (int r = 0; r < outerResult.getNumRows(); r++) {
			Record row = outerResult.getRow(r);
			String sql = innerQuery.getSql();
			// Each outer row supplies named placeholders for the inner SQL text; e.g. three outer
			// rows give three inner selects joined into one statement with UNION ALL.
			sql = StringFormatter.format(sql, RecordTools.toMap(row));
			SqlStatement query = new SqlStatement(sql, innerQuery.getArgs().toArray());
			if (r == 0) {
				resultQuery = query;
			} else {
				resultQuery.add( "\nUNION ALL ");
				resultQuery.add(query);
			}
		}
		// Runs the combined statement once.
		Table result = queryTable(resultQuery);
		return result;
	}
	
	// This implementation has been replaced by queryNestedTable() which produces a single big query. 
	Table queryNestedTableMultipleQueries(SqlStatement outerQuery, SqlStatement innerQuery) {
		// Runs one inner query per outer row and appends each result to the first; with no outer
		// rows the result is null.
		Table result = null;
		Table outerResult = queryTable(outerQuery);
		for (int r = 0; r < outerResult.getNumRows(); r++) {
			Record row = outerResult.getRow(r);
			String sql = innerQuery.getSql();
			sql = StringFormatter.format(sql, RecordTools.toMap(row));
			SqlStatement query = new SqlStatement(sql, innerQuery.getArgs().toArray());
			Table innerResult = queryTable(query);
			if (r == 0) {
				result = innerResult;
			} else {
				TableTools.addTable(result, innerResult);
			}
		}
		return result;
	}
			
	/** Query table with specified SQL query text. */
	public Table queryTable(SqlStatement query) {
		return queryTable(query.getSql(), query.getArgs().toArray());
	}

	/** Query table with specified SQL query text. */
	public Table queryTable(String sql, Object... args) {
		ResultSetExtractor<Table> extractor = new ResultSetExtractor<Table>() {
			@Override
			public Table extractData(ResultSet rs) throws SQLException {
				// The record type is derived from the result set and rows are then read into it.
				return readTable(rs);
			}
		};
		return query(sql, extractor, args);
	}
	
	public Table readTable(ResultSet rs) throws SQLException {
		Table table = new Table(createRecordType(rs));
		readTable(rs, table);
		return table;
	}
	
	void readTable(ResultSet rs, Table table) throws SQLException {
		// The counter starts from the existing row count, so the progress log every 1000 rows
		// counts the whole table.
		int row = table.getNumRows();
		while (rs.next()) {
			addRowToTable(table, rs);
			row++;
			if (LOG.isDebugEnabled()) {
				if (row % 1000 == 0) {
					LOG.debug("Read {} rows...", row);
				}
			}
		}
	}
	
	void addRowToTable(Table table, ResultSet rs) {
		// Adds an empty row first and fills it by index; values are converted according to the
		// table's own column types.
		RecordType recType = table.getRecordType();
		int row = table.getNumRows();
		table.addRow();
		for (int col = 0; col < table.getNumCols(); col++) {
			Object value = convertDbValueToJavaValue(recType.getType(col), rs, col);
			table.setElem(row, col, value);
		}
	}

	public Record queryRecord(SqlStatement stmt) {
		ResultSetExtractor<Record> extractor = new ResultSetExtractor<Record>() {
			@Override
			public Record extractData(ResultSet rs) throws SQLException {
				return readRecord(rs);
			}
		};
		// Returns null for no rows; rows after the first are ignored.
		return query(stmt, extractor);
	}
	
	/**
	 * Reads only the first row, unlike readValue, which rejects a second row.
	 */
	public Record readRecord(ResultSet rs) throws SQLException {
		if (!rs.next()) {
			return null;
		}
		Record record = new Record(createRecordType(rs));
		readRecord(rs, record);
		return record;
	}
	
	void readRecord(ResultSet rs, Record record) {
		RecordType recType = record.getRecordType();
		// Fills by position using the record's own types.
		for (int col = 0; col < record.getNumElems(); col++) {
			Object value = convertDbValueToJavaValue(recType.getType(col), rs, col);
			record.setObject(col, value);
		}
	}

	public List<Object> queryObjects(SqlStatement stmt) {
		ResultSetExtractor<List<Object>> extractor = new ResultSetExtractor<List<Object>>() {
			@Override
			public List<Object> extractData(ResultSet rs) throws SQLException {
				return readObjects(rs);
			}
		};
		return query(stmt, extractor);
	}
	
	/**
	 * Returns the first row's values as a list, or null when there are no rows.
	 */
	public List<Object> readObjects(ResultSet rs) throws SQLException {
		if (!rs.next()) {
			return null;
		}
		List<Type<?>> types = createTypes(rs);
		IList<Object> objects = new GapList<Object>(types.size());
		// initMult fills the list with nulls so readObjects can set by index.
		objects.initMult(types.size(), null);
		readObjects(rs, objects, types);
		return objects;
	}
	
	void readObjects(ResultSet rs, List<Object> objects, List<Type<?>> types) {
		// The list size decides how many columns are read.
		for (int col = 0; col < objects.size(); col++) {
			Object obj = convertDbValueToJavaValue(types.get(col), rs, col);
			objects.set(col, obj);
		}
	}

	/**
	 * Read a single value and return null for empty result set.
	 */
	public Value<?> queryValue(SqlStatement stmt) {
		ResultSetExtractor<Value<?>> extractor = new ResultSetExtractor<Value<?>>() {
			@Override
			public Value<?> extractData(ResultSet rs) throws SQLException {
				return readValue(rs);
			}
		};
		return query(stmt, extractor);
	}
	
	/**
	 * Read a single value and return null for empty result set.
	 */
	public Value<?> readValue(ResultSet rs) throws SQLException {
		// Checks for exactly one column and exactly one row; empty gives null.
		if (!rs.next()) {
			// Empty result set
			return null;
		}
		IList<Type<?>> types = createTypes(rs);
		if (types.size() != 1) {
			errorNotOneColumnSelected();
		}
		Value<?> val = readValue(rs, types.getFirst());
		if (rs.next()) {
			errorMoreThanOneRowSelected();
		}
		return val;		
	}
	
	<T> Value<T> readValue(ResultSet rs, Type<T> type) {
		// Reads column 0 and wraps it with its type.
		T obj = (T)convertDbValueToJavaValue(type, rs, 0);
		return new Value<T>(type, obj);
	}

	/**
	 * Read a single value and return null for empty result set.
	 */
	public Object queryObject(SqlStatement stmt) {
		ResultSetExtractor<Object> extractor = new ResultSetExtractor<Object>() {
			@Override
			public Object extractData(ResultSet rs) throws SQLException {
				return readObject(rs);
			}
		};
		return query(stmt, extractor);
	}
	
	/**
	 * Read a single value and return null for empty result set.
	 */
	public Object readObject(ResultSet rs) throws SQLException {
		// Same checks as readValue, returning the bare object.
		if (!rs.next()) {
			// Empty result set
			return null;
		}
		IList<Type<?>> types = createTypes(rs);
		if (types.size() != 1) {
			errorNotOneColumnSelected();
		}
		Object obj = readObject(rs, types.getFirst());
		if (rs.next()) {
			errorMoreThanOneRowSelected();
		}
		return obj;		
	}
	
	Object readObject(ResultSet rs, Type<?> type) {
		// Reads column 0 through the converter chain.
		Object obj = convertDbValueToJavaValue(type, rs, 0);
		return obj;
	}

	void errorNotOneColumnSelected() {
		// Raised when the result has more or fewer than one column.
		CheckTools.error("A single column must be selected");
	}
	
	void errorMoreThanOneRowSelected() {
		// Raised when a second row follows.
		CheckTools.error("More that one row selected");
	}
	
	// ----------------------------------------------------------------------
	// Copy tables
	// ----------------------------------------------------------------------

	public void copyTable(final SqlConnection dstConn, final String dstTable, final boolean createTable, SqlStatement stmt) {
		// Reads from this connection and writes to dstConn.
		ResultSetExtractor<Void> extractor = new ResultSetExtractor<Void>() {
			@Override
			public Void extractData(ResultSet rs) throws SQLException {
				// Destination column names come from raw JDBC labels.
				List<DbTypeInfo> typeInfos = getDbTypeInfos(rs);
				List<String> colNames = GapList.create();
				for (DbTypeInfo typeInfo : typeInfos) {
					colNames.add(typeInfo.columnLabel);
				}
				// The created columns take their value types from this source connection's
				// converters, their DDL from the destination's and their names from the raw JDBC labels.
				if (createTable) {
					List<DbType> types = GapList.create();
					for (DbTypeInfo typeInfo : typeInfos) {
						// The Java type from this connection's converters goes through dstConn's
						// chain to get DDL.
						types.add(dstConn.getDbType(getDbType(typeInfo).getJavaType()));
					}
					dstConn.createTable(dstTable, colNames, types);
				}

				// The buffer uses this connection's record type, including possibly unique names.
				Table table = new Table(createRecordType(rs));
				String sql = dstConn.getSqlInsertBind(dstTable, colNames);

				int offset = 0;
				while (rs.next()) {
					// Rows are read into the buffer with dstConn's converters.
					dstConn.addRowToTable(table, rs);
					
					// Flushes whenever the buffer reaches this connection's batchSize; e.g. 2300
					// rows with batchSize 1000 are written at offsets 0, 1000 and then 2000 for
					// the last 300.
					if (table.getNumRows() == batchSize) {
						// Offsets only affect the batch log lines.
						dstConn.updateBatchInsert(sql, table, offset);
						offset += table.getNumRows();
						table.clear();
					}
				}
				// Rest
				dstConn.updateBatchInsert(sql, table, offset);
				return null;
			}
		};		
		query(stmt, extractor);		
	}

	public static void compareTables(
		SqlConnection conn, SqlStatement query,
		SqlConnection refConn, SqlStatement refQuery,
		final SqlConnection dstConn,
		final String dstTable,
		final boolean createTable,
		String sql, Object... args) {
		
	}
	
	// ----------------------------------------------------------------------
	// Read from pull style query
	// ----------------------------------------------------------------------
	
	public ResultSetRecordReader pullQuery(SqlStatement stmt) {
		// The reader takes over the open result set; the statement's end is logged when the reader
		// is closed.
		ResultSetRecordReader reader = new ResultSetRecordReader();
		// Checks allowsQuery, converts the args and opens a transaction before the reader runs the
		// query.
		JdbcTemplate jt = initSql(SqlType.QUERY, stmt);
		reader.query(jt, stmt.getSql(), stmt.getArgs().toArray());
		return reader;
	}

	/** Read a table into JDBC Record objects form a pull-style API. **/
	public class ResultSetRecordReader extends SpringJdbcTools.ResultSetReader {
		RecordType recType;

		@Override
		public Void extractData(ResultSet rs) throws SQLException, DataAccessException {
			// Captures the record type before delegating, so nextRecord can build records.
			this.recType = createRecordType(rs);
			return super.extractData(rs);
		}
		
		/**
		 * Returns null and closes the reader once the rows are used up.
		 */
		public Record nextRecord() {
			try {
				ResultSet rs = getResultSet();
				if (rs.next()) {
					Record rec = new Record(this.recType);
					// Fills the record by position using the captured record type.
					readRecord(rs, rec);
					
					return rec;
				} else {
					close();
					return null;
				}
			} catch (SQLException e) {
				// SQLException comes out as WrapperException.
				throw new WrapperException(e);
			}
		}

		@Override
		public void close() {
			super.close();
            // Calls endSql so change tracking and auto-commit behave as for any other query.
            endSql(ChangesMade.NO_CHANGE, null);
		}
	}

	// ----------------------------------------------------------------------
	// SQL creation methods
	// ----------------------------------------------------------------------

	public void createAllTables(DbSchema schema, boolean createPks, boolean createUks, boolean createFks) {
		// Tables are created in the reverse of getTableNamesByDependency(false) without FKs; all
		// FKs are added only after every table exists.
		List<String> tables = schema.getTableNamesByDependency(false);
		Collections.reverse(tables);
		for (String table : tables) {
			DbTable dbTable = schema.getTable(table);
			createTable(dbTable, createPks, createUks, false);
		}
		if (createFks) {
			for (Constraint cons : schema.getConstraints()) {
				if (cons instanceof ForeignKey) {
					createTableConstraint(cons);
				}
			}
		}
	}
	
	/**
	 * PK columns are made non-nullable before creating the table; PK, UKs and FKs are added
	 * afterwards as separate constraints.
	 */
	public void createTable(DbTable dbTable, boolean createPk, boolean createUks, boolean createFks) {
		Set<String> pkCols = null;
		PrimaryKey pk = dbTable.getPrimaryKey();
		if (pk != null) {
			// Distinct PK column names, used to find PK columns by name.
			pkCols = pk.getColumns().getDistinctKeys1();
		}
		
		GapList<String> colNames = GapList.create();
		GapList<DbType> dbTypes = GapList.create();
		for (int c = 0; c < dbTable.getColumns().size(); c++) {
			Column col = dbTable.getColumns().get(c);
			String colName = col.getName();
			DbType colType = col.getDbType();
			colNames.add(colName);
			if (pkCols != null && pkCols.contains(colName)) {
				// PK columns must always be not-null
				@SuppressWarnings("unchecked")
				Type<Object> type = (Type<Object>)colType.getJavaType();
				// A nullable PK type is copied as non-null with a non-null default; e.g. a
				// nullable Integer column is created as not null.
				if (type.isNullable()) {
					Object defVal = Type.getNonNullDefaultValue(type.getClassType());
					type = Type.buildCopy(type)
						.withSupportNull(false)
						.withDefaultValue(defVal)
						.toType();
					// The original DDL type is kept.
					colType = new DbType(type, colType.ddlType);
				}
			}
			dbTypes.add(colType);
		}
		// Created from column names and DbTypes, so the new types decide the not null clause.
		createTable(dbTable.getName(), colNames, dbTypes);
		
		if (createPk) {
			if (pk != null) {
				createTableConstraint(pk);
			}
		}

		if (createUks) {
			List<UniqueKey> uks = dbTable.getUniqueKeys();
			for (UniqueKey uk : uks) {
				createTableConstraint(uk);
			}
		}

		if (createFks) {
			List<ForeignKey> fks = dbTable.getForeignKeys();
			for (ForeignKey fk : fks) {
				createTableConstraint(fk);
			}
		}
	}

	public void createTable(String tableName, ITableModel table) {
		// Creates the table from the model's record type, then inserts the rows with batched
		// binds.
		createTable(tableName, TableTools.getRecordType(table));		
		insertTable(tableName, table);
    }

	public void createTable(String tableName, IRecordModel record) {
		// Only the record type is used; no row is inserted.
		createTable(tableName, RecordTools.getRecordType(record));		
	}
	
	/** Create table with specified name, using specified columns. */
	public void createTable(String tableName, IRecordType recordType) {
		// Without the extra id column.
		createTable(tableName, recordType, false);
	}

	/** Create table with specified name, using specified columns. Optionally an addition id column might be prepended. */
	public void createTable(String tableName, IRecordType recordType, boolean addId) {
		// Runs the generated DDL through execute.
		String sql = getSqlCreateTable(tableName, recordType, addId);
		execute(sql);
	}

	public String getSqlCreateTable(String tableName, IRecordType recordType) {
		// Without the extra id column.
		return getSqlCreateTable(tableName, recordType, false);
	}

	public String getSqlCreateTable(String tableName, IRecordType recordType, boolean addId) {
		StringBuilder sql = new StringBuilder();
		sql.append(String.format("create table %s (", getDbName(tableName)));
		// E.g. table t with addId, nullable field a and non-null field b gives create table T (id
		// int primary key, A <ddl> , B <ddl> not null), with DDL types from the converter chain.
		if (addId) {
			sql.append("id int primary key");
		}
		for (int col = 0; col < recordType.getNumElems(); col++) {
			if (col > 0 || addId) {
				sql.append(", ");
			}
			DbType dbType = getDbType(recordType.getType(col));
			String type = dbType.ddlType;
			// The not null clause depends on whether the Java type is nullable.
			String notNull = dbType.javaType.isNullable() ? "" : "not null";
			sql.append(String.format("%s %s %s", 
				getDbName(recordType.getName(col)),
				type, 
				notNull
			));
		}
		sql.append(")");
		return sql.toString();
	}

	public void createTable(String tableName, List<String> colNames, List<DbType> dbTypes) {
		// Runs the generated DDL through execute.
		String sql = getSqlCreateTable(tableName, colNames, dbTypes);
		execute(sql.toString());
	}

	public String getSqlCreateTable(DbTable table) {
		// Takes names and DbTypes from the table's columns in order.
		String tableName = table.getName();
		List<String> colNames = GapList.create();
		List<DbType> colTypes = GapList.create();
		for (Column column : table.getColumns()) {
			colNames.add(column.getName());
			colTypes.add(column.getDbType());
		}
		return getSqlCreateTable(tableName, colNames, colTypes);
	}
	
	public String getSqlCreateTable(String tableName, List<String> colNames, List<DbType> dbTypes) {
		StringBuilder sql = new StringBuilder();
		sql.append(String.format("create table %s (", getDbName(tableName)));
		for (int i = 0; i < dbTypes.size(); i++) {
			if (i > 0) {
				sql.append(", ");
			}
			DbType dbType = dbTypes.get(i);
			String name = getDbName(colNames.get(i));
			String type = dbType.ddlType;
			// Without a DDL type the converter chain is asked, and that type's nullability decides
			// not null.
			if (type == null) {
				dbType = getDbType(dbType.javaType);
				type = dbType.ddlType;
			}
			String notNull = dbType.javaType.isNullable() ? "" : "not null";
			sql.append(String.format("%s %s %s", name, type, notNull));
		}
		sql.append(")");
		return sql.toString();
	}

	public Table getDependentRows(DbTable table, Table where, boolean down) {
		// Needs exactly one self-referencing FK; none gives null and several fail the check.
		IList<ForeignKey> fks = DbTableTools.getSelfReferencingFks(table);
		if (fks.isEmpty()) {
			return null;
		}
		CheckTools.check(fks.size() == 1, "Only one self referencing FK allowed");
		ForeignKey fk = fks.getFirst();

		SqlStatement sql = getSqlDependentRows(fk, where, down);
		Table t = queryTable(sql);
		return t;
	}

	public SqlStatement getSqlDependentRows2(ForeignKey fk, Table where, boolean down) {
		throw new UnsupportedOperationException();
	}
	
	public SqlStatement getSqlDependentRows(ForeignKey fk, Table where, boolean down) {
		// The record type lists the referenced columns first, then the FK columns.
		RecordTypeBuilder rtb = new RecordTypeBuilder();
		int numCols = fk.getRefColumns().size();
		for (int c = 0; c < numCols; c++) {
			String name = fk.getRefColumns().get(c).getName();
			Type<?> type = fk.getRefColumns().get(c).getDbType().getJavaType();
			rtb.add(name, type);
		}
		for (int c = 0; c < numCols; c++) {
			String name = fk.getColumns().get(c).getName();
			Type<?> type = fk.getColumns().get(c).getDbType().getJavaType();
			rtb.add(name, type);
		}
		RecordType rec = rtb.toRecordType();
		
		List<String> cols = GapList.create();
		for (int c = 0; c < numCols; c++) {
			String refName = fk.getRefColumns().get(c).getName();
			String name = fk.getColumns().get(c).getName();
			// Column names go in pairs whose order depends on direction; e.g. FK MGR referencing
			// ID gives [ID, MGR] for down and [MGR, ID] for up.
			if (down) {
				cols.add(getDbName(refName));
				cols.add(getDbName(name));
			} else {
				cols.add(getDbName(name));
				cols.add(getDbName(refName));
			}
		}
		String table = getDbName(fk.getTable().getName());
		
		return doGetSqlDependentRows(table, rec, cols, where, down);
	}

	/**
	 * No base implementation; this call throws.
	 */
	protected SqlStatement doGetSqlDependentRows(String table, RecordType rec, List<String> cols, Table where, boolean down) {
		throw new UnsupportedOperationException();
	}

	public void insertTable(String tableName, ITableModel table) {
		// An empty table returns early without running a statement.
		if (table.getNumRows() == 0) {
			// Nothing to insert
			return;
		}
		
		GapList<String> colNames = GapList.create();
		for (int col = 0; col < table.getNumCols(); col++) {
			colNames.add(table.getRecordType().getName(col));
		}
		String sql = getSqlInsertBind(tableName, colNames);
		// Uses the table's column names in a bind insert and batch inserts starting at offset 0.
		updateBatchInsert(sql, table, 0);
    }
	
    void updateBatchInsert(String sql, ITableModel table, int start) {
		// Builds bind rows, then inserts them in batches.
		List<Object[]> batchArgs = getBatchArgs(table);
		updateBatchInsert(sql, batchArgs, start);
    }
	
	List<Object[]> getBatchArgs(ITableModel table) {
		GapList<Object[]> batchArgs = GapList.create();
		for (int row = 0; row < table.getNumRows(); row++) {
			Record values = TableTools.getRow(table, row);
			// Nulls are included as SqlNull so every row has one slot per column with its type.
			Object[] objects = getRecordValues(values, true);
			batchArgs.add(objects);
		}
		return batchArgs;
	}

	/**
	 * One insert per row with values inline as literals, using no column list.
	 */
	public List<String> getSqlInsert(String tableName, ITableModel table) {
		List<String> sqls = GapList.create();
		for (int row = 0; row < table.getNumRows(); row++) {
			Object[] objects = TableTools.getObjects(table, row);
			String sql = getSqlInsert(tableName, objects);
			sqls.add(sql);
		}
		return sqls;
	}

	public String getSqlInsert(String tableName, IRecordModel record) {
		StringBuilder sql = new StringBuilder();
		// E.g. record (a=1, b=x) on t gives insert into T (A, B) values (1, ...), with the string
		// rendered by the converter chain.
		sql.append(String.format("insert into %s (", getDbName(tableName)));
		for (int col = 0; col < record.getNumElems(); col++) {
			if (col > 0) {
				sql.append(", ");
			}
			sql.append(getDbName(record.getRecordType().getName(col)));
		}
		sql.append(") values (");
		for (int col = 0; col < record.getNumElems(); col++) {
			if (col > 0) {
				sql.append(", ");
			}

			sql.append(getLiteralValue(record.getObject(col)));
		}
		sql.append(")");
		return sql.toString();
	}

	String getSqlInsert(String tableName, Object[] values) {
		StringBuilder sql = new StringBuilder();
		// Without a column list, so values must follow the table's column order.
		sql.append(String.format("insert into %s values(", getDbName(tableName)));
		for (int col = 0; col < values.length; col++) {
			if (col > 0) {
				sql.append(", ");
			}

			sql.append(String.format("%s", getLiteralValue(values[col])));
		}
		sql.append(")");
		return sql.toString();
	}

	/**
	 * E.g. t with [a, b] gives insert into T (A, B) values (?, ?).
	 */
	String getSqlInsertBind(String tableName, List<String> colNames) {
		StringBuilder sql = new StringBuilder();
		sql.append(String.format("insert into " + getDbName(tableName)));
		sql.append(" (");
		for (int col = 0; col < colNames.size(); col++) {
			if (col > 0) {
				sql.append(", ");
			}
			sql.append(getDbName(colNames.get(col)));
		}
		sql.append(") values (");
		for (int col = 0; col < colNames.size(); col++) {
			if (col > 0) {
				sql.append(", ");
			}
			sql.append("?");
		}
		sql.append(")");
		return sql.toString();
	}

	// ----------------------------------------------------------------------
	// Meta data
	// ----------------------------------------------------------------------

	/**
	 * If set to true, the schema information will be queried auto-magically on demand (normally true).
	 * If false is set, the schema must be set explicitly before schema information is used.
	 */
	public boolean isAutoQuerySchema() {
		return this.autoQuerySchema;
	}

	public void setAutoQuerySchema(boolean autoQuerySchema) {
		this.autoQuerySchema = autoQuerySchema;
	}
	
	/**
	 * Loads the schema on first use when autoQuerySchema is true; otherwise a missing schema fails
	 * the null check.
	 */
	public DbSchema getSchema() {
		DbSchema schema = this.schemaInfo.getSchema();
		if (schema == null) {
			if (this.autoQuerySchema) {
				schema = querySchema(true);
				this.schemaInfo.setSchema(schema);
			}
		}
		CheckTools.checkNonNull(schema, "No schema information available and automatic loading of schema information disabled");
		return schema;
	}

	/**
	 * Prefers the cached full schema; without one, full=false uses or fills the single-table cache
	 * and full=true loads the whole schema.
	 */
	public DbTable getTable(String table, boolean full) {
		table = getArgName(table);
		DbSchema schema = this.schemaInfo.getSchema();
		if (schema != null) {
			return schema.getTable(table);
		} else {
			if (!full) {
				DbTable tab = this.schemaInfo.getTable(table);
				if (tab != null) {
					return tab;
				}
				
				// Querying a single table needs autoQuerySchema.
				CheckTools.check(this.autoQuerySchema, "No schema information available and automatic loading of schema information disabled");
				
				// A table that does not exist gives null and is not cached.
				tab = querySchemaForTable(table);
				if (tab != null) {
					this.schemaInfo.addTable(tab);
				}
				return tab;
			} else {
				return getSchema().getTable(table);
			}
		}
	}

	/**
	 * Re-queries everything and replaces the cache, dropping any single-table entries.
	 */
	public void updateSchema() {
		DbSchema schema = querySchema(true);
		this.schemaInfo.setSchema(schema);
	}

	/**
	 * Sets an explicit schema, which is needed when autoQuerySchema is false.
	 */
	public void setSchema(DbSchema schema) {
		this.schemaInfo.setSchema(schema);
	}

	/**
	 * Order matters: tables and columns first, then PKs and UKs that look up those columns, then
	 * FKs, which also need the referenced tables.
	 */
	public DbSchema querySchema(boolean includeViews) {
		String name = getSchemaName();
		DbSchema schema = new DbSchema(name);

		addTableViews(schema, null, includeViews);

		addPks(schema, null);
		addUks(schema, null);

		addFks(schema);

		return schema;
	}

	/** Query all infos for a single table. */
	public DbTable querySchemaForTable(String table) {
		// Builds a temporary unnamed schema with PK and UK but no FKs.
		DbSchema schema = new DbSchema();

		addTableViews(schema, table, false);

		addPks(schema, table);
		addUks(schema, table);

		// Removing the table from the temporary schema returns it.
		DbTable tab = schema.getTableViews().removeByKey1(table);
		return tab;
	}

	void addTableViews(DbSchema schema, String table, boolean includeViews) {
		// We can query tables and views in one statement
		TableType type = (includeViews ? null : TableType.TABLE);
		Table tables = queryTable(getSqlGetTables(table, type));
		int colTableName = tables.getColIndex(TABLE_NAME);
		int colTableType = tables.getColIndex(TABLE_TYPE);
		for (int r = 0; r < tables.getNumRows(); r++) {
			String tableName = tables.getElem(r, colTableName, String.class);
			String tableType = tables.getElem(r, colTableType, String.class);
			if (TableType.TABLE.toString().equals(tableType)) {
				DbTable dbTable = new DbTable(tableName);
				schema.getTableViews().add(dbTable);
			} else if (TableType.VIEW.toString().equals(tableType)) {
				DbView dbView = new DbView(tableName);
				schema.getTableViews().add(dbView);
			} else {
				// Any type other than TABLE or VIEW raises an AssertionError.
				throw new AssertionError("Invalid table type: " + tableType);
			}
		}
		
		// Columns are listed for the same filter; null lists all.
		Table columns = getColumnsTable(table);
		colTableName = columns.getColIndex(TABLE_NAME);
		int colColumnName = columns.getColIndex(COLUMN_NAME);
		for (int r = 0; r < columns.getNumRows(); r++) {
			String tableName = columns.getElem(r, colTableName, String.class);
			String columnName = columns.getElem(r, colColumnName, String.class);

			// Columns of tables not queried above are skipped.
			TableView tableView = schema.getTableViews().getByKey1(tableName);
			if (tableView != null) {
				// Columns of tables which have not been queried are ignored
				Column column = new Column(columnName);
				tableView.getColumns().add(column);
			}
		}

		// Chooses grouped or per-table type queries based on getMaxColumns.
		if (getMaxColumns() != -1) {
			addColumnTypesPerSchema(schema);
		} else {
			addColumnTypePerTable(schema);
		}
	}

	void addColumnTypePerTable(DbSchema schema) {
		for (TableView tableView : schema.getTableViews()) {
			// Types are assigned by position, so the metadata column order must match the order of
			// select *.
			List<DbType> dbTypes = getDbTypesForTable(tableView.getName());
			for (int c = 0; c < dbTypes.size(); c++) {
				Column column = tableView.getColumns().get(c);
				column.setDbType(dbTypes.get(c));
			}
		}
	}
	
	// Query column types for several tables at once, respecting the maximum number of columns per query
	void addColumnTypesPerSchema(DbSchema schema) {
		// E.g. max 1000 with tables of 400, 500 and 300 columns: 400 and 900 fit, 1200 flushes the
		// first two, then the third is queried alone. A first table above the limit is queried
		// alone, because flushing an empty list does nothing.
		int maxQueryCols = getMaxColumns();
		int numQueryCols = 0;
		List<TableView> tableViews = GapList.create();
		for (TableView tableView : schema.getTableViews()) {
			int numCols = tableView.getColumns().size();
			numQueryCols += numCols;
			if (numQueryCols > maxQueryCols) {
				addColumnTypes(tableViews);
				numQueryCols = numCols;
			} 
			tableViews.add(tableView);
		}
		addColumnTypes(tableViews);
	}

	// Set column types for a list of tables related to schema
	void addColumnTypes(List<TableView> tables) {
		if (tables.isEmpty()) {
			return;
		}

		// Types for the whole group come from one cross-join query.
		List<String> ts = tables.stream().map(NamedObj::getName).collect(Collectors.toList());
		List<DbType> dbTypes = getDbTypesForTable(ts);
		
		int c = 0;
		for (TableView table : tables) {
			for (Column col : table.getColumns()) {
				col.setDbType(dbTypes.get(c));
				c++;
			}
		}
		
		// Clearing the list lets addColumnTypesPerSchema reuse it for the next group.
		tables.clear();
		assert c == dbTypes.size();
	}

	void addPks(DbSchema schema, String table) {
		// Rows of one constraint must be consecutive, since a change of name closes the current
		// PK; rows for tables not in the schema are skipped.
		Table pkCols = getPkColumnsTable(table);
		int colConstraintName = pkCols.getColIndex(CONSTRAINT_NAME);
		int colTableName = pkCols.getColIndex(TABLE_NAME);
		int colColumnName = pkCols.getColIndex(COLUMN_NAME);

		String pkConstraintName = null;
		PrimaryKey pk = null;
		DbTable pkTable = null;
		List<Column> pkColumns = GapList.create();
		for (int r = 0; r < pkCols.getNumRows(); r++) {
			String constraintName = pkCols.getElem(r, colConstraintName, String.class);
			String tableName = pkCols.getElem(r, colTableName, String.class);
			String columnName = pkCols.getElem(r, colColumnName, String.class);
			
			DbTable tab = schema.getTableViews().getByKey1(tableName);

			if (tab != null) {
				// A new constraint name flushes the previous PK to its table and starts the next
				// one.
				if (!constraintName.equals(pkConstraintName)) {
					if (pk != null) {
						pk.setColumns(pkColumns);
						pkTable.setPrimaryKey(pk);
					}
					
					pkConstraintName = constraintName;
					pk = new PrimaryKey(constraintName);
					pkTable = tab;
					pkColumns.clear();
				}
				
				Column column = tab.getColumns().getByKey1(columnName);
				assert column != null;
				pkColumns.add(column);
			}
		}
		// Flushes the last PK after the loop.
		if (pk != null) {
			pk.setColumns(pkColumns);
			pkTable.setPrimaryKey(pk);
		}
	}

	void addUks(DbSchema schema, String table) {
		// Same grouping as addPks, adding each UK to its table's constraints.
		Table ukCols = getUkColumnsTable(table);
		int colConstraintName = ukCols.getColIndex(CONSTRAINT_NAME);
		int colTableName = ukCols.getColIndex(TABLE_NAME);
		int colColumnName = ukCols.getColIndex(COLUMN_NAME);

		String ukConstraintName = null;
		UniqueKey uk = null;
		DbTable ukTable = null;
		List<Column> ukColumns = GapList.create();
		for (int r = 0; r < ukCols.getNumRows(); r++) {
			String constraintName = ukCols.getElem(r, colConstraintName, String.class);
			String tableName = ukCols.getElem(r, colTableName, String.class);
			String columnName = ukCols.getElem(r, colColumnName, String.class);
			
			DbTable tab = schema.getTableViews().getByKey1(tableName);

			if (tab != null) {
				// A new constraint name flushes the previous UK and starts the next one.
				if (!constraintName.equals(ukConstraintName)) {
					if (uk != null) {
						uk.setColumns(ukColumns);
						ukTable.getConstraints().add(uk);
					}
					
					ukConstraintName = constraintName;
					uk = new UniqueKey(constraintName);
					ukTable = tab;
					ukColumns.clear();
				}
				
				Column column = tab.getColumns().getByKey1(columnName);
				assert column != null;
				ukColumns.add(column);
			}
		}
		// Flushes the last UK after the loop.
		if (uk != null) {
			uk.setColumns(ukColumns);
			ukTable.getConstraints().add(uk);
		}
	}

	void addFks(DbSchema schema) {
		// Reads FKs of all tables; each row's table and referenced table are looked up in the
		// schema without a null check.
		Table fkCols = getFkColumnsTable(null);
		int colConstraintName = fkCols.getColIndex(CONSTRAINT_NAME);
		int colTableName = fkCols.getColIndex(TABLE_NAME);
		int colColumnName = fkCols.getColIndex(COLUMN_NAME);
		int colTableNameR = fkCols.getColIndex(TABLE_NAME_R);
		int colColumnNameR = fkCols.getColIndex(COLUMN_NAME_R);

		String fkConstraintName = null;
		ForeignKey fk = null;
		DbTable fkTable = null;
		List<Column> fkColumns = GapList.create();
		List<Column> fkRefColumns = GapList.create();
		for (int r = 0; r < fkCols.getNumRows(); r++) {
			String constraintName = fkCols.getElem(r, colConstraintName, String.class);
			String tableName = fkCols.getElem(r, colTableName, String.class);
			String columnName = fkCols.getElem(r, colColumnName, String.class);
			String tableNameR = fkCols.getElem(r, colTableNameR, String.class);
			String columnNameR = fkCols.getElem(r, colColumnNameR, String.class);
						
			DbTable table = schema.getTableViews().getByKey1(tableName);

			// A new constraint name flushes the previous FK with its column pairs and starts the
			// next one.
			if (!constraintName.equals(fkConstraintName)) {
				if (fk != null) {
					fk.setColumns(fkColumns, fkRefColumns);
					fkTable.getConstraints().add(fk);
				}
				
				fkConstraintName = constraintName;
				fk = new ForeignKey(constraintName);
				fkTable = table;
				fkColumns.clear();
				fkRefColumns.clear();
			}
			
			Column column = table.getColumns().getByKey1(columnName);
			assert column != null;
			fkColumns.add(column);
			
			DbTable refTable = schema.getTableViews().getByKey1(tableNameR);
			// The referenced column pairs with the source column at the same index.
			Column refColumn = refTable.getColumns().getByKey1(columnNameR);
			assert refColumn != null;	
			fkRefColumns.add(refColumn);
		}
		// Flushes the last FK after the loop.
		if (fk != null) {
			fk.setColumns(fkColumns, fkRefColumns);
			fkTable.getConstraints().add(fk);
		}
	}

	// ----------------------------------------------------------------------
	// Database info
	// ----------------------------------------------------------------------
	
	/**
	 * Gets database information (especially version).
	 */
	// TODO: Use this method also to query for FeatureSet and autoQuerySchema
	public DatabaseInfo getDatabaseInfo() {
		DatabaseMetaData md;
		try {
			// Fetches a connection from the data source to read its metadata; SQLException gives
			// null.
			md = getConnection().getMetaData();
		} catch (SQLException e) {
			return null;
		}
		DatabaseInfo di = new DatabaseInfo();

		// Each property is read through RunTools.callIf.
		di.setDatabaseProductName(RunTools.callIf(md::getDatabaseProductName));
		di.setDatabaseProductVersion(RunTools.callIf(md::getDatabaseProductVersion));
		di.setDatabaseMajorVersion(RunTools.callIf(md::getDatabaseMajorVersion));
		di.setDatabaseMinorVersion(RunTools.callIf(md::getDatabaseMinorVersion));

		di.setDriverName(RunTools.callIf(md::getDriverName));
		di.setDriverVersion(RunTools.callIf(md::getDriverVersion));
		di.setDriverMajorVersion(RunTools.callIf(md::getDriverMajorVersion));
		di.setDriverMinorVersion(RunTools.callIf(md::getDriverMinorVersion));
		
		return di;
	}
	
	// ----------------------------------------------------------------------
	// Task methods
	// ----------------------------------------------------------------------

	/**
	 * Create task to copy a schema.
	 * 
	 * @return CopySchemaTask
	 */
	public static CopySchemaTask copySchema() {
		// Returns a new, unconfigured task.
		return new CopySchemaTask();
	}

	/**
	 * Create task to clear the schema of this connection.
	 * @return ClearSchemaTask
	 */
	public ClearSchemaTask clearSchema() {
		// The task is bound to this connection.
		return (ClearSchemaTask)new ClearSchemaTask().setConnection(this);
	}

	public String getConnectionDesc() {
		// Null without a data source; user@url, or only url without user, for a single-connection
		// data source; else the data source's toString.
		if (this.dataSource == null) {
			return null;
		} else if (this.dataSource instanceof SingleConnectionDataSource) {
			SingleConnectionDataSource scds = (SingleConnectionDataSource)this.dataSource;
			if (scds.getUsername() == null) {
				return scds.getUrl();
			} else {
				return scds.getUsername() + "@" + scds.getUrl();
			}
		} else {
			return this.dataSource.toString();
		}
	}
	
	@Override
	public String toString() {
		// E.g. H2SqlConnection (sa@jdbc:h2:mem:test).
		String str = getClass().getSimpleName();
		return str + " (" + getConnectionDesc() + ")";
	}
}
