/*
 * Adapts the generic SqlConnection to SQL Server. It builds metadata queries against
 * INFORMATION_SCHEMA limited to the caller's default schema, wraps queries for row limits and
 * recursive dependent-row lookups, and runs a few server-information queries. The constructor
 * registers the nested enum converter, which maps JDBC type codes and library Type objects to SQL
 * Server DDL type names and renders Java values as SQL literals. Each metadata method that filters
 * by table adds the table argument in the same branch that adds its single "?" placeholder, so
 * arguments and placeholders always stay in step.
 */
package org.zalsario.brownies.sql.dialect;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.primitive.IByteList;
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
import org.zalsario.brownies.sql.SqlStatement;
import org.zalsario.brownies.sql.parser.SqlBuilder;

/**
 * SQL connection for Microsoft SQL Server.
 */
public class SqlServerSqlConnection extends SqlConnection {

	public static final String JDBC_DRIVER2 = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	public static final String JDBC_URL_PREFIX = "jdbc:sqlserver:";
	/**
	 * 1433 is the standard SQL Server TCP port.
	 */
	public static final int DEFAULT_PORT = 1433;

	/**
	 * Registers SqlServerDbTypeConverter so that type mapping and literal rendering for this
	 * connection go through the enum below.
	 */
	public SqlServerSqlConnection(DataSource dataSource) {
		super(dataSource);
		addTypeConverter(SqlServerDbTypeConverter.INSTANCE);
		setDdlAutoCommits(false);
	}

	/**
	 * Used only by getLiteralValue for timestamp literals; the pattern carries neither a zone
	 * offset nor fractions of a second.
	 */
	private static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	@Override
	public String convertMetaName(String name) {
		return name;
	}

	@Override
	public int getMaxColumns() {
		return 1000;
	}

	@Override
	public String getDummyQuery() {
		// SQL Server accepts a SELECT without FROM, so this returns a single row without touching
		// any table.
		return "select 'Hello'";
	}

	@Override
	public SqlStatement getSqlGetTables(String table, TableType type) {
		SqlStatement query = new SqlStatement();
		String andTable = "";
		if (table != null) {
			query.addArgs(getArgName(table));
			andTable = "and table_name = ? ";
		}
		String andType = "";
		if (type != null) {
			// The type filter is written inline from the string form of type, so it adds no
			// argument and the table name stays the only bound value.
			andType = "and (case table_type when 'BASE TABLE' then 'TABLE' WHEN 'VIEW' then 'VIEW' end) = '" + type + "' ";
		}
		query.add("select TABLE_NAME, (case table_type when 'BASE TABLE' then 'TABLE' WHEN 'VIEW' then 'VIEW' end) TABLE_TYPE "
				+ "from INFORMATION_SCHEMA.TABLES " + "where table_schema = schema_name() " + andTable + andType + "order by table_name");
		return query;
	}

	@Override
	public SqlStatement getSqlGetSchema() {
		// schema_name() with no argument returns the caller's default schema, the same schema the
		// other metadata queries filter on.
		return new SqlStatement("select schema_name()");
	}

	@Override
	public SqlStatement getSqlGetColumns(String table) {
		SqlStatement query = new SqlStatement();
		String and = "";
		if (table != null) {
			query.addArgs(getArgName(table));
			and = "and table_name = ? ";
		}
		// COLUMN_POS is the 1-based ordinal position, and rows come grouped by table in column
		// order.
		query.add("select TABLE_NAME, COLUMN_NAME, ordinal_position COLUMN_POS " + //
				"from INFORMATION_SCHEMA.COLUMNS " + //
				"where table_schema = schema_name() " + //
				and + //
				"order by table_name, ordinal_position");
		return query;
	}

