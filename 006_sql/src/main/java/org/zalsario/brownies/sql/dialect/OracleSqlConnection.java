package org.zalsario.brownies.sql.dialect;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.primitive.IByteList;
import org.zalsario.brownies.core.CollectionTools;
import org.zalsario.brownies.core.FuncTools;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.StringTools;
import org.zalsario.brownies.core.function.Predicates;
import org.zalsario.brownies.core.regex.RegexTools;
import org.zalsario.brownies.core.strings.StringFormatter;
import org.zalsario.brownies.core.strings.StringPrinter;
import org.zalsario.brownies.core.strings.escape.StringEscapeTools;
import org.zalsario.brownies.core.time.TimeTools;
import org.zalsario.brownies.core.types.BinaryType;
import org.zalsario.brownies.core.types.NumberType;
import org.zalsario.brownies.core.types.StringType;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.core.values.Record;
import org.zalsario.brownies.core.values.RecordType;
import org.zalsario.brownies.core.values.Table;
import org.zalsario.brownies.sql.SqlConnection;
import org.zalsario.brownies.sql.SqlLiteral;
import org.zalsario.brownies.sql.SqlStatement;
import org.zalsario.brownies.sql.parser.SqlBuilder;
import org.zalsario.brownies.sql.parser.SqlCommands;
import org.zalsario.brownies.sql.parser.SqlParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleSqlConnection extends SqlConnection {

	public static final String JDBC_DRIVER = "oracle.jdbc.driver.OracleDriver";
	public static final String JDBC_URL_PREFIX = "jdbc:oracle:thin:";
	public static final int DEFAULT_PORT = 1521;

	public static enum StatementType {
		QUERY, UPDATE, EXECUTE
	}

	/**
	 * Keys are lower case because getStatementType lower-cases the first word before the lookup.
	 */
	static final Map<String, StatementType> typeMap = CollectionTools.createHashMap("select", StatementType.QUERY, "with",
			StatementType.QUERY, "insert", StatementType.UPDATE, "update", StatementType.UPDATE, "merge", StatementType.UPDATE,
			"delete", StatementType.UPDATE);

	/**
	 * Any single whitespace character separates the first word from the rest.
	 */
	static final Pattern wordPattern = Pattern.compile("\\s");

	// Maximum number of characters for a string literal in SQL
	public static final int MAX_LITERAL_STRING_LEN_PLSQL = 32767; // Size of VARCHAR2 in PL/SQL
	public static final int MAX_LITERAL_LEN_SQL = 4000; // Size of VARCHAR2 in SQL

	private static final String CLOBDATA = "CLOBDATA";

	private static Logger LOG = LoggerFactory.getLogger(OracleSqlConnection.class);

	private static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	// -------------------------------------------------------------------------
	// Types
	// -------------------------------------------------------------------------

	/**
	 * Register a special type converter for the Oracle/DLL application.
	 */
	public void addDllConverter() {
		addTypeConverter(OracleDllDbTypeConverter.INSTANCE);
	}

	/**
	 * Special type converter for Oracle/DLL application.<br>
	 * In DLL, <code>char(1)</code> is used to represent a boolean.
	 */
	static enum OracleDllDbTypeConverter implements DbTypeConverter {
		INSTANCE;

		@Override
		public DbType getDbType(DbTypeInfo typeInfo) {
			// Special case: In DLL, char(1) is used to represent a boolean
			if (typeInfo.type == Types.CHAR && typeInfo.precision == 1) {
				// Nullable columns map to the boxed boolean type and non-nullable columns to the
				// primitive one.
				Type<?> javaType = typeInfo.nullable ? Type.BOOLEAN_TYPE : Type.booleanType;
				String ddlType = "char(1)";
				return new DbType(javaType, ddlType);
			}
			return null;
		}

		@Override
		public DbType getDbType(Type<?> type) {
			Class<?> c = type.getObjectType();
			if (c == Boolean.class) {
				String ddlType = "char(1)";
				return new DbType(type, ddlType);
			}
			return null;
		}

		@Override
		public Object getDbValue(Object value) {
			if (value instanceof Boolean) {
				// Booleans are stored as "T" or "F". getJavaValue maps NULL to null and otherwise
				// accepts only these two strings, so any other content in a char(1) column fails there.
				return ((Boolean) value).booleanValue() ? "T" : "F";
			}
			// NO_VALUE tells the caller this converter does not handle the value, so other
			// converters are tried.
			return Conversion.NO_VALUE;
		}

		@Override
		public Object getJavaValue(Type<?> type, ResultSet rs, int col) throws SQLException {
			if (type.getObjectType() == Boolean.class) {
				// ResultSet columns are 1-based while col is 0-based.
				String str = rs.getString(col + 1);
				if ("T".equals(str)) {
					return true;
				} else if ("F".equals(str)) {
					return false;
				} else if (str == null) {
					return null;
				} else {
					throw new IllegalArgumentException("Cannot convert");
				}
			} else {
				return Conversion.NO_VALUE;
			}
		}

		@Override
		public String getLiteralValue(Object value) {
			if ((value != null) && (value instanceof Boolean)) {
				return "'" + getDbValue(value) + "'";
			} else {
				return null;
			}
		}

		@Override
		public Object getValueFromLiteral(String str) {
			return DbTypeConverter.Conversion.NO_VALUE;
		}

	}

	/**
	 * Type converter for Oracle.
	 */
	static enum OracleDbTypeConverter implements DbTypeConverter {
		INSTANCE;

		public int defaultMaxStringLength = 4000;
		public int defaultMaxBinarySize = 2000;
		public int defaultMaxStringLength12c = 32767;
		public int defaultMaxBinarySize12c = 32767;

		@Override
		public DbType getDbType(DbTypeInfo typeInfo) {
			return getDbType(typeInfo.type, typeInfo.typeName, typeInfo.precision, typeInfo.scale, typeInfo.displaySize,
					typeInfo.nullable);
		}

		DbType getDbType(int sqlType, String typeName, int precision, int scale, int displaySize, boolean nullable) {
			String ddlType = typeName;
			Object customType = null;
			Class<?> javaClass = null;
			switch (sqlType) {
			// -101 is the driver-specific type code reported for timestamp with time zone. It has
			// no constant in java.sql.Types.
			case -101: // Oracle TIMESTAMP WITH TIME ZONE
				javaClass = ZonedDateTime.class;
				ddlType = "timestamp";
				break;
			case Types.NCHAR: // -15
				ddlType = "nchar(" + precision + ")";
				customType = StringType.create(precision, nullable);
				break;
			case Types.NVARCHAR: // -9
				ddlType = "nvarchar2(" + precision + ")";
				customType = StringType.create(precision, nullable);
				break;
			case Types.VARBINARY: // -3
				ddlType = "raw(" + displaySize + ")";
				customType = BinaryType.create(displaySize);
				break;
			case Types.LONGVARCHAR: // -1
				ddlType = "long";
				javaClass = String.class;
				break;
			case Types.CHAR: // 1
				ddlType = "char(" + precision + ")";
				customType = StringType.create(precision, nullable);
				break;
			case Types.NUMERIC: // 2
			{
				// A scale of -127 marks a floating number column. Precision 0 means plain number
				// and 126 is the default float precision, so it is written without a size.
				if (scale == -127) {
					if (precision == 0) {
						ddlType = "number";
					} else if (precision == 126) {
						ddlType = "float";
					} else {
						ddlType = "float(" + precision + ")";
					}
					javaClass = BigDecimal.class;
					break;
				}
				// Precision and scale both 0 mean a number column declared without limits, which
				// is mapped to BigDecimal.
				if ((precision == 0) && (scale == 0)) {
					// number is a decimal number of arbitrary precision
					ddlType = "number";
					javaClass = BigDecimal.class;
					break;
				}
				if (scale == 0) {
					ddlType = "number(" + precision + ")";
					customType = NumberType.create(precision, scale, nullable);
				} else {
					ddlType = "number(" + precision + "," + scale + ")";
					customType = NumberType.create(precision, scale, nullable);
				}
				break;
			}
			case Types.VARCHAR: // 12
				ddlType = "varchar2(" + precision + ")";
				customType = StringType.create(precision, nullable);
				break;
			case Types.TIMESTAMP: // 93
				javaClass = ZonedDateTime.class;
				// A date column is reported as TIMESTAMP with scale 0, so the scale tells date
				// apart from timestamp.
				if (scale == 0) {
					ddlType = "date";
				} else {
					ddlType = "timestamp";
				}
				break;
			// 100 and 101 are driver-specific codes for binary_float and binary_double. Nullable
			// columns get wrapper classes and non-nullable ones get primitives.
			case 100:
				ddlType = "binary_float";
				javaClass = nullable ? Float.class : float.class;
				break;
			case 101:
				ddlType = "binary_double";
				javaClass = nullable ? Double.class : double.class;
				break;
			case Types.BLOB: // 2004
				ddlType = "blob";
				javaClass = IByteList.class;
				break;
			case Types.CLOB: // 2005
				ddlType = "clob";
				javaClass = String.class;
				break;
			default:
				javaClass = Object.class;
				break;
			}
			Type<?> resultType;
			// Sized string, binary and number types keep their size info. Other types are built
			// from the class with the column's nullability.
			if (customType == null) {
				resultType = Type.builder(javaClass).withSupportNull(nullable).toType();
			} else {
				resultType = (Type<?>) customType;
			}
			// All generated DDL types are lower case, including type names passed through from the
			// driver in the default case.
			ddlType = ddlType.toLowerCase();
			return new DbType(resultType, ddlType);
		}

		@Override
		public DbType getDbType(Type<?> type) {
			String ddlType;
			Class<?> c = type.getObjectType();

			if (type instanceof NumberType) {
				NumberType numberType = (NumberType) type;
				if (numberType.getScale() == 0) {
					ddlType = "number(" + numberType.getPrecision() + ")";
				} else {
					ddlType = "number(" + numberType.getPrecision() + "," + numberType.getScale() + ")";
				}
			} else if (c == Integer.class) {
				// number(10) and number(19) are the digit counts of the smallest number columns
				// that can hold every int or long value.
				ddlType = "number(10)";
			} else if (c == Long.class) {
				ddlType = "number(19)";
			} else if (c == Byte.class) {
				ddlType = "number(3)";
			} else if (c == Short.class) {
				ddlType = "number(5)";
			} else if (c == Double.class) {
				ddlType = "binary_double";
			} else if (c == Float.class) {
				ddlType = "binary_float";
			} else if (c == BigDecimal.class) {
				// TODO: we should be able to specify precision for BigDecimal
				ddlType = "number";
			} else if (c == String.class) {
				int maxLength = -1;
				if (type instanceof StringType) {
					maxLength = ((StringType) type).getMaxLength();
				}
				ddlType = "varchar2";
				// A string type without a maximum length falls back to clob, and a binary type
				// without a maximum size falls back to blob below.
				if (maxLength != -1) {
					ddlType += "(" + maxLength + ")";
				} else {
					ddlType = "clob";
				}
			} else if (c == ZonedDateTime.class) {
				ddlType = "timestamp";
			} else if (IByteList.class.isAssignableFrom(c)) {
				int maxSize = -1;
				if (type instanceof BinaryType) {
					maxSize = ((BinaryType) type).getMaxSize();
				}
				ddlType = "raw";
				if (maxSize != -1) {
					ddlType += "(" + maxSize + ")";
				} else {
					ddlType = "blob";
				}
			} else {
				// Unmapped Java classes cause a failure rather than a guessed column type.
				throw new IllegalArgumentException("Type not supported: " + c.getName());
			}
			return new DbType(type, ddlType);
		}

		@Override
		public Object getJavaValue(Type<?> type, ResultSet rs, int col) {
			return Conversion.NO_VALUE;
		}

		@Override
		public Object getDbValue(Object value) {
			return Conversion.NO_VALUE;
		}

		@Override
		public String getLiteralValue(Object value) {
			if (value != null) {
				Class<?> c = value.getClass();
				if (value instanceof ZonedDateTime) {
					// Only timestamps and byte lists get Oracle-specific literals here. Returning
					// null leaves every other value to the remaining converters.
					return "timestamp '" + TimeTools.formatTime((ZonedDateTime) value, timestampFormat) + "'";
				} else if (IByteList.class.isAssignableFrom(c)) {
					byte[] data = ((IByteList) value).toArray();
					return "'" + StringEscapeTools.toHex(data) + "'";
				}
			}
			return null;
		}

		@Override
		public Object getValueFromLiteral(String str) {
			String parse;
			String lowerStr = str.toLowerCase(); // for matching string in lowercase
			ZonedDateTime date;

			// Matching runs on lower-cased input, so the keyword may have any case. The date text
			// is parsed from the lower-cased string too. "timestamp" is tested first and the date
			// branch runs only when that prefix is absent.
			parse = StringTools.removeHead(lowerStr, "timestamp");
			if (parse != null) {
				parse = StringTools.removeHeadTail(parse.trim(), "'", "'");
				if (parse != null) {
					date = TimeTools.parseTimeIf(parse, ZonedDateTime.class, timestampFormat);
					if (date != null) {
						return date;
					}
				}
			} else {
				parse = StringTools.removeHead(lowerStr, "date");
				if (parse != null) {
					parse = StringTools.removeHeadTail(parse.trim(), "'", "'");
					if (parse != null) {
						date = TimeTools.parseTimeIf(parse, ZonedDateTime.class, dateFormat);
						if (date != null) {
							return date;
						}
					}
				}
			}
			// Not one of the supported literals
			return Conversion.NO_VALUE;
		}

	}

	// -------------------------------------------------------------------------
	// Constructor & Management
	// -------------------------------------------------------------------------

	public OracleSqlConnection(DataSource ds) {
		super(ds);
		// Oracle commits implicitly on DDL, so the connection is marked accordingly.
		setDdlAutoCommits(true);
		addTypeConverter(OracleDbTypeConverter.INSTANCE);
	}

	// -------------------------------------------------------------------------
	// SqlConnection functions
	// -------------------------------------------------------------------------

	@Override
	public int getMaxColumns() {
		return 1000;
	}

	@Override
	public String getDummyQuery() {
		return "select 'Hello' from dual";
	}

	@Override
	public SqlStatement getSqlGetSchema() {
		return new SqlStatement("select sys_context( 'userenv', 'current_schema' ) from dual");
	}

	@Override
	public SqlStatement getSqlGetTables(String table, TableType type) {
		SqlStatement query = new SqlStatement();
		String andTable = "";
		// A null table lists all objects. The name is bound as an argument rather than inserted
		// into the SQL.
		if (table != null) {
			query.addArgs(getArgName(table));
			andTable = "and object_name = ? ";
		}
		String andType = "";
		if (type != null) {
			andType = "and object_type = '" + type + "' ";
		} else {
			andType = "and object_type in ('TABLE', 'VIEW') ";
		}
		query.add(
				"select " + //
						"object_name table_name, " + //
						"object_type table_type " + //
						"from user_objects uo " + //
						"left outer join user_tables ut on (ut.table_name = uo.object_name) " + //
						"where uo.status = 'VALID' " + //
						"and ut.iot_name is null " + // cannot drop index-organized tables
						"and (ut.temporary is null or ut.temporary = 'N') " + // cannot drop temporary tables
						andTable +
						andType + //
						"order by object_name");
		return query;
	}

	@Override
	public SqlStatement getSqlGetColumns(String table) {
		SqlStatement query = new SqlStatement();
		String and = "";
		if (table != null) {
			query.addArgs(getArgName(table));
			and = "where table_name = ? ";
		}
		query.add("select table_name, column_name, column_id column_pos " + //
				"from user_tab_columns " + //
				and + //
				"order by table_name, column_id");
		return query;
	}

	@Override
	public SqlStatement getSqlGetPkColumns(String table) {
		SqlStatement query = new SqlStatement();
		String and = "";
		if (table != null) {
			query.addArgs(getArgName(table));
			and = "and c.table_name = ? ";
		}
		query.add( //
		"select c.constraint_name, c1.table_name, c1.column_name, c1.position column_pos \n" + //
				"    from user_constraints c \n" + //
				"    join user_cons_columns c1 on c1.constraint_name = c.constraint_name and c1.owner = c.owner \n" + //
				"    where c.constraint_type = 'P' \n" + //
				and + //
				"    order by c.constraint_name, c1.table_name, c1.position");
		return query;
	}

	@Override
	public SqlStatement getSqlGetUkColumns(String table) {
		SqlStatement query = new SqlStatement();
		String and = "";
		if (table != null) {
			query.addArgs(getArgName(table));
			and = "and c.table_name = ? ";
		}
		query.add( //
		"select c.constraint_name, c1.table_name, c1.column_name, c1.position column_pos \n" + //
				"    from user_constraints c \n" + //
				"    join user_cons_columns c1 on c1.constraint_name = c.constraint_name and c1.owner = c.owner \n" + //
				"    where c.constraint_type = 'U' \n" + //
				and + //
				"    order by c.constraint_name, c1.table_name, c1.position");
		return query;
	}

	@Override
	public SqlStatement getSqlGetFkColumns(String table) {
		SqlStatement query = new SqlStatement();
		String and = "";
		if (table != null) {
			query.addArgs(getArgName(table));
			and = "and c1.table_name = ? ";
		}
		query.add( //
		"select c1.constraint_name, c1.table_name, c1.column_name, c1.position column_pos, \t" + // row values
				"    c2.table_name table_name_r, c2.column_name column_name_r \n" + //
				"    from user_constraints c \n" + //
				"    join user_cons_columns c1 on c1.constraint_name = c.constraint_name and c1.owner = c.owner \n" + //
				"    join user_cons_columns c2 on c2.constraint_name = c.r_constraint_name and c2.owner = c.owner and c2.position = c1.position \n" + //
				"    where c.constraint_type = 'R' \n" + //
				and + //
				"    order by c1.constraint_name, c1.table_name, c1.position");
		return query;
	}

	@Override
	protected SqlStatement doGetSqlDependentRows(String table, RecordType rec, List<String> cols, Table where, boolean down) {

		// Notes:
		// - cols: for each column CHILDCOL/PARENTCOL
		// - currently we always use downward direction

		int numCols = cols.size() / 2;
		SqlBuilder builder = new SqlBuilder(this);
		builder.addString("select ");
		builder.addKeys(rec);
		builder.addString(" from " + table);
		builder.addString(" start with ");
		builder.addWhereCond(where);
		builder.addString(" connect by nocycle ");
		for (int c = 0; c < numCols; c++) {
			if (c > 0) {
				builder.addString(" and ");
			}
			// prior on the child column walks from each matched row to rows whose parent column
			// equals it.
			builder.addString(" prior " + cols.get(2 * c) + " = " + cols.get(2 * c + 1));
		}
		return builder.getStatement();
	}

	@Override
	public SqlStatement getQueryLimit(SqlStatement query, int limit) {
		// Wraps the query so that rownum is applied after the inner ordering. The limit is bound
		// as an extra argument after the query's own arguments, which keeps them in placeholder
		// order.
		String sql = "select * from ( " + query.getSql() + " ) where rownum <= ?";
		// The arguments are copied so the passed statement is left unchanged.
		IList<Object> args = query.getArgs().copy();
		args.add(limit);
		return new SqlStatement(sql, args);
	}

	// -------------------------------------------------------------------------
	// Oracle functions
	// -------------------------------------------------------------------------

	/**
	 * Returns the Oracle release, i.e. e.g. 12.1.0.2.
	 * @return Oracle release
	 */
	public String getOracleRelease() {
		String version = getOracleVersion();
		String release = RegexTools.get("Release ([0-9.]+)", version, 1);
		return release;
	}

	/**
	 * Returns the Oracle version banner.
	 * @return Oracle version banner
	 */
	public String getOracleVersion() {
		String sql = "select banner from v$version";
		List<String> strs = queryList(new SqlStatement(sql), String.class);
		// Only the first banner row is used, and it is expected to carry the release text. An
		// empty result throws.
		String version = strs.get(0);
		return version;
	}

	/**
	 * Returns names of packages.
	 * @return names of packages
	 */
	public List<String> getPackages() {
		String sql = "select object_name from user_objects where object_type = 'PACKAGE' order by object_name";
		return queryList(new SqlStatement(sql), String.class);
	}

	@Override
	public void dropAllObjects() {
		Table t = getObjects();

		for (int r = 0; r < t.getNumRows(); r++) {
			String objName = t.getElem(r, "OBJECT_NAME", String.class);
			String objType = t.getElem(r, "OBJECT_TYPE", String.class);
			// Dependent objects are skipped because they go away with their owning table, package
			// or type.
			if (ObjectTools.isOneOf(objType, "INDEX", "LOB", "PACKAGE BODY", "TRIGGER", "TYPE BODY")) {
				continue;
			}
			String ddl = "drop " + objType + " " + getExactName(objName);
			if ("TABLE".equals(objType)) {
				// CASCADE CONSTRAINTS lets a table be dropped while other tables still refer to
				// it, so the order of the drops does not matter. PURGE also keeps the table out of
				// the recycle bin.
				ddl += " CASCADE CONSTRAINTS PURGE";
			}
			execute(ddl);
		}
		// Only a warning is logged because some objects may survive the drop loop.
		int numObjs = queryInt("select count(*) from user_objects");
		if (numObjs > 0) {
			LOG.warn("Schema is not empty after dropAllObjects");
		}
	}

	public static String getCaseColumnType() {
		String columnType = "CASE " + //
				"WHEN data_type = 'CHAR' THEN 'CHAR('||data_length||')' " + //
				"WHEN data_type = 'VARCHAR2' THEN 'VARCHAR2('||data_length||')' " + //
				"WHEN data_type = 'NUMBER' THEN " + //
				"CASE " + //
				"WHEN data_precision IS NULL AND data_scale = 0 THEN 'INTEGER' " + //
				"WHEN data_precision IS NULL AND data_scale IS NULL THEN 'NUMBER' " + //
				"WHEN data_scale = 0 THEN 'NUMBER('||data_precision||')' " + //
				"ELSE 'NUMBER('||data_precision||','||data_scale||')' " + //
				"END " + //
				"ELSE data_type " + //
				"END ";
		return columnType;
	}

	/**
	 * Returns the SQL code to create a view.
	 * @param view name of view
	 * @return SQL code to create view
	 */
	@Override
	public String getSqlCreateView(String view) {
		return getSqlCreateView(view, false);
	}

	private static String TYPE_VIEW = "VIEW";
	private static String TYPE_PACKAGE = "PACKAGE";
	private static String TYPE_PACKAGE_BODY = "PACKAGE BODY";

	/**
	 * Returns the SQL code to create a package.
	 * @param pkg name of package
	 * @return SQL code to create a package
	 */
	public List<String> getSqlCreatePackage(String pkg) {
		return getSqlCreatePackage(pkg, false);
	}

	/**
	 * Returns the SQL code to create or replace a package.
	 * @param pkg name of package
	 * @param replace if true, the package is replaced if it already exists
	 * @return SQL code to create or replace a package
	 */
	public List<String> getSqlCreatePackage(String pkg, boolean replace) {
		List<String> commands = GapList.create();
		String sql;

		sql = getCreateSource(pkg, TYPE_PACKAGE, replace);
		// The package spec comes first so that the body can compile against it. A missing part is
		// left out.
		if (sql != null) {
			commands.add(sql);
		}
		sql = getCreateSource(pkg, TYPE_PACKAGE_BODY, replace);
		if (sql != null) {
			commands.add(sql);
		}
		return commands;
	}

	/**
	 * Returns the SQL code to create or replace a view.
	 * @param view name of view
	 * @param replace if true, the view is replaced if it already exists
	 * @return SQL code to create or replace a view
	 */
	public String getSqlCreateView(String view, boolean replace) {
		return getCreateSource(view, TYPE_VIEW, replace);
	}

	/**
	 * Returns the source code for a given object name and type.
	 * @param name name of source code
	 * @param type type of source code
	 * @return source code, null if not found
	 */
	public String getSource(String name, String type) {

		// TODO: use dbms_metadata?

		List<String> lines;

		if (TYPE_VIEW.equals(type)) {
			String sql = "select text from user_views where view_name = ?";
			lines = queryList(new SqlStatement(sql, name), String.class);
		} else {
			// Source lines are joined in line order. Views are read from user_views, which has no
			// line column.
			String sql = "select text from user_source where name = ? and type = ? order by line";
			lines = queryList(new SqlStatement(sql, name, type), String.class);
		}

		if (lines.isEmpty()) {
			return null;
		} else {
			return StringUtils.join(lines, "\n");
		}
	}

	/**
	 * Returns a "create" command for a source object.
	 * @param name name of source code
	 * @param type type of source code
	 * @param replace if true, the object is replaced if it already exists
	 * @return SQL code to create source
	 */
	public String getCreateSource(String name, String type, boolean replace) {
		String source = getSource(name, type);
		if (source == null) {
			return null;
		}
		String str = "create ";
		if (replace) {
			str += "or replace ";
		}
		// Only views need the name and "as" prefix. Stored source from user_source already starts
		// with the object type and name.
		if (TYPE_VIEW.equals(type)) {
			str += type + " ";
			str += name + " ";
			str += "as ";
		}
		str += source;
		str += "\n";
		return str;
	}

	/**
	 * Returns the next value of a sequence.
	 * @param seqName sequence name
	 * @return next value of sequence
	 */
	public int getSequenceNextVal(String seqName) {
		return queryInt("select " + getDbName(seqName) + ".nextval from dual");
	}

	/**
	 * Returns the current value of a sequence.
	 * @param seqName sequence name
	 * @return current value of sequence
	 */
	public int getSequenceCurrVal(String seqName) {
		return queryInt("select " + getDbName(seqName) + ".currval from dual");
	}

	/**
	 * Resets a sequence value.
	 * @param seqName sequence name
	 * @param value value to set
	 */
	public void resetSequenceValue(String seqName, int value) {
		seqName = getDbName(seqName);

		// Get the sequence increment
		int seqInc = queryInt("select increment_by from user_sequences where sequence_name = ?", seqName);

		// Get the sequence current value
		int seqVal = queryInt("select " + seqName + ".nextval from dual");

		// Update sequence for next increment
		execute("alter sequence " + seqName + " increment by " + (value - seqVal - 1));

		// Update sequence for increment
		seqVal = queryInt("select " + seqName + ".nextval from dual");

		// Reset sequence
		execute("alter sequence " + seqName + " increment by " + seqInc);
	}

	int queryInt(String sql, Object... args) {
		return queryValue(new SqlStatement(sql, args), Integer.class);
	}

	/**
	 * Returns SCN number for the specified timestamp.
	 * @param time timestamp
	 * @return SCN number.
	 */
	public long getScnFromTimestamp(ZonedDateTime time) {
		String sql = "select timestamp_to_scn(?) from dual";
		return queryValue(new SqlStatement(sql, time), Long.class);
	}

	/**
	 * Returns date time for the specified SCN number connecting to current database.
	 * @param scn number of SCN
	 * @return date time
	 */
	public ZonedDateTime getTimestampFromScn(long scn) {
		String sql = "select scn_to_timestamp(?) from dual";
		return queryValue(new SqlStatement(sql, scn), ZonedDateTime.class);
	}

	/**
	 * Returns the current SCN number.
	 * @return current SCN number
	 */
	public long getCurrentScn() {
		String sql = "SELECT current_scn FROM v$database";
		return queryValue(new SqlStatement(sql), Long.class);
	}

	/**
	 * Change DB state to flashback mode at the specified time.
	 * @param time time
	 */
	public void flashbackEnableAt(ZonedDateTime time) {
		call(getSqlFlashbackEnable(time));
	}

	/**
	 * Change DB state to flashback mode at the specified SCN number.
	 * @param scn number of SCN
	 */
	public void flashbackEnableAt(long scn) {
		call(getSqlFlashbackEnable(scn));
	}

	/**
	 * Disable flashback mode.
	 */
	public void flashbackDisable() {
		call(getSqlFlashbackDisable());
	}

	public SqlStatement getSqlFlashbackEnable(ZonedDateTime time) {
		return new SqlStatement("dbms_flashback.enable_at_time", time);
	}

	public SqlStatement getSqlFlashbackEnable(long scn) {
		return new SqlStatement("dbms_flashback.enable_at_system_change_number", scn);
	}

	public SqlStatement getSqlFlashbackDisable() {
		return new SqlStatement("dbms_flashback.disable");
	}

	/**
	 * Enable flashback on table level by setting row movement.
	 * 
	 * @param table name of table
	 */
	public void enableRowMovementTable(String table) {
		SqlStatement stmt = getSqlEnableRowMovementTable(table);
		execute(stmt);
	}

	public SqlStatement getSqlEnableRowMovementTable(String table) {
		table = getDbName(table);
		return new SqlStatement("alter table " + table + " enable row movement");
	}

	/**
	 * Enable row movement of all tables of schema by setting row movement.
	 */
	public void enableRowMovementSchema() {
		List<String> tables = getTables(TableType.TABLE);
		for (String table : tables) {
			enableRowMovementTable(table);
		}
	}

	/**
	 * Flashback schema at specified SCN.
	 * @param scn number of SCN
	 */
	public void flashbackSchema(long scn) {
		List<String> tables = getTables(TableType.TABLE);
		flashbackTables(tables, scn);
	}

	/**
	 * Flashback table at specified SCN.
	 * @param table name of table
	 * @param scn number of SCN
	 */
	public void flashbackTable(String table, long scn) {
		SqlStatement stmt = getSqlFlashbackTables(GapList.create(table), scn);
		execute(stmt);
	}

	/**
	 * Flashback given tables at specified SCN.
	 * @param tables names of tables
	 * @param scn number of SCN
	 */
	public void flashbackTables(List<String> tables, long scn) {
		SqlStatement stmt = getSqlFlashbackTables(tables, scn);
		execute(stmt);
	}

	/**
	 * Flashback table at specified restore point.
	 * @param table name of table
	 * @param restorePoint name of restore point
	 */
	public void flashbackTable(String table, String restorePoint) {
		SqlStatement stmt = getSqlFlashbackTables(GapList.create(table), restorePoint);
		execute(stmt);
	}

	/**
	 * Flashback given tables at specified restore point.
	 * @param tables names of tables
	 * @param restorePoint name of restore point
	 */
	public void flashbackTables(List<String> tables, String restorePoint) {
		SqlStatement stmt = getSqlFlashbackTables(tables, restorePoint);
		execute(stmt);
	}

	public SqlStatement getSqlFlashbackTables(List<String> tables, long scn) {
		return new SqlStatement("flashback table " + getJoinedDbNames(tables) + " to scn " + scn);
	}

	public SqlStatement getSqlFlashbackTables(List<String> tables, String restorePoint) {
		return new SqlStatement("flashback table " + getJoinedDbNames(tables) + " to restore point " + restorePoint);
	}

	/**
	 * Returns statement to create restore point.
	 * @param name name of restore point
	 */
	public SqlStatement getSqlCreateRestorePoint(String name) {
		return new SqlStatement("create restore point " + name);
	}

	/**
	 * Returns statement to drop restore point.
	 * @param name name of restore point
	 */
	public SqlStatement getSqlDropRestorePoint(String name) {
		return new SqlStatement("drop restore point " + name);
	}

	/**
	 * Returns DDL command for creating an object using the Oracle built-in dbms_metadata.
	 * @param name name of object
	 * @param type type of object
	 * @return DDL command
	 */
	public String getDdl(String name, String type) {
		String sql = "select dbms_metadata.get_ddl(?, ?) from dual";
		// dbms_metadata expects the object type first, then the name, which is why the arguments
		// appear reversed.
		String ddl = queryValue(new SqlStatement(sql, type, name), String.class);
		return ddl;
	}

	// TODO: owner, all_objects

	/**
	 * Returns names of schema objects.
	 * @return names of schema objects
	 */
	public Table getObjects() {
		Table tab = queryTable("select object_name, object_type from user_objects order by 1,2");
		return tab;
	}

	/**
	 * Returns names of invalid schema objects.
	 * @return names of invalid schema objects
	 */
	public Table getInvalidObjects() {
		Table tab = queryTable("select object_name, object_type from user_objects where status = 'INVALID' order by 1,2");
		return tab;
	}

	/**
	 * Returns names of pluggable databases.
	 * @return names of pluggable databases
	 */
	public List<String> getPdbs() {
		return queryList(new SqlStatement("select pdb_name from dba_pdbs"), String.class);
	}

	/**
	 * Returns names of databases.
	 * @return names of databases
	 */
	public List<String> getDatabases() {
		return queryList(new SqlStatement("select name from v$database order by 1"), String.class);
	}

	/**
	 * Returns names of database schemas.
	 * @return names of database schemas
	 */
	public List<String> getSchemas() {
		return queryList(new SqlStatement("select username from dba_users order by username"), String.class);
	}

	/**
	 * Returns names of database schemas not maintained by Oracle.
	 * @return names of database schemas not maintained by Oracle
	 */
	public List<String> getUserSchemas() {
		return queryList(new SqlStatement("select username from dba_users where oracle_maintained='N' order by username"), String.class);
	}

	/**
	 * Returns names of tablespaces accessible to the current user.
	 * @return names of tablespaces
	 */
	public List<String> getUserTablespaces() {
		return queryList(new SqlStatement("select tablespace_name from user_tablespaces"), String.class);
	}

	/**
	 * Returns names of tablespaces used in current schema.
	 * @return names of tablespaces used in current schema
	 */
	public List<String> getTablesTablespaces() {
		return queryList(new SqlStatement("select distinct tablespace_name from user_tables order by 1"), String.class);
	}

	/**
	 * Returns list of all users.
	 * @return list of all users
	 */
	public List<String> getAllUsers() {
		return queryList(new SqlStatement("select username from all_users order by 1"), String.class);
	}

	/**
	 * Compile all objects in current schema.
	 */
	public void compileSchema() {
		String schema = getSchemaName();
		String sql = StringFormatter.format("begin dbms_utility.compile_schema('{0}'); end;", schema);
		execute(sql);
	}

	/**
	 * Return DDLs of all objects in current schema.
	 * @return DDLs all objects in current schema
	 */
	public String getSchemaDdl() {
		Map<String, String> tableDdls = new HashMap<>();
		StringPrinter adder = new StringPrinter().setElemMarker("\n");

		Table objects = getObjects();

		for (int r = 0; r < objects.getNumRows(); r++) {
			String objName = (String) objects.getElem(r, 0);
			String objType = (String) objects.getElem(r, 1);

			// Package bodies are skipped, assuming get_ddl for the package already includes the
			// body.
			if ("PACKAGE BODY".equals(objType)) {
				continue;
			}

			String ddl = getDdl(objName, objType);
			if ("TABLE".equals(objType)) {
				tableDdls.put(objName, ddl);
			} else {
				adder.add(ddl);
			}
		}

		// Consider table dependencies when creating them
		List<String> tables = getSchema().getTableNamesByDependency(false);
		for (int i = tables.size() - 1; i >= 0; i--) {
			// A table listed by the schema but absent from tableDdls adds a null element.
			adder.add(tableDdls.get(tables.get(i)));
		}

		return adder.toString();
	}

	/**
	 * Returns dependent DDL statements.
	 * @param name name of object
	 * @param type type of object
	 * @return DDL statement
	 */
	public String getDependentDdl(String name, String type) {
		String sql = "select dbms_metadata.get_dependent_ddl(?, ?) from dual";
		String ddl = queryValue(new SqlStatement(sql, type, name), String.class);
		return ddl;
	}

	/**
	 * Truncate all tables of scheme.
	 */
	@Override
	public void truncateAllTables() {
		super.truncateAllTables();
	}

	@Override
	public void disableFkConstraints() {
		String sql = "BEGIN\r\n" + //
				"  FOR c IN\r\n" + //
				"  (SELECT c.owner, c.table_name, c.constraint_name\r\n" + //
				"   FROM user_constraints c, user_tables t\r\n" + //
				"   WHERE c.table_name = t.table_name AND c.constraint_type='R'\r\n" + //
				"   AND c.status = 'ENABLED'\r\n" + //
				"   ORDER BY c.constraint_type DESC)\r\n" + //
				"  LOOP\r\n" + //
				"    dbms_utility.exec_ddl_statement('alter table \"' || c.owner || '\".\"' || c.table_name || '\" disable constraint ' || c.constraint_name);\r\n" + //
				"  END LOOP;\r\n" + //
				"END;";
		execute(sql);
	}

	@Override
	public void enableFkConstraints() {
		String sql = "BEGIN\r\n" + //
				"  FOR c IN\r\n" + //
				"  (SELECT c.owner, c.table_name, c.constraint_name\r\n" + //
				"   FROM user_constraints c, user_tables t\r\n" + //
				"   WHERE c.table_name = t.table_name AND c.constraint_type='R'\r\n" + //
				"   AND c.status = 'DISABLED'\r\n" + //
				"   ORDER BY c.constraint_type)\r\n" + //
				"  LOOP\r\n" + //
				"    dbms_utility.exec_ddl_statement('alter table \"' || c.owner || '\".\"' || c.table_name || '\" enable constraint ' || c.constraint_name);\r\n" + //
				"  END LOOP;\r\n" + //
				"END;";
		execute(sql);
	}

	@Override
	public void enableConstraint(String table, String constraint) {
		String sql = StringFormatter.format("alter table {} enable constraint {}", table, constraint);
		execute(sql);
	}

	@Override
	public void disableConstraint(String table, String constraint) {
		String sql = StringFormatter.format("alter table {} disable constraint {}", table, constraint);
		execute(sql);
	}

	// -------------------------------------------------------------------------

	/**
	 * Parses SQL/PL-SQL block and returns it without comments.
	 *
	 * @param sql SQL command or SQL/PL-SQL block
	 * @return SQL statement
	 */
	public static String getCommandWithoutComments(String sql) {
		SqlParser parser = new SqlParser();
		parser.setTypeFilter(Predicates.isOneOf("blockComment", "lineComment").negate());
		return parser.parse(sql);
	}

	/**
	 * Determine the statement type of an SQL statement.
	 * @param sql SQL statement
	 * @return type of SQL statement
	 */
	public static StatementType getStatementType(String sql) {
		// Comments are removed first, so a leading comment cannot hide the first keyword. Unknown
		// keywords default to EXECUTE.
		sql = getCommandWithoutComments(sql).trim();
		String firstWord = RegexTools.getFirstSplit(sql, wordPattern).toLowerCase();

		StatementType type = typeMap.get(firstWord);
		return FuncTools.nvl(type, StatementType.EXECUTE);
	}

	/**
	 * Returns an SQL statement to undo the given SQL statement (if possible).
	 * @return SQL statement for undoing the given SQL statement, null if not possible
	 */
	public static String getUndoCommand(String sql) {
		// FUNCTION get_actor_name 
		// PROCEDURE print  
		// PACKAGE body demo_pkg 
		// PACKAGE demo_pkg 
		// CREATE TYPE simple_string_tab . . . 
		// create unique index...

		Pattern createPattern = Pattern.compile("^(create\\s+(or\\s+replace\\s+)?)(?:unique\\s+)?(package body|\\w+)\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
		sql = getCommandWithoutComments(sql).trim();
		List<String> matches = RegexTools.getAll(createPattern, sql);
		if (matches == null) {
			return null;
		}

		String type = matches.get(3);
		String name = matches.get(4);
		sql = "drop " + type + " " + name;
		return sql;
	}

	/**
	 * Execute SQL script (which may consist of several SQL commands and PL/SQL blocks) by executing each command separately.
	 * The script is split into commands by {@link SqlCommands#splitCommands(String)} which generates more or less complex
	 * splitted commands, i.e. some PL/SQL blocks are not splitted.
	 *
	 * @param sql SQL script
	 * @param stopOnError if true stop execution on first error
	 */
	public void executeBlock(String sql, boolean stopOnError) {
		List<String> commands = SqlCommands.splitCommands(sql);
		executeBlock2(commands, stopOnError);
	}

	public void executeBlock2(List<String> commands, boolean stopOnError) {
		for (String command : commands) {
			try {
				execute(command);
			} catch (RuntimeException e) {
				LOG.warn("Error executing {}: {}", command, e.getMessage());
				if (stopOnError) {
					throw e;
				}
			}
		}
	}

	// -------------------------------------------------------------------------
	// PL/SQL functions
	// -------------------------------------------------------------------------

	/**
	 * Returns SQL/PL-SQL code to update a record with a CLOB as first value with the given WHERE.
	 * Refactor?: similar to code in SqlBuilder
	 * @param table table name
	 * @param where WHERE specifying which records should be updated
	 * @param values values to update
	 * @return SQL/PL-SQL code to execute
	 */
	public String getPlSqlUpdateClob(String table, Record where, Record values) {
		// The first value is taken as the CLOB before it is replaced, so values must have at least
		// one field and the CLOB must be first.
		String clob = values.getObject(0, String.class);
		values = getValues(values);
		SqlBuilder builder = new SqlBuilder(this);
		builder.addUpdate(table);
		builder.addSet(values);
		builder.addWhere(where);
		String command = getSql(builder.getStatement());
		return getPlSqlDmlClob(command, GapList.create(clob));
	}

	/**
	 * Returns SQL/PL-SQL code to insert a record with a CLOB as first value.
	 * Refactor?: similar to code in SqlBuilder
	 * @param table table name
	 * @param values values to insert
	 * @return SQL/PL-SQL code to execute
	 */
	public String getPlSqlInsertClob(String table, Record values) {
		String clob = values.getObject(0, String.class);
		values = getValues(values);
		SqlBuilder builder = new SqlBuilder(this);
		builder.addInsert(table);
		builder.addString("(");
		builder.addKeys(values);
		builder.addString(") values (");
		builder.addValues(values);
		builder.addString(")");
		String command = getSql(builder.getStatement());
		return getPlSqlDmlClob(command, GapList.create(clob));
	}

	/**
	 * Returns SQL/PL-SQL code to insert a record into a table with one or more CLOB columns.
	 * Refactor?: similar to code in SqlBuilder
	 * @param table table name
	 * @param values values to insert
	 * @param clobKeys names of CLOB columns
	 * @return SQL/PL-SQL code to execute
	 */
	public String getPlSqlInsertClob(String table, Record values, String... clobKeys) {
		IList<String> clobValues = GapList.create();
		for (int i = 0; i < clobKeys.length; i++) {
			// Each CLOB column is replaced in the record by a SqlLiteral naming the PL/SQL
			// variable CLOBDATA<i>, while its text is collected in the same order. Names not found
			// in the record give an index that getObject cannot resolve.
			int clobIndex = values.indexOfName(clobKeys[i]);
			String clobValue = values.getObject(clobIndex).toString();
			String clobLiteral = CLOBDATA + i;
			values = getValuesWithLiteral(values, clobIndex, clobLiteral);
			clobValues.add(clobValue);
		}

		SqlBuilder builder = new SqlBuilder(this);
		builder.addInsert(table);
		builder.addString("(");
		builder.addKeys(values);
		builder.addString(") values (");
		builder.addValues(values);
		builder.addString(")");
		String command = getSql(builder.getStatement());
		return getPlSqlDmlClob(command, clobValues);
	}

	/**
	 * Returns a record with its first value changed as follows:
	 * - preserve name
	 * - replace value by CLOB variable name (could be SQL literal, too)
	 */
	private Record getValues(Record values) {
		return getValuesWithLiteral(values, 0, CLOBDATA + 0);
	}

	/**
	 * Returns a record with a value from a list of values changed as follows:
	 * - preserve name
	 * - replace value by CLOB variable name (could be SQL literal, too)
	 * @param values A record with values for a record
	 * @param index An integer specifying the index of the clob variable inside the record
	 * @param literal The pseudo variable name
	 * @return A record identical to values except for the selected CLOB value being replaced by literal  
	 */
	private Record getValuesWithLiteral(Record values, int index, String literal) {
		// Works on a copy and keeps the field name and position, so the original record is not
		// changed and the column order in the generated DML stays the same.
		Record newValues = new Record(values);
		String clobName = values.getName(index);
		newValues.removeField(index);
		newValues.addField(index, clobName, new SqlLiteral(literal));
		return newValues;
	}

	/**
	 * Generates PL/SQL code to execute DML statement with one or more CLOBs as parameter.
	 * @param command DML statement
	 * @param clobs CLOB data
	 * @return PL/SQL code to execute
	 */
	private String getPlSqlDmlClob(String command, IList<String> clobs) {
		StringBuilder buf = new StringBuilder();
		buf.append("declare\n");
		// Declarations and assignments use the same CLOBDATA<i> names that getPlSqlInsertClob put
		// into the DML as literals, so index i must match the clob order.
		for (int i = 0; i < clobs.size(); i++) {
			String name = CLOBDATA + i;
			buf.append("  " + getPlSqlClobDeclare(name) + ";\n");
		}
		buf.append("begin\n");
		for (int i = 0; i < clobs.size(); i++) {
			String name = CLOBDATA + i;
			buf.append("  " + getPlSqlClobAssign(name, clobs.get(i)));
		}
		buf.append("  " + command + ";\n");
		buf.append("end;");
		return buf.toString();
	}

	private String getPlSqlClobDeclare(String name) {
		return name + " clob";
	}

	/**
	 * Builds the CLOB in steps of at most 16382 characters, so no single string literal grows past
	 * the PL/SQL literal limit even after quotes are doubled by escaping. Example: a 40000
	 * character value gives chunks of 16382, 16382 and 7236 characters. An empty value yields only
	 * the initial empty assignment.
	 */
	private String getPlSqlClobAssign(String name, String clob) {
		final int MAX_LITERAL_LEN = 16382;

		StringBuilder buf = new StringBuilder();
		buf.append(name + " := '';\n");

		// Append the CLOB in chunks of limited literal length
		int start = 0;
		for (;;) {
			int end = Math.min(clob.length(), start + MAX_LITERAL_LEN);
			// The loop stops once start reaches the string length, which also covers the empty
			// string at once.
			if (end == start) {
				break;
			}
			String part = clob.substring(start, end);
			// Each chunk is escaped separately, so a quote never gets split from its escape across
			// two literals.
			part = getLiteralValue(part);
			buf.append("  " + name + " := " + name + " || " + part + ";\n");
			start = end;
		}
		return buf.toString();
	}

	/**
	 * Returns the session id of the database client connected to the current Oracle database.
	 * @return session id
	 */
	public int getCurrentSid() {
		String sql = "select cast(sys_context('userenv','sid') as integer) from dual";
		return queryValue(new SqlStatement(sql), Integer.class);
	}

	/**
	 * Enable flashbacks on the database for the session used by this database connection.
	 * @param time point in time to use
	 * @see DBMS_FLASHBACK
	 */
	public void enableFlashback(ZonedDateTime time) {
		String timeStr = this.getLiteralValue(time);
		String sql = StringFormatter.format("begin dbms_flashback.enable_at_time({}); end;", timeStr);
		execute(sql);
	}

	/**
	 * Enable flashbacks on the database for the session used by this database connection.
	 * @param scn system change number to use
	 * @see DBMS_FLASHBACK
	 */
	public void enableFlashback(long scn) {
		String sql = StringFormatter.format("begin dbms_flashback.enable_at_system_change_number({}); end;", scn);
		execute(sql);
	}

	/**
	 * Disable flashbacks on the database for the session used by this database connection.
	 * @see DBMS_FLASHBACK
	 */
	public void disableFlashback() {
		String sql = "begin dbms_flashback.disable; end;";
		execute(sql);
	}

}
