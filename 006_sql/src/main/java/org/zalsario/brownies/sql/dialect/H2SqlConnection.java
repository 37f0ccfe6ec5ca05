/*
 * Adapts the generic SqlConnection to H2. A nested converter maps between JDBC column metadata,
 * the library's value types and H2 DDL type names, and writes timestamps and byte lists as H2
 * literals. Every constructor ends in the DataSource one, which registers that converter with the
 * base class. The instance methods build H2-specific SQL: information_schema queries for tables,
 * columns and key constraints, a recursive query for dependent rows, backup and script export or
 * import, and switching referential integrity per table. The static helpers work on the database
 * files directly, from a base name plus the H2 file suffixes.
 */
package org.zalsario.brownies.sql.dialect;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.sql.DataSource;

import org.zalsario.brownies.collections.primitive.IByteList;
import org.zalsario.brownies.core.StringTools;
import org.zalsario.brownies.core.files.FileTools;
import org.zalsario.brownies.core.strings.StringFormatter;
import org.zalsario.brownies.core.strings.escape.StringEscapeTools;
import org.zalsario.brownies.core.time.TimeTools;
import org.zalsario.brownies.core.types.BinaryType;
import org.zalsario.brownies.core.types.NumberType;
import org.zalsario.brownies.core.types.StringType;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.core.values.RecordType;
import org.zalsario.brownies.core.values.Table;
import org.zalsario.brownies.sql.SqlConnection;
import org.zalsario.brownies.sql.SqlConnectionInfo;
import org.zalsario.brownies.sql.SqlStatement;
import org.zalsario.brownies.sql.parser.SqlBuilder;

/**
 * Connection to H2 database.
 *
 * @see H2SqlConnectionInfo
 */
public class H2SqlConnection extends SqlConnection {

	public static final String JDBC_DRIVER = "org.h2.Driver";

	/**
	 * Start of every URL that H2SqlConnectionInfo.getUrl builds, followed by "mem:" or "file:".
	 */
	public static final String JDBC_URL_PREFIX = "jdbc:h2:";

	/**
	 * Used only for timestamp literals in getLiteralValue; the pattern has no fraction-of-second
	 * and no zone field, so neither is written into the literal.
	 */
	private static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * existsDatabase and deleteDatabase strip this suffix and then add it back, so callers may
	 * pass either the base name or the full file name.
	 */
	static final String H2_DB_SUFFIX = ".mv.db";

	/**
	 * Deleted together with the main file by deleteDatabase.
	 */
	static final String H2_LOCK_SUFFIX = ".lock.db";

	/**
	 * Deleted together with the main file by deleteDatabase.
	 */
	static final String H2_TRACE_SUFFIX = ".trace.db";

	//--------------------------------------------------------------------------

	enum H2DbTypeConverter implements DbTypeConverter {

		/**
		 * A single stateless converter, which each constructor registers on its connection.
		 */
		INSTANCE;

		/**
		 * Never reads a column itself: NO_VALUE is returned for every type and column.
		 */
		@Override
		public Object getJavaValue(Type<?> type, ResultSet rs, int col) throws SQLException {
			return Conversion.NO_VALUE;
		}

		/**
		 * Only BigInteger is converted, into a BigDecimal with scale zero (42 becomes 42); every
		 * other value, null included, yields NO_VALUE.
		 */
		@Override
		public Object getDbValue(Object obj) {
			if (obj instanceof BigInteger) {
				return new BigDecimal((BigInteger)obj);
			}
			return Conversion.NO_VALUE;
		}

		@Override
		public DbType getDbType(DbTypeInfo typeInfo) {
			// Unpacks the metadata record into the detailed overload below.
			return getDbType(typeInfo.type, typeInfo.typeName, typeInfo.precision, typeInfo.scale, typeInfo.nullable);
		}