	/**
	 * Not an override: lists only the columns for which COLUMNPROPERTY reports IsIdentity = 1,
	 * optionally for one table.
	 */
	public SqlStatement getSqlGetIdentityColumns(String table) {
		SqlStatement query = new SqlStatement();
		String and = "";
		if (table != null) {
			query.addArgs(getArgName(table));
			and = "and table_name = ? ";
		}
		// Which columns are IDENTITY?
		query.add("select TABLE_NAME, COLUMN_NAME "
				+ "from INFORMATION_SCHEMA.COLUMNS "
				+ "where table_schema = schema_name() and COLUMNPROPERTY(OBJECT_ID(TABLE_NAME), COLUMN_NAME, 'IsIdentity') = 1 "
				+ and + "order by table_name, ordinal_position");
		return query;
	}

	@Override
	public SqlStatement getSqlGetPkColumns(String table) {
		SqlStatement query = new SqlStatement();
		String and = "";
		if (table != null) {
			query.addArgs(getArgName(table));
			and = "and Tab.Table_Name = ? ";
		}
		// @formatter:off
		query.add("SELECT Tab.CONSTRAINT_NAME, Tab.TABLE_NAME, Col.COLUMN_NAME, Col.Ordinal_Position COLUMN_POS from \n" + 
				"    INFORMATION_SCHEMA.TABLE_CONSTRAINTS Tab, \n" + 
				"    INFORMATION_SCHEMA.KEY_COLUMN_USAGE Col \n" + 
				"WHERE \n" + 
				"    Col.Constraint_Name = Tab.Constraint_Name \n" + 
				"    AND Col.Table_Name = Tab.Table_Name \n" + 
				"    AND Constraint_Type = 'PRIMARY KEY' \n" + 
				and + 
				"ORDER BY Tab.CONSTRAINT_NAME, Tab.Table_Name, Col.Ordinal_Position");
		// @formatter:on
		return query;
	}

	@Override
	public SqlStatement getSqlGetUkColumns(String table) {
		SqlStatement query = new SqlStatement();
		String and = "";
		if (table != null) {
			query.addArgs(getArgName(table));
			and = "and Tab.Table_Name = ? ";
		}
		// @formatter:off
		query.add("SELECT Tab.CONSTRAINT_NAME, Tab.TABLE_NAME, Col.COLUMN_NAME, Col.Ordinal_Position COLUMN_POS from " + 
				"    INFORMATION_SCHEMA.TABLE_CONSTRAINTS Tab, \n" + 
				"    INFORMATION_SCHEMA.KEY_COLUMN_USAGE Col " + 
				"WHERE     Col.Constraint_Name = Tab.Constraint_Name \n" + 
				"    AND Col.Table_Name = Tab.Table_Name     AND Constraint_Type = 'UNIQUE' \n" + 
				and + 
				"ORDER BY Tab.CONSTRAINT_NAME, Tab.Table_Name, Col.Ordinal_Position");
		// @formatter:on
		return query;
	}

	@Override
	public SqlStatement getSqlGetFkColumns(String table) {
		SqlStatement query = new SqlStatement();
		String and = "";
		if (table != null) {
			query.addArgs(getArgName(table));
			and = "and tc.table_name = ? ";
		}
		// TC and KC give the foreign-key columns, RC leads to the referenced unique constraint,
		// and KC2 gives its columns, matched on ordinal position. Each referencing column is
		// therefore paired with the referenced column at the same position, returned as
		// TABLE_NAME_R and COLUMN_NAME_R.
		query.add("SELECT TC.CONSTRAINT_NAME, KC.TABLE_NAME, KC.COLUMN_NAME, " + 
				" KC.ORDINAL_POSITION COLUMN_POS, " + 
				"KC2.TABLE_NAME TABLE_NAME_R, KC2.COLUMN_NAME COLUMN_NAME_R " + 
				"FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS TC " + //
				"JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE KC " + //
				"	ON (KC.CONSTRAINT_CATALOG = TC.CONSTRAINT_CATALOG AND KC.CONSTRAINT_SCHEMA = TC.CONSTRAINT_SCHEMA " + "	AND KC.CONSTRAINT_NAME = TC.CONSTRAINT_NAME) " + //
				"JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS RC " + //
				"   ON (RC.CONSTRAINT_CATALOG = TC.CONSTRAINT_CATALOG AND RC.CONSTRAINT_SCHEMA = TC.CONSTRAINT_SCHEMA " + "	AND RC.CONSTRAINT_NAME = TC.CONSTRAINT_NAME) " + //
				"JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE KC2 " + //
				"	ON (KC2.CONSTRAINT_CATALOG = RC.CONSTRAINT_CATALOG AND KC2.CONSTRAINT_SCHEMA = RC.CONSTRAINT_SCHEMA " + "	AND KC2.CONSTRAINT_NAME = RC.UNIQUE_CONSTRAINT_NAME AND KC2.ORDINAL_POSITION = KC.ORDINAL_POSITION) " + //
				"WHERE TC.TABLE_SCHEMA = SCHEMA_NAME() AND TC.CONSTRAINT_TYPE = 'FOREIGN KEY' " + //
				and + //
				"ORDER BY TC.CONSTRAINT_NAME, KC.TABLE_NAME, KC.ORDINAL_POSITION");
		return query;
	}

