/*
 * HSQLDB dialect of SqlConnection: it builds this engine's SQL for schema metadata, for
 * dependent-row lookup and for dropping objects, manages database files on disk through static
 * helpers, and converts between JDBC column types, library Type objects and DDL strings. All
 * constructors end in the DataSource constructor, which registers the shared enum converter. The
 * metadata statements follow one pattern: query information_schema for the current schema, and add
 * an optional table filter whose name passes through getArgName and is bound as a parameter. The
 * converter is a single enum instance, so its public fields are shared by every connection.
 */
package org.zalsario.brownies.sql.dialect;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.sql.DataSource;

import org.zalsario.brownies.collections.primitive.IByteList;
import org.zalsario.brownies.core.StringTools;
import org.zalsario.brownies.core.files.FileTools;
import org.zalsario.brownies.core.strings.escape.StringEscapeTools;
import org.zalsario.brownies.core.time.TimeTools;
import org.zalsario.brownies.core.types.BinaryType;
import org.zalsario.brownies.core.types.NumberType;
import org.zalsario.brownies.core.types.StringType;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.core.values.RecordType;
import org.zalsario.brownies.core.values.Table;
import org.zalsario.brownies.sql.SqlConnection;
import org.zalsario.brownies.sql.SqlStatement;
import org.zalsario.brownies.sql.parser.SqlBuilder;

/**
 * HsqlDB specific connection.
 *
 */
public class HsqlSqlConnection extends SqlConnection {

	// -------------------------------------------------------------------------
	// HSQLDB DATABASE ACCESS
	// -------------------------------------------------------------------------

	/**
	 * Class name of HSQLDB JDBC driver
	 */
	public static final String JDBC_DRIVER = "org.hsqldb.jdbcDriver";

	/**
	 * Start of JDBC URL for HSQLDB
	 */
	public static final String JDBC_URL_PREFIX = "jdbc:hsqldb:";

	// -------------------------------------------------------------------------
	// CONSTRUCTORS
	// -------------------------------------------------------------------------

	/**
	 * Initialize HSQLDB database connection with default connection information.
	 */
	public HsqlSqlConnection() {
		// HsqlSqlConnectionInfo with no url, mem, file or host set yields a fresh in-memory URL
		// named by System.nanoTime, so each default connection gets its own empty database.
		this(getDataSource(new HsqlSqlConnectionInfo()));
	}

	/**
	 * Initialize HSQLDB database connection with specified connection information.
	 *
	 * @param options connection information
	 */
	public HsqlSqlConnection(HsqlSqlConnectionInfo options) {
		this(getDataSource(options));
	}

	/**
	 * Initialize HSQLDB database connection specified data source.
	 *
	 * @param ds data source
	 */
	public HsqlSqlConnection(DataSource ds) {
		super(ds);
		// Registered after super(ds). Every constructor passes through here, so every instance
		// uses the same converter instance.
		addTypeConverter(HsqlDbTypeConverter.INSTANCE);
	}

	// -------------------------------------------------------------------------
	// PUBLIC METHODS
	// -------------------------------------------------------------------------

	@Override
	public String getDummyQuery() {
		// VALUES yields a one-row result without naming any table.
		return "values('Hello')";
	}

	@Override
	public SqlStatement getSqlGetSchema() {
		// Picks the schema whose is_default flag is true in system_schemas.
		return new SqlStatement("select table_schem" + " from information_schema.system_schemas" + " where is_default=true");
	}

	@Override
	public SqlStatement getSqlGetTables(String table, TableType tableType) {
		SqlStatement s = new SqlStatement();
		String sCond1 = "";
		// A null table lists all tables of the current schema. Otherwise the name goes through
		// getArgName and is bound to the placeholder.
		if (table != null) {
			s.addArgs(getArgName(table));
			sCond1 = "and table_name = ? ";
		}
		String sCond2 = "";
		// tableType is inlined by its string form and compared with the mapped value. For example,
		// TABLE matches rows whose raw table_type is 'BASE TABLE'.
		if (tableType != null) {
			// This case expression must stay identical to the one in the select list, so that
			// filter and reported type agree. Having no else branch, it yields null for other
			// kinds than tables and views.
			sCond2 = "and (case table_type when 'BASE TABLE' then 'TABLE' when 'VIEW' then table_type end) = '" + tableType + "' ";
		}
		// The reported type is TABLE for base tables and VIEW for views. Rows come back sorted by
		// table_name.
		s.add(
			"select table_name, (case table_type when 'BASE TABLE' then 'TABLE' when 'VIEW' then table_type end) table_type" + " from information_schema.tables" + " where table_schema = current_schema "
					+ sCond1 + sCond2 + "order by table_name");
		return s;
	}