		/**
		 * The switch sets exactly one of customType (a sized library type) and javaClass (a plain
		 * class), or else throws. For example, VARCHAR with precision 50 gives DDL "varchar(50)"
		 * and a StringType limited to 50, while VARCHAR with precision Integer.MAX_VALUE keeps the
		 * driver's type name and maps to String.
		 */
		DbType getDbType(int sqlType, String typeName, int precision, int scale, boolean nullable) {
			// The driver's type name is the DDL whenever no size is added, and it is lowercased at
			// the end.
			String ddlType = typeName;
			Object customType = null;
			Class<?> javaClass = null;

			switch (sqlType) {
			case Types.VARCHAR:
				// Integer.MAX_VALUE is taken as "no length limit"; the same test is used for CHAR,
				// CLOB, VARBINARY and BLOB.
				if (precision != Integer.MAX_VALUE) {
					ddlType = "varchar(" + precision + ")";
					customType = StringType.create(precision, nullable);
				} else {
					javaClass = String.class;
				}
				break;
			case Types.CHAR:
				if (precision != Integer.MAX_VALUE) {
					ddlType = "char(" + precision + ")";
					customType = StringType.create(precision, nullable);
				} else {
					javaClass = String.class;
				}
				break;
			case Types.CLOB:
				if (precision != Integer.MAX_VALUE) {
					ddlType = "clob(" + precision + ")";
					customType = StringType.create(precision, nullable);
				} else {
					javaClass = String.class;
				}
				break;
			case Types.VARBINARY:
				if (precision != Integer.MAX_VALUE) {
					ddlType = "varbinary(" + precision + ")";
					// Binary sizes build a BinaryType, which has no nullable argument, unlike the
					// StringType and NumberType cases.
					customType = BinaryType.create(precision);
				} else {
					javaClass = IByteList.class;
				}
				break;
			case Types.BLOB:
				if (precision != Integer.MAX_VALUE) {
					ddlType = "blob(" + precision + ")";
					customType = BinaryType.create(precision);
				} else {
					javaClass = IByteList.class;
				}
				break;
			case Types.DATE:
				// DATE and TIMESTAMP both map to ZonedDateTime; their DDL remains the driver's
				// type name.
				javaClass = ZonedDateTime.class;
				break;
			case Types.TIMESTAMP:
				javaClass = ZonedDateTime.class;
				break;
			case Types.INTEGER:
				// Nullability picks the boxed or the primitive class: a nullable INTEGER gives
				// Integer.class, a NOT NULL one gives int.class.
				javaClass = nullable ? Integer.class : int.class;
				break;
			case Types.BIGINT:
				javaClass = nullable ? Long.class : long.class;
				break;
			case Types.BOOLEAN:
				javaClass = nullable ? Boolean.class : boolean.class;
				break;
			case Types.TINYINT:
				javaClass = nullable ? Byte.class : byte.class;
				break;
			case Types.SMALLINT:
				javaClass = nullable ? Short.class : short.class;
				break;
			case Types.DOUBLE:
				javaClass = nullable ? Double.class : double.class;
				break;
			case Types.REAL:
				javaClass = nullable ? Float.class : float.class;
				break;
			case Types.DECIMAL:
				if ((precision == 65535) && (scale == 32767)) {
					// No precision/scale specified
					ddlType = "decimal";
					javaClass = BigDecimal.class;
				} else if (scale == 0) {
					// Scale zero writes only the precision: precision 10 gives "decimal(10)".
					ddlType = "decimal(" + precision + ")";
					customType = NumberType.create(precision, scale, nullable);
				} else if (precision > 0) {
					// For example, precision 12 and scale 2 give "decimal(12,2)".
					ddlType = "decimal(" + precision + "," + scale + ")";
					customType = NumberType.create(precision, scale, nullable);
				} else {
					// Reached only when the scale is nonzero and the precision is zero or
					// negative.
					throw new AssertionError();
				}
				break;
			default:
				// Any other JDBC type code, for example Types.TIME, is rejected.
				throw new IllegalArgumentException("Type not supported: " + typeName + " (" + sqlType + ")");
			}

			Type<?> valueType;
			if (customType == null) {
				// Without a custom type, a Type is built for javaClass, and null support follows
				// the column's nullable flag.
				valueType = Type.builder(javaClass).withSupportNull(nullable).toType();
			} else {
				valueType = (Type<?>) customType;
			}
			// Lowercasing puts DDL taken from the driver and DDL built here into the same form.
			ddlType = ddlType.toLowerCase();
			return new DbType(valueType, ddlType);
		}