	@Override
	protected SqlStatement doGetSqlDependentRows(String table, RecordType rec, List<String> cols, Table where, boolean down) {
		// Recursive common table expression
		table = getDbName(table);
		// cols holds pairs (parent-side column, child-side column); if the list has an odd length,
		// its last entry is ignored.
		int numCols = cols.size() / 2;
		SqlBuilder builder = new SqlBuilder(this);
		// The anchor part selects the key columns of the rows matching where; the recursive part
		// then adds rows that join to rows already in cte.
		builder.addString("with cte as ( select ");
		builder.addKeys(rec);
		builder.addString(" from " + table);
		builder.addString(" where ");
		builder.addWhereCond(where);
		builder.addString(" union all select ");
		List<String> names = rec.getNames();
		// Prefixing each key name with the alias e makes the recursive select read from the joined
		// table rather than from cte.
		for (int i = 0; i < names.size(); i++) {
			String name = "e." + names.get(i);
			names.set(i, name);
		}
		builder.addKeys(names);
		builder.addString(" from " + table + " e ");
		builder.addString(" inner join cte e2 on ");
		for (int c = 0; c < numCols; c++) {
			if (c > 0) {
				builder.addString(" and ");
			}
			// With cols = [id, parent_id] this emits "e2.id = e.parent_id", which pulls in each
			// row whose parent_id points at a row already collected.
			builder.addString(" e2." + cols.get(2 * c) + " = e." + cols.get(2 * c + 1));
		}
		builder.addString(") select * from cte");
		return builder.getStatement();
	}

	@Override
	public String getSqlCreateView(String name) {
		// sp_helptext returns a view's definition as rows of text.
		String sql = "exec sp_helptext ?";
		List<String> lines = queryList(new SqlStatement(sql, name), String.class);
		// The rows are joined with no separator, so any line breaks come from the row text itself.
		return StringUtils.join(lines, "");
	}

	/**
	 * Returns only the statement text; while it is ON for a table, explicit values may be inserted
	 * into that table's identity column.
	 */
	public String getSqlSetIdentityInsert(String table, boolean on) {
		String status = on ? "ON" : "OFF";
		return "SET IDENTITY_INSERT " + getDbName(table) + " " + status;
	}

	@Override
	public void enableConstraint(String table, String constraint) {
		// Table and constraint names are formatted into the text as given, with no quoting.
		String sql = StringFormatter.format("alter table {} check constraint {}", table, constraint);
		execute(sql);
	}

	@Override
	public void disableConstraint(String table, String constraint) {
		String sql = StringFormatter.format("alter table {} nocheck constraint {}", table, constraint);
		execute(sql);
	}

	@Override
	public SqlStatement getQueryLimit(SqlStatement query, int limit) {
		// the placeholder for the limit comes first, so the limit is the first argument
		String sql = "select top (?) q.* from ( " + query.getSql() + " ) q";
		// Example: if the inner query has args [5] and limit is 10, the new statement's args are
		// [10, 5], which matches the order of the placeholders.
		IList<Object> args = query.getArgs().copy();
		args.add(0, limit);
		return new SqlStatement(sql, args);
	}