	@Override
	public SqlStatement getSqlGetColumns(String table) {
		SqlStatement s = new SqlStatement();
		String s1 = "";
		if (table != null) {
			s.addArgs(getArgName(table));
			s1 = "and table_name = ? ";
		}
		// ordinal_position is exposed as column_pos. Ordering by table then position returns each
		// table's columns in declaration order.
		s.add(
			"select table_name, column_name, ordinal_position column_pos" + " from information_schema.columns" + " where table_schema = current_schema " + s1
					+ "order by table_name, ordinal_position");
		return s;
	}

	@Override
	public SqlStatement getSqlGetPkColumns(String table) {
		SqlStatement s = new SqlStatement();
		String s1 = "";
		if (table != null) {
			s.addArgs(getArgName(table));
			s1 = "and table_name = ? ";
		}
		// Constraint and key-column rows are joined on catalog, schema and constraint name. The
		// ordering keeps a multi-column key's columns together and in key order.
		s.add(
			"select tc.constraint_name, table_name, column_name, ordinal_position column_pos" + " from information_schema.table_constraints tc"
					+ " join information_schema.key_column_usage kc" + "	on (tc.constraint_catalog = kc.constraint_catalog and tc.constraint_schema = kc.constraint_schema and tc.constraint_name = kc.constraint_name)" + "where table_schema = current_schema " + "and constraint_type = 'PRIMARY KEY' "
					+ s1 + "order by tc.constraint_name, table_name, ordinal_position");
		return s;
	}

	@Override
	public SqlStatement getSqlGetUkColumns(String table) {
		SqlStatement s = new SqlStatement();
		String s1 = "";
		if (table != null) {
			s.addArgs(getArgName(table));
			s1 = "and table_name = ? ";
		}
		// Same shape as the primary key query, but only constraints of type UNIQUE are selected.
		s.add(
			"select tc.constraint_name, table_name, column_name, ordinal_position column_pos" + " from information_schema.table_constraints tc" + " join information_schema.key_column_usage kc"
					+ "	on (tc.constraint_catalog = kc.constraint_catalog and tc.constraint_schema = kc.constraint_schema and tc.constraint_name = kc.constraint_name)" + "where table_schema = current_schema "
					+ "and constraint_type = 'UNIQUE' " + s1 + "order by tc.constraint_name, table_name, ordinal_position");
		return s;
	}

	@Override
	public SqlStatement getSqlGetFkColumns(String table) {
		SqlStatement s = new SqlStatement();
		String s1 = "";
		if (table != null) {
			s.addArgs(getArgName(table));
			s1 = "and table_name = ? ";
		}
		// kc2 holds the columns of the unique constraint that the foreign key references. Joining
		// on kc.position_in_unique_constraint = kc2.ordinal_position pairs each FK column with its
		// target. For a key (a, b) referencing (x, y), a is returned with column_name_r x and b
		// with y.
		s.add(
			"select tc.constraint_name, kc.table_name, kc.column_name, "
					+ " kc.ordinal_position column_pos, kc2.table_name table_name_r, kc2.column_name column_name_r" + " from information_schema.table_constraints tc" + " join information_schema.key_column_usage kc"
					+ " 	on (kc.constraint_catalog = tc.constraint_catalog and kc.constraint_schema = tc.constraint_schema"
					+ " 	and kc.constraint_name = tc.constraint_name)" + " join information_schema.referential_constraints rc"
					+ "    on (rc.constraint_catalog = tc.constraint_catalog and rc.constraint_schema = tc.constraint_schema"
					+ " 	and rc.constraint_name = tc.constraint_name)" + " join information_schema.key_column_usage kc2"
					+ " 	on (kc2.constraint_catalog = rc.constraint_catalog and kc2.constraint_schema = rc.constraint_schema"
					+ " 	and kc2.constraint_name = rc.unique_constraint_name and kc2.ordinal_position = kc.position_in_unique_constraint)"
					+ " where table_schema = current_schema " + "and constraint_type = 'FOREIGN KEY' " + s1 + "order by tc.constraint_name, kc.table_name, kc.ordinal_position");
		return s;
	}