		@Override
		public DbType getDbType(Type<?> type) {
			String ddlType;
			Class<?> javaClass = type.getObjectType();

			if (type instanceof NumberType) {
				NumberType numberType = (NumberType) type;
				if (numberType.getScale() == 0) {
					ddlType = "decimal(" + numberType.getPrecision() + ")";
				} else {
					ddlType = "decimal(" + numberType.getPrecision() + "," + numberType.getScale() + ")";
				}
			} else if (javaClass == Integer.class) {
				ddlType = "integer";
			} else if (javaClass == Long.class) {
				ddlType = "bigint";
			} else if (javaClass == Byte.class) {
				ddlType = "tinyint";
			} else if (javaClass == Short.class) {
				ddlType = "smallint";
			} else if (javaClass == Double.class) {
				ddlType = "double";
			} else if (javaClass == Float.class) {
				ddlType = "real";
			} else if (javaClass == BigDecimal.class) {
				ddlType = "decimal";
			} else if (javaClass == String.class) {
				// -1 means no limit, so a plain String type, or a StringType with no maximum,
				// gives bare "varchar"; a maximum of 100 gives "varchar(100)".
				int maxLength = -1;
				if (type instanceof StringType) {
					maxLength = ((StringType) type).getMaxLength();
				}
				ddlType = "varchar";
				if (maxLength != -1) {
					ddlType += "(" + maxLength + ")";
				}
			} else if (javaClass == Boolean.class) {
				ddlType = "boolean";
			} else if (javaClass == ZonedDateTime.class) {
				ddlType = "timestamp";
			} else if (IByteList.class.isAssignableFrom(javaClass)) {
				// The same -1 rule as for strings: a BinaryType with maximum 16 gives
				// "varbinary(16)".
				int maxSize = -1;
				if (type instanceof BinaryType) {
					maxSize = ((BinaryType) type).getMaxSize();
				}
				ddlType = "varbinary";
				if (maxSize != -1) {
					ddlType += "(" + maxSize + ")";
				}
			} else {
				// For example, a Character or LocalDate object type ends here.
				throw new IllegalArgumentException("Type not supported: " + javaClass.getName());
			}

			// The caller's Type is kept as given and is only paired with the DDL string.
			return new DbType(type, ddlType);
		}

		@Override
		public String getLiteralValue(Object value) {
			if (value != null) {
				Class<?> valueClass = value.getClass();
				if (value instanceof ZonedDateTime) {
					return "timestamp '" + TimeTools.formatTime((ZonedDateTime) value, timestampFormat) + "'";
				}
				if (IByteList.class.isAssignableFrom(valueClass)) {
					byte[] data = ((IByteList) value).toArray();
					return "X'" + StringEscapeTools.toHex(data) + "'";
				}
			}
			return null;
		}

		@Override
		public Object getValueFromLiteral(String literal) {
			return Conversion.NO_VALUE;
		}
	}

	//--------------------------------------------------------------------------

	public H2SqlConnection() {
		// Uses a new H2SqlConnectionInfo, in which the H2 fields file and mem start unset.
		this(new H2SqlConnectionInfo());
	}

	public H2SqlConnection(SqlConnectionInfo info) {
		this(SqlConnection.getDataSource(info));
	}

	public H2SqlConnection(DataSource dataSource) {
		// Registering the converter here gives every H2SqlConnection the H2 mappings, whichever
		// constructor was called.
		super(dataSource);
		addTypeConverter(H2DbTypeConverter.INSTANCE);
	}

	@Override
	public String getDummyQuery() {
		// Reads from H2's DUAL table, so the query needs no user table.
		return "select 'Hello' from dual";
	}