	public String getVersion() {
		// @@VERSION returns the server's version description as a single string.
		return queryValue(new SqlStatement("SELECT @@VERSION"), String.class);
	}

	public String getCurrentDatabase() {
		return queryValue(new SqlStatement("SELECT DB_NAME()"), String.class);
	}

	public List<String> getDatabases() {
		// Lists the databases visible to the current login.
		return queryList(new SqlStatement("SELECT name FROM sys.databases"), String.class);
	}

	public List<String> getLogins() {
		// sys.sql_logins lists only logins that use SQL Server authentication.
		return queryList(new SqlStatement("SELECT name FROM sys.sql_logins"), String.class);
	}

	public String getCollation() {
		return queryValue(new SqlStatement("SELECT SERVERPROPERTY('COLLATION')"), String.class);
	}

	/**
	 * Stateless singleton apart from the two public size fields; SqlServerSqlConnection registers
	 * it in its constructor.
	 */
	enum SqlServerDbTypeConverter implements SqlConnection.DbTypeConverter {
		INSTANCE();

		public int defaultMaxStringLength = 8000;
		public int defaultMaxBinarySize = 8000;

		@Override
		public Object getJavaValue(Type<?> type, ResultSet rs, int col) throws SQLException {
			// Returns Conversion.NO_VALUE for every column, so this converter supplies no
			// read-side conversion of its own.
			return Conversion.NO_VALUE;
		}

		@Override
		public Object getDbValue(Object obj) {
			// BigInteger is the one value rewritten, into a BigDecimal of equal value; anything
			// else yields NO_VALUE.
			if (obj instanceof BigInteger) {
				return new BigDecimal((BigInteger) obj);
			}
			return Conversion.NO_VALUE;
		}

		@Override
		public DbType getDbType(DbTypeInfo typeInfo) {
			return getDbType(typeInfo.type, typeInfo.typeName, typeInfo.precision, typeInfo.scale, typeInfo.nullable);
		}