	// -------------------------------------------------------------------------
	// PROTECTED/PRIVATE METHODS
	// -------------------------------------------------------------------------

	@Override
	protected SqlStatement doGetSqlDependentRows(String table, RecordType rec, List<String> cols, Table where, boolean downward) {
		// cols is read as pairs: cols[2i] is a column of the previous generation and cols[2i+1]
		// the column of table that must equal it. For cols = [id, parent_id], size is 1 and the
		// condition is parent_id = link.id. With an odd count, integer division drops the last
		// element.
		int size = cols.size() / 2;
		// addKeys(rec) is emitted in every select and column list, so the CTE columns, the path
		// row values and the final result all share the same key order.
		SqlBuilder b = new SqlBuilder(this);
		// Recursive CTE. Generation 0 is the rows matching where, and each further generation
		// joins table rows whose paired columns equal those of the previous generation.
		// The path column holds the rows already on the way, so cyclic references end the recursion.
		b.addString("with recursive link (gen, path, ");//$NON-NLS-1
		b.addKeys(rec);
		b.addString(") as ( ");//$NON-NLS-1
		// Anchor member: generation 0, with a path holding only the starting row's key as a row
		// value.
		b.addString("select 0, array[row(");//$NON-NLS-1
		b.addKeys(rec);
		b.addString(")], ");//$NON-NLS-1
		b.addKeys(rec);
		b.addString(" from " + table);
		b.addString(" where ");//$NON-NLS-1
		b.addWhereCondLiteral(where);
		// UNION removes only fully identical (gen, path, key) tuples. The same row reached by two
		// paths therefore stays twice.
		b.addString(" union ");//$NON-NLS-1
		// Recursive member: each new row's key is appended to the path it was reached by, and gen
		// grows by one.
		b.addString("select gen+1, path || array[row(");//$NON-NLS-1
		b.addKeys(rec);
		b.addString(")], ");//$NON-NLS-1
		b.addKeys(rec);
		// The table is combined with link and filtered by the pair conditions built in the loop
		// below.
		b.addString(" from " + table + ", link where ");//$NON-NLS-1
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				b.addString(" and ");//$NON-NLS-1
			}
			b.addString("" + cols.get(2 * i + 1) + " = link." + cols.get(2 * i) + "");
		}
		// position_array yields 0 when the key is not yet in the path. A row already on its own
		// path is skipped, so a cycle such as a row referencing itself ends the recursion instead
		// of looping.
		b.addString(" and position_array(row(");//$NON-NLS-1
		b.addKeys(rec);
		b.addString(") in path) = 0");//$NON-NLS-1
		b.addString(") ");//$NON-NLS-1
		b.addString("select ");//$NON-NLS-1
		b.addKeys(rec);
		// Only key columns are returned, ordered by generation so rows closer to the start come
		// first. A row reachable along several paths can appear more than once.
		b.addString(" from link order by gen");//$NON-NLS-1
		return b.getStatement();
	}

	@Override
	public void dropAllObjects() {
		// CASCADE removes the PUBLIC schema's objects together with their dependents. Other
		// schemas are not named here.
		final String sql = "drop schema public cascade";//$NON-NLS-1
		execute(sql);
	}

	// -------------------------------------------------------------------------
	// DB OPERATIONS
	// -------------------------------------------------------------------------

	/** Suffix of data file */
	static final String HSQL_DB_SUFFIX = ".script";
	/** Suffix of lock file */
	static final String HSQL_LOCK_SUFFIX = ".lck";
	/** Suffix of log file */
	static final String HSQL_LOG_SUFFIX = ".log";
	/** Suffix of properties file */
	static final String HSQL_PROPERTIES_SUFFIX = ".properties";
	/** Suffix of temporary directory */
	static final String HSQL_TMP_DIR_SUFFIX = ".tmp";

	/**
	 * Return whether the database files for the specified filename exist.
	 *
	 * @param file the filename of the database to check for
	 * @return true if database files exist
	 */
	public static boolean existsDatabase(String file) {
		// Filename is accepted with or without the data file suffix
		file = StringTools.removeTailIf(file, HSQL_DB_SUFFIX);
		// A name given with or without the suffix checks the same file: both "db/test" and
		// "db/test.script" test "db/test.script".
		String dbFile = file + HSQL_DB_SUFFIX;
		// Only the data file is tested. Lock, log or properties files alone do not count as an
		// existing database.
		return FileTools.isFile(dbFile);
	}

	/**
	 * Delete the database files for the specified filename.
	 *
	 * @param file filename of the database which files are to be deleted
	 */
	public static void deleteDatabase(String file) {
		// Filename is accepted with or without the data file suffix
		file = StringTools.removeTailIf(file, HSQL_DB_SUFFIX);
		String dbFile = file + HSQL_DB_SUFFIX;
		// Every deleted path is built from the same base name: the script, lock, log and
		// properties files, then the tmp directory.
		FileTools.deleteFile(dbFile, false);
		FileTools.deleteFile(file + HSQL_LOCK_SUFFIX, false);
		FileTools.deleteFile(file + HSQL_LOG_SUFFIX, false);
		FileTools.deleteFile(file + HSQL_PROPERTIES_SUFFIX, false);
		FileTools.deleteDir(file + HSQL_TMP_DIR_SUFFIX, false);
	}

	/**
	 * Create an empty database with specified filename.
	 *
	 * @param file name of database
	 */
	public static void createDatabase(String file) {
		// The database is created only by opening a file-based URL and closing it again. No
		// statements are executed.
		HsqlSqlConnectionInfo hsqlUrl = new HsqlSqlConnectionInfo().setFile(file);
		SqlConnection conn = SqlConnection.getConnection(hsqlUrl);
		conn.close();
	}

	// -------------------------------------------------------------------------
	// TYPE CONVERTER
	// -------------------------------------------------------------------------

	/**
	 * Represents type converter for HSQLDB.
	 *
	 */
	enum HsqlDbTypeConverter implements DbTypeConverter {

		/**
		 * Singleton instance of converter.
		 */
		INSTANCE;

		public int defaultMaxStringLength = Integer.MAX_VALUE;
		public int defaultMaxBinarySize = Integer.MAX_VALUE;

		// -------------------------------------------------------------------------
		// DB CONVERTER
		// -------------------------------------------------------------------------

		@Override
		public Object getJavaValue(Type<?> type, ResultSet rs, int col) throws SQLException {
			// No conversion required
			return Conversion.NO_VALUE;
		}

		@Override
		public Object getDbValue(Object col) {
			// No conversion required
			return Conversion.NO_VALUE;
		}

		@Override
		public DbType getDbType(DbTypeInfo info) {
			// The column's nullable flag becomes nullSupport, which picks wrapper versus primitive
			// classes below.
			return getDbType(info.type, info.typeName, info.precision, info.scale, info.nullable);
		}

		// -------------------------------------------------------------------------
		// TYPE CONVERTER
		// -------------------------------------------------------------------------

		DbType getDbType(int type, String typeName, int precision, int scale, boolean nullSupport) {
			// A case sets either customType, for sized columns, or staticType. The block after the
			// switch turns staticType into a Type only when customType stays null.
			Type<?> customType = null;
			String ddlType = typeName;
			Class<?> staticType = null;
			switch (type) {
			case java.sql.Types.TINYINT:
				// Nullable columns map to wrapper classes and non-null ones to primitives. For
				// example, a nullable INTEGER gives Integer and a NOT NULL one gives int.
				staticType = nullSupport ? Byte.class : Byte.TYPE;
				break;
			case java.sql.Types.SMALLINT:
				staticType = nullSupport ? Short.class : Short.TYPE;
				break;
			case java.sql.Types.INTEGER:
				staticType = nullSupport ? Integer.class : Integer.TYPE;
				break;
			case java.sql.Types.BIGINT:
				staticType = nullSupport ? Long.class : Long.TYPE;
				break;
			case java.sql.Types.DOUBLE:
				staticType = nullSupport ? Double.class : Double.TYPE;
				break;
			case java.sql.Types.BOOLEAN:
				staticType = nullSupport ? Boolean.class : Boolean.TYPE;
				break;
			case java.sql.Types.NUMERIC:
				// Checked in order: precision 128 gives plain numeric backed by BigDecimal, even
				// when scale is non-zero. Scale 0 gives numeric(p). A positive precision gives
				// numeric(p,s); precision 10, scale 2 yields "numeric(10,2)" and a
				// NumberType(10,2). Any other combination raises AssertionError.
				if (precision == 128) {
					ddlType = "numeric";//$NON-NLS-1
					staticType = BigDecimal.class;
				} else if (scale == 0) {
					ddlType = "numeric(" + precision + ")";//$NON-NLS-1
					customType = NumberType.create(precision, scale, nullSupport);
				} else if (precision > 0) {
					ddlType = "numeric(" + precision + "," + scale + ")";//$NON-NLS-1
					customType = NumberType.create(precision, scale, nullSupport);
				} else {
					throw new AssertionError();
				}
				break;
			case java.sql.Types.DECIMAL:
				// Same decision sequence as NUMERIC, but with decimal in the DDL.
				if (precision == 128) {
					ddlType = "decimal";//$NON-NLS-1
					staticType = BigDecimal.class;
				} else if (scale == 0) {
					ddlType = "decimal(" + precision + ")";//$NON-NLS-1
					customType = NumberType.create(precision, scale, nullSupport);
				} else if (precision > 0) {
					ddlType = "decimal(" + precision + "," + scale + ")";//$NON-NLS-1
					customType = NumberType.create(precision, scale, nullSupport);
				} else {
					throw new AssertionError();
				}
				break;
			case java.sql.Types.CHAR:
				// Precision Integer.MAX_VALUE maps to unbounded String; any other value becomes a
				// StringType with that maximum length. The DDL carries the precision in both
				// branches.
				if (precision != Integer.MAX_VALUE) {
					customType = StringType.create(precision, nullSupport);
				} else {
					staticType = String.class;
				}
				ddlType = "char(" + precision + ")";//$NON-NLS-1
				break;
			case java.sql.Types.VARCHAR:
				if (precision != Integer.MAX_VALUE) {
					customType = StringType.create(precision, nullSupport);
				} else {
					staticType = String.class;
				}
				ddlType = "varchar(" + precision + ")";//$NON-NLS-1
				break;
			case java.sql.Types.CLOB:
				// For precision 16777216 the DDL stays the driver's type name, lowercased at the
				// end. Otherwise it becomes clob(n) with a StringType of length n.
				if (precision != 16777216) {
					ddlType = "clob(" + precision + ")";//$NON-NLS-1
					customType = StringType.create(precision, nullSupport);
				} else {
					staticType = String.class;
				}
				break;
			case java.sql.Types.BINARY:
				// Binary columns follow the CLOB rule: sized ones get BinaryType and binary(n),
				// while 16777216 maps to IByteList with the driver's name.
				if (precision != 16777216) {
					ddlType = "binary(" + precision + ")";//$NON-NLS-1
					customType = BinaryType.create(precision);
				} else {
					staticType = IByteList.class;
				}
				break;
			case java.sql.Types.VARBINARY:
				if (precision != 16777216) {
					ddlType = "varbinary(" + precision + ")";//$NON-NLS-1
					customType = BinaryType.create(precision);
				} else {
					staticType = IByteList.class;
				}
				break;
			case java.sql.Types.BLOB:
				if (precision != 16777216) {
					ddlType = "blob(" + precision + ")";//$NON-NLS-1
					customType = BinaryType.create(precision);
				} else {
					staticType = IByteList.class;
				}
				break;
			case java.sql.Types.DATE:
			// Both codes map to ZonedDateTime and keep the driver's type name as DDL.
			case java.sql.Types.TIMESTAMP:
				staticType = ZonedDateTime.class;
				break;
			default:
				// Any other JDBC code is rejected, for example FLOAT, REAL or TIME.
				throw new IllegalArgumentException("Type not supported: " + typeName + " (" + type + ")");//$NON-NLS-1
			}

			Type<?> resultType;
			if (customType == null) {
				resultType = Type.builder(staticType).withSupportNull(nullSupport).toType();
			} else {
				resultType = customType;
			}
			// Lowercasing makes driver-provided names match the hand-built ones, so "TIMESTAMP"
			// becomes "timestamp".
			ddlType = ddlType.toLowerCase();
			return new DbType(resultType, ddlType);
		}

		@Override
		public DbType getDbType(Type<?> type) {
			// NumberType is tested before the class checks, so a type with precision 5 and scale 0
			// becomes numeric(5) whatever its object class.
			Class<?> cls = type.getObjectType();
			String ddlType;

			if (type instanceof NumberType) {
				NumberType numberType = ((NumberType) type);
				if (numberType.getScale() == 0) {
					ddlType = "numeric(" + numberType.getPrecision() + ")";//$NON-NLS-1
				} else {
					ddlType = "numeric(" + numberType.getPrecision() + "," + numberType.getScale() + ")";//$NON-NLS-1
				}
			} else if (cls == Integer.class) {
				ddlType = "integer";//$NON-NLS-1
			} else if (cls == Long.class) {
				ddlType = "bigint";//$NON-NLS-1
			} else if (cls == Byte.class) {
				ddlType = "tinyint";//$NON-NLS-1
			} else if (cls == Short.class) {
				ddlType = "smallint";//$NON-NLS-1
			} else if (cls == Double.class) {
				ddlType = "double";//$NON-NLS-1
			} else if (cls == BigDecimal.class) {
				ddlType = "numeric";//$NON-NLS-1
			} else if (cls == String.class) {
				int maxLength = -1;
				if (type instanceof StringType) {
					maxLength = ((StringType) type).getMaxLength();
				}
				ddlType = "varchar";//$NON-NLS-1
				// A String type without a StringType limit, or with limit -1, is written as
				// varchar(2147483647).
				if (maxLength == -1) maxLength = Integer.MAX_VALUE;
				ddlType += "(" + maxLength + ")";//$NON-NLS-1
			} else if (cls == Boolean.class) {
				ddlType = "boolean";//$NON-NLS-1
			} else if (cls == ZonedDateTime.class) {
				ddlType = "timestamp";//$NON-NLS-1
			} else if (IByteList.class.isAssignableFrom(cls)) {
				int maxSize = -1;
				if (type instanceof BinaryType) {
					maxSize = ((BinaryType) type).getMaxSize();
				}
				ddlType = "varbinary";//$NON-NLS-1
				// Unlike strings, binary types without a limit get plain varbinary with no length.
				if (maxSize != -1) ddlType += "(" + maxSize + ")";//$NON-NLS-1
			} else {
				// Classes outside this list, such as Float, raise IllegalArgumentException.
				throw new IllegalArgumentException("Type not supported: " + cls.getName());//$NON-NLS-1
			}
			// The given Type is passed through unchanged; only the DDL text is derived.
			return new DbType(type, ddlType);
		}

		@Override
		public String getLiteralValue(Object col) {
			if (col == null) {
				return null;
			}

			Class<?> cls = col.getClass();
			if (col instanceof ZonedDateTime) {
				// The value is rendered with timestampFormat, which has no fraction or zone, so
				// sub-second parts do not appear in the literal.
				final String res = "timestamp '" + TimeTools.formatTime((ZonedDateTime) col, timestampFormat) + "'";//$NON-NLS-1
				return res;
			} else if (IByteList.class.isAssignableFrom(cls)) {
				// We use hex string
				byte[] bytes = ((IByteList) col).toArray();
				// Binary values become a hex string literal of the X'...' form.
				return "X'" + StringEscapeTools.toHex(bytes) + "'";//$NON-NLS-1
			} else {
				// Classes other than ZonedDateTime and IByteList get null, the same result as a
				// null input.
				return null;
			}
		}

		@Override
		public Object getValueFromLiteral(String literal) {
			// No conversion required
			return Conversion.NO_VALUE;
		}

	}

	/**
	 * Shared by getLiteralValue for timestamp literals: second precision, with no offset or zone
	 * in the text.
	 */
	private static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

}