	@Override
	public SqlStatement getSqlGetSchema() {
		// Also filters the catalog queries below, which all restrict results to schema().
		return new SqlStatement("select schema()");
	}

	//--------------------------------------------------------------------------
	// getSqlGetTables
	//--------------------------------------------------------------------------

	@Override
	public SqlStatement getSqlGetTables(String table, TableType type) {
		// A null table or type leaves that filter out. The table name is bound through getArgName
		// as the only argument, while the type is written into the text from its string form. For
		// example, table "T" with a null type gives "… where table_schema = schema() and
		// table_name = ? order by table_name".
		SqlStatement query = new SqlStatement();
		String andTable = "";
		if (table != null) {
			query.addArgs(getArgName(table));
			andTable = "and table_name = ? ";
		}
		String andType = "";
		if (type != null) {
			andType = "and table_type = '" + type + "' ";
		}
		query.add("select table_name, table_type from information_schema.tables " + "where table_schema = schema() "
				+ andTable + andType + "order by table_name");
		return query;
	}

	//--------------------------------------------------------------------------
	// getSqlGetColumns
	//--------------------------------------------------------------------------

	@Override
	public SqlStatement getSqlGetColumns(String table) {
		// ordinal_position is aliased column_pos, and the ordering lists each table's columns in
		// declaration order; a null table returns the columns of every table in the schema.
		SqlStatement query = new SqlStatement();
		String and = "";
		if (table != null) {
			query.addArgs(getArgName(table));
			and = "and table_name = ? ";
		}
		query.add("select table_name, column_name, ordinal_position column_pos " + "from information_schema.columns "
				+ "where table_schema = schema() " + and + "order by table_name, ordinal_position");
		return query;
	}

	//--------------------------------------------------------------------------
	// getSqlGetPkColumns
	//--------------------------------------------------------------------------

	@Override
	public SqlStatement getSqlGetPkColumns(String table) {
		// Joins indexes to constraints through the constraint's unique index, so each row is one
		// column of a primary key. Sorting by constraint and position returns each key's columns
		// in order.
		SqlStatement query = new SqlStatement();
		String and = "";
		if (table != null) {
			query.addArgs(getArgName(table));
			and = "and i.table_name = ? ";
		}
		query.add("select c.constraint_name, i.table_name, i.column_name, i.ordinal_position column_pos "
				+ "from information_schema.indexes i join information_schema.constraints c "
				+ "on (c.unique_index_name = i.index_name) "
				+ "where c.constraint_schema = schema() and c.constraint_type = 'PRIMARY KEY' " + and
				+ "order by c.constraint_name, i.table_name, i.ordinal_position");
		return query;
	}

	//--------------------------------------------------------------------------
	// getSqlGetUkColumns
	//--------------------------------------------------------------------------

	@Override
	public SqlStatement getSqlGetUkColumns(String table) {
		// Same query as getSqlGetPkColumns, except that constraint_type is 'UNIQUE'.
		SqlStatement query = new SqlStatement();
		String and = "";
		if (table != null) {
			query.addArgs(getArgName(table));
			and = "and i.table_name = ? ";
		}
		query.add("select c.constraint_name, i.table_name, i.column_name, i.ordinal_position column_pos "
				+ "from information_schema.indexes i join information_schema.constraints c "
				+ "on (c.unique_index_name = i.index_name) "
				+ "where c.constraint_schema = schema() and c.constraint_type = 'UNIQUE' " + and
				+ "order by c.constraint_name, i.table_name, i.ordinal_position");
		return query;
	}

	//--------------------------------------------------------------------------
	// getSqlGetFkColumns
	//--------------------------------------------------------------------------

	@Override
	public SqlStatement getSqlGetFkColumns(String table) {
		// Each row pairs a referencing column with the referenced table and column, using the _r
		// aliases. The filter begins with "where" because the query has no other condition.
		SqlStatement query = new SqlStatement();
		String and = "";
		if (table != null) {
			query.addArgs(getArgName(table));
			and = "where fktable_name = ? ";
		}
		query.add("select fk_name constraint_name, fktable_name table_name, fkcolumn_name column_name, "
				+ "ordinal_position column_pos, "
				+ "  pktable_name table_name_r, pkcolumn_name column_name_r from information_schema.cross_references "
				+ and + "order by constraint_name, table_name, ordinal_position");
		return query;
	}