		/**
		 * Each supported case sets the DDL text and either a sized library Type or a plain Java
		 * class. Integer-like and floating types choose the primitive class when the column is not
		 * nullable. Any JDBC code not listed here throws IllegalArgumentException.
		 */
		DbType getDbType(int sqlType, String typeName, int precision, int scale, boolean nullable) {
			String ddlType = typeName;
			Type<?> type = null;
			Class<?> javaClass = null;
			switch (sqlType) {
			case Types.BIT:
				ddlType = "bit";
				javaClass = (nullable ? Boolean.class : boolean.class);
				break;
			case Types.TINYINT:
				ddlType = "tinyint";
				javaClass = (nullable ? Byte.class : byte.class);
				break;
			case Types.SMALLINT:
				ddlType = "smallint";
				javaClass = (nullable ? Short.class : short.class);
				break;
			case Types.INTEGER:
				ddlType = "int";
				javaClass = (nullable ? Integer.class : int.class);
				break;
			case Types.BIGINT:
				ddlType = "bigint";
				javaClass = (nullable ? Long.class : long.class);
				break;
			case Types.REAL:
				ddlType = "float(24)";
				javaClass = (nullable ? Float.class : float.class);
				break;
			case Types.DOUBLE:
				ddlType = "float";
				javaClass = (nullable ? Double.class : double.class);
				break;
			case Types.NUMERIC:
				// Precision and scale both 0 give unsized numeric backed by BigDecimal; scale 0
				// gives numeric(p); otherwise numeric(p,s) if precision is positive, e.g.
				// precision 10 and scale 2 give "numeric(10,2)". A nonzero scale with precision 0
				// or below hits the AssertionError.
				if ((precision == 0) && (scale == 0)) {
					ddlType = "numeric";
					javaClass = BigDecimal.class;
				} else if (scale == 0) {
					ddlType = "numeric" + "(" + precision + ")";
					type = NumberType.create(precision, scale, nullable);
				} else if (precision > 0) {
					ddlType = "numeric" + "(" + precision + "," + scale + ")";
					type = NumberType.create(precision, scale, nullable);
				} else {
					throw new AssertionError();
				}
				break;
			case Types.DECIMAL:
				if ((precision == 0) && (scale == 0)) {
					ddlType = "decimal";
					javaClass = BigDecimal.class;
				} else if (scale == 0) {
					ddlType = "decimal" + "(" + precision + ")";
					type = NumberType.create(precision, scale, nullable);
				} else if (precision > 0) {
					ddlType = "decimal" + "(" + precision + "," + scale + ")";
					type = NumberType.create(precision, scale, nullable);
				} else {
					throw new AssertionError();
				}
				break;
			case Types.CHAR:
				// A precision equal to Integer.MAX_VALUE selects the max form with an unsized
				// String; any other value becomes a StringType of that length, e.g. 20 gives
				// char(20).
				if (precision != Integer.MAX_VALUE) {
					ddlType = "char" + "(" + precision + ")";
					type = StringType.create(precision, nullable);
				} else {
					ddlType = "char(max)";
					javaClass = String.class;
				}
				break;
			case Types.VARCHAR:
				if (precision != Integer.MAX_VALUE) {
					ddlType = "varchar" + "(" + precision + ")";
					type = StringType.create(precision, nullable);
				} else {
					ddlType = "varchar(max)";
					javaClass = String.class;
				}
				break;
			case Types.LONGVARCHAR:
				ddlType = "text";
				javaClass = String.class;
				break;
			case Types.BINARY:
				// In this case the max form is chosen when precision equals 1_073_741_823.
				if (precision != 1_073_741_823) {
					ddlType = "binary" + "(" + precision + ")";
					type = BinaryType.create(precision);
				} else {
					ddlType = "binary(max)";
					javaClass = IByteList.class;
				}
				break;
			case Types.VARBINARY:
				if (precision != Integer.MAX_VALUE) {
					ddlType = "varbinary" + "(" + precision + ")";
					type = BinaryType.create(precision);
				} else {
					ddlType = "varbinary" + "(max)";
					javaClass = IByteList.class;
				}
				break;
			// LONGVARBINARY produces varbinary DDL, just as VARBINARY does.
			case Types.LONGVARBINARY:
				if (precision != Integer.MAX_VALUE) {
					ddlType = "varbinary" + "(" + precision + ")";
					type = BinaryType.create(precision);
				} else {
					ddlType = "varbinary(max)";
					javaClass = IByteList.class;
				}
				break;
			case Types.NCHAR:
				if (precision != Integer.MAX_VALUE) {
					ddlType = "nchar(" + precision + ")";
					type = StringType.create(precision, nullable);
				} else {
					ddlType = "nchar(max)";
					javaClass = String.class;
				}
				break;
			case Types.NVARCHAR:
				// In this case the max form is chosen when precision equals 1_073_741_823.
				if (precision != 1_073_741_823) {
					ddlType = "nvarchar(" + precision + ")";
					type = StringType.create(precision, nullable);
				} else {
					ddlType = "nvarchar(max)";
					javaClass = String.class;
				}
				break;
			// DATE and TIMESTAMP both become datetime2 backed by ZonedDateTime, so a DATE column
			// maps to datetime2 DDL.
			case Types.DATE:
			case Types.TIMESTAMP:
				ddlType = "datetime2";
				javaClass = ZonedDateTime.class;
				break;
			default:
				throw new IllegalArgumentException("Type not supported: " + typeName + " (" + sqlType + ")");
			}
			// Only the branches that set javaClass leave type null; the Type is built from the
			// class here, carrying the column's nullability.
			if (type == null) {
				type = Type.builder(javaClass).withSupportNull(nullable).toType();
			}

			ddlType = ddlType.toLowerCase();
			return new DbType(type, ddlType);
		}
		