	//--------------------------------------------------------------------------
	// doGetSqlDependentRows
	//--------------------------------------------------------------------------

	@Override
	protected SqlStatement doGetSqlDependentRows(String table, RecordType rec, List<String> cols, Table where,
			boolean down) {
		// cols is a flat list of column-name pairs: the even index names the link-side column and
		// the odd index names the table-side column. For example, [a, b, c, d] gives numCols 2 and
		// the join "link.a = T.b and link.c = T.d".
		int numCols = cols.size() / 2;

		// Build query
		SqlBuilder builder = new SqlBuilder(this);
		// Recursive CTE. The anchor selects the keys of rows matching the where table, and the
		// union part repeatedly joins link back to the table to collect the related rows.
		// The path column holds the rows already on the way, so cyclic references end the recursion.
		builder.addString("with link (path, ");
		builder.addKeys(rec);
		builder.addString(") as ( select array[row(");
		builder.addKeys(rec);
		builder.addString(")], ");
		builder.addKeys(rec);
		builder.addString(" from " + table);
		builder.addString(" where ");
		// The anchor rows are those matching the where table, with its values written as literals.
		builder.addWhereCondLiteral(where);

		builder.addString(" union all select ");
		// Prefixes the key names with the table name, so that in the recursive part, which joins
		// link and the table, they select the table's columns and not link's; key "id" on table
		// "T" becomes "T.id".
		List<String> keyNames = rec.getNames();
		for (int i = 0; i < keyNames.size(); i++) {
			String name = table + "." + keyNames.get(i);
			keyNames.set(i, name);
		}
		builder.addString("array_append(path, row(");
		builder.addKeys(keyNames);
		builder.addString(")), ");
		builder.addKeys(keyNames);
		builder.addString(" from link");
		builder.addString(" inner join " + table + " on ");

		for (int c = 0; c < numCols; c++) {
			if (c > 0) {
				builder.addString(" and ");
			}
			builder.addString("link." + cols.get(2 * c) + " = " + table + "." + cols.get(2 * c + 1));
		}
		// A joined row is dropped when its key tuple is already in path, which ends the recursion
		// on cycles.
		builder.addString(" where not array_contains(path, row(");
		builder.addKeys(keyNames);
		// Returns only key columns, one row per path; anchor rows are included, and because of
		// union all a row reached by two paths appears twice.
		builder.addString("))) select ");
		builder.addKeys(rec);
		builder.addString(" from link");

		return builder.getStatement();
	}

	//--------------------------------------------------------------------------
	// dropAllObjects
	//--------------------------------------------------------------------------

	@Override
	public void dropAllObjects() {
		// Keeps the database files.
		dropAllObjects(false);
	}

	public void dropAllObjects(boolean deleteFiles) {
		// The optional DELETE FILES clause is added only when deleteFiles is true.
		String sql = "drop all objects";
		if (deleteFiles) {
			sql += " delete files";
		}
		execute(sql);
	}

	//--------------------------------------------------------------------------
	// saveToZipFile
	//--------------------------------------------------------------------------

	public void saveToZipFile(String file) {
		// The path passes through the connection's getLiteralValue to become an SQL literal for
		// H2's BACKUP statement.
		String sql = StringFormatter.format("backup to {}", getLiteralValue(file));
		execute(sql);
	}

	//--------------------------------------------------------------------------
	// saveToSqlFile
	//--------------------------------------------------------------------------

	public void saveToSqlFile(String file) {
		// SCRIPT TO writes the SQL statements that recreate the database into the given file.
		String sql = StringFormatter.format("script to {}", getLiteralValue(file));
		execute(sql);
	}