		@Override
		public DbType getDbType(Type<?> type) {
			String ddlType;
			Class<?> c = type.getObjectType();

			if (type instanceof NumberType) {
				NumberType ntype = (NumberType) type;
				if (ntype.getScale() == 0) {
					ddlType = "decimal" + "(" + ntype.getPrecision() + ")";
				} else {
					ddlType = "decimal" + "(" + ntype.getPrecision() + "," + ntype.getScale() + ")";
				}
			} else if (c == Integer.class) {
				ddlType = "int";
			} else if (c == Long.class) {
				ddlType = "bigint";
			} else if (c == Byte.class) {
				ddlType = "tinyint";
			} else if (c == Short.class) {
				ddlType = "smallint";
			} else if (c == Double.class) {
				ddlType = "float";
			} else if (c == Float.class) {
				ddlType = "float(24)";
			} else if (c == BigDecimal.class) {
				ddlType = "numeric";
			} else if (c == String.class) {
				// A plain String type without a StringType length keeps -1 and becomes
				// varchar(max); a StringType with length 50 gives varchar(50).
				int maxLength = -1;
				if (type instanceof StringType) {
					maxLength = ((StringType) type).getMaxLength();
				}
				ddlType = "varchar";
				if (maxLength != -1) {
					ddlType += "(" + maxLength + ")";
				} else {
					ddlType = "varchar(max)";
				}
			} else if (c == Boolean.class) {
				ddlType = "bit";
			} else if (c == ZonedDateTime.class) {
				ddlType = "datetime2";
			} else if (IByteList.class.isAssignableFrom(c)) {
				// Any IByteList implementation matches; a BinaryType size gives varbinary(n), and
				// otherwise the result is varbinary(max).
				int maxSize = -1;
				if (type instanceof BinaryType) {
					maxSize = ((BinaryType) type).getMaxSize();
				}
				if (maxSize != -1) {
					ddlType = "varbinary(" + maxSize + ")";
				} else {
					ddlType = "varbinary(max)";
				}
			} else {
				throw new IllegalArgumentException("Type not supported: " + c.getName());
			}
			return new DbType(type, ddlType);
		}

		@Override
		public String getLiteralValue(Object val) {
			// Returns null for null input and for every value type not handled below.
			if (val != null) {
				Class<?> c = val.getClass();
				if (c == Boolean.class) {
					// bit columns take 1 and 0 rather than true and false.
					return (Boolean) val ? "1" : "0";
				} else if (val instanceof ZonedDateTime) {
					return "'" + TimeTools.formatTime((ZonedDateTime) val, SqlServerSqlConnection.timestampFormat) + "'";
				} else if (val instanceof Date) {
					// A Date is converted to ZonedDateTime and rendered through the branch above.
					return getLiteralValue(TimeTools.toZonedDateTime((Date) val));
				} else if (IByteList.class.isAssignableFrom(c)) {
					// it must be a binary literal ex. 0x303533356465736772
					byte[] data = ((IByteList) val).toArray();
					return "0x" + StringEscapeTools.toHex(data);
				}
			}
			return null;
		}

		@Override
		public Object getValueFromLiteral(String text) {
			// Parsing literals back into values is never handled here.
			return Conversion.NO_VALUE;
		}

	}

	/**
	 * Same DDL names that the converter emits for these Java types.
	 */
	public static String SQL_TYPE_INT = "int";
	public static String SQL_TYPE_LONG = "bigint";
	public static String SQL_TYPE_DOUBLE = "float";
	public static String SQL_TYPE_FLOAT = "float(24)";
	public static String SQL_TYPE_CLOB = "varchar(max)";
	public static String SQL_TYPE_DATETIME = "datetime2";
	public static String SQL_TYPE_BOOLEAN = "bit";

	/**
	 * -1 means unbounded and maps to varchar(max); any other length is written as given, e.g. 255
	 * gives "varchar(255)".
	 */
	public static String SQL_TYPE_STRING(int len) {
		if (len == -1) {
			return SQL_TYPE_CLOB;
		}
		return "varchar(" + len + ")";
	}

}