	//--------------------------------------------------------------------------
	// saveToSql
	//--------------------------------------------------------------------------

	public List<String> saveToSql() {
		// Without a target, SCRIPT returns the statements as result rows; each row's single column
		// becomes one entry, in the order returned.
		SqlStatement sql = new SqlStatement("script");
		List<String> commands = queryList(sql, String.class);
		return commands;
	}

	//--------------------------------------------------------------------------
	// loadFromSqlFile
	//--------------------------------------------------------------------------

	public void loadFromSqlFile(String file) {
		// RUNSCRIPT FROM runs the statements in the file, for example one written by
		// saveToSqlFile.
		String sql = StringFormatter.format("runscript from {}", getLiteralValue(file));
		execute(sql);
	}

	//--------------------------------------------------------------------------
	// loadFromSql
	//--------------------------------------------------------------------------

	public void loadFromSql(List<String> sqlCommands) {
		// Runs each command on its own, in list order, such as the output of saveToSql; an empty
		// list does nothing.
		for (String sql : sqlCommands) {
			execute(sql);
		}
	}

	//--------------------------------------------------------------------------
	// disableFkConstraints
	//--------------------------------------------------------------------------

	@Override
	public void disableFkConstraints() {
		// Runs one ALTER TABLE per table from getTables(TableType.TABLE). Each name goes into the
		// {} placeholder as it is, without quoting.
		String sql = "alter table {} set referential_integrity false";
		List<String> tables = getTables(TableType.TABLE);
		for (String table : tables) {
			String str = StringFormatter.format(sql, table);
			execute(str);
		}
	}

	//--------------------------------------------------------------------------
	// enableFkConstraints
	//--------------------------------------------------------------------------

	@Override
	public void enableFkConstraints() {
		// The CHECK keyword makes H2 check the existing rows as it turns the constraints back on,
		// one table at a time.
		String sql = "alter table {} set referential_integrity true check";
		List<String> tables = getTables(TableType.TABLE);
		for (String table : tables) {
			String str = StringFormatter.format(sql, table);
			execute(str);
		}
	}

	//--------------------------------------------------------------------------
	// enableRefConstraints
	//--------------------------------------------------------------------------

	public void enableRefConstraints(String table) {
		// Single-table form of enableFkConstraints, with the same CHECK.
		String sql = StringFormatter.format("alter table {} set referential_integrity true check", table);
		execute(sql);
	}

	//--------------------------------------------------------------------------
	// disableRefConstraints
	//--------------------------------------------------------------------------

	public void disableRefConstraints(String table) {
		// Single-table form of disableFkConstraints.
		String sql = StringFormatter.format("alter table {} set referential_integrity false", table);
		execute(sql);
	}

	//--------------------------------------------------------------------------
	// static members
	//--------------------------------------------------------------------------

	public static boolean existsDatabase(String file) {
		// The name works with or without the ".mv.db" suffix. For example, "data" and "data.mv.db"
		// both test "data.mv.db".
		String baseFile = StringTools.removeTailIf(file, H2_DB_SUFFIX);
		String dbFile = baseFile + H2_DB_SUFFIX;
		return FileTools.isFile(dbFile);
	}

	/**
	 * Takes the same two name forms as existsDatabase, then deletes the main, lock and trace files
	 * built from the base name.
	 */
	public static void deleteDatabase(String file) {
		String baseFile = StringTools.removeTailIf(file, H2_DB_SUFFIX);
		String dbFile = baseFile + H2_DB_SUFFIX;
		FileTools.deleteFile(dbFile, false);
		FileTools.deleteFile(baseFile + H2_LOCK_SUFFIX, false);
		FileTools.deleteFile(baseFile + H2_TRACE_SUFFIX, false);
	}

	public static void createDatabase(String file) {
		// ifExists stays false in this info, so connecting may create the file database; the
		// connection is closed at once.
		H2SqlConnectionInfo connInfo = new H2SqlConnectionInfo().setFile(file);
		SqlConnection conn = SqlConnection.getConnection(connInfo);
		conn.close();
	}
}
