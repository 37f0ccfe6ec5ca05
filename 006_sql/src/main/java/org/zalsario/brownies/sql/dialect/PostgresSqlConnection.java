/*
 * Maps values, types and metadata between a Java data layer and PostgreSQL, and builds the SQL
 * text this dialect needs. The nested enum converter turns JDBC column descriptions into DbType
 * pairs and back, and writes timestamp and byte-list literals. The connection registers that
 * converter in its constructor, so every instance shares the one enum object. Metadata queries
 * read information_schema for the current schema and bind the optional table name as the only
 * argument. The dependent-rows query walks foreign-key-style column pairs with a recursive CTE.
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
import org.zalsario.brownies.core.strings.escape.StringEscapeTools;
import org.zalsario.brownies.core.time.TimeTools;
import org.zalsario.brownies.core.types.NumberType;
import org.zalsario.brownies.core.types.StringType;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.core.values.RecordType;
import org.zalsario.brownies.core.values.Table;
import org.zalsario.brownies.sql.SqlConnection;
import org.zalsario.brownies.sql.SqlStatement;
import org.zalsario.brownies.sql.parser.SqlBuilder;

/**
 * {@link SqlConnection} implementation for PostgreSQL.
 */
public class PostgresSqlConnection extends SqlConnection {

    public static final String JDBC_DRIVER2 = "org.postgresql.Driver";

    public static final String JDBC_URL_PREFIX = "jdbc:postgresql:";

    public static final int DEFAULT_PORT = 5432;

    /**
     * Writes whole seconds with no zone and no fractional part, so sub-second detail is left out
     * of timestamp literals.
     */
    private static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * {@link DbTypeConverter} for PostgreSQL.
     */
    static enum PostgresDbTypeConverter implements DbTypeConverter {
        /**
         * Single shared instance, so its public mutable field is global to every connection that
         * uses it.
         */
        INSTANCE;

        /** Default maximum length for character columns (1 MB) */
        public int defaultMaxStringLength = 1024 * 1024;

        @Override
        public Object getJavaValue(Type<?> type, ResultSet rs, int col) throws SQLException {
            return Conversion.NO_VALUE;
        }

        @Override
        public Object getDbValue(Object obj) {
            // BigInteger is passed on as a BigDecimal with scale 0; every other object gets the
            // NO_VALUE marker.
            if (obj instanceof BigInteger) {
                return new BigDecimal((BigInteger) obj);
            }
            return Conversion.NO_VALUE;
        }

        @Override
        public DbType getDbType(DbTypeInfo typeInfo) {
            // Unpacks the column description and hands it to the overload, which does the real
            // mapping.
            return getDbType(typeInfo.type, typeInfo.typeName, typeInfo.precision, typeInfo.scale, typeInfo.nullable);
        }

        /**
         * Picks a DDL string and a value type for one JDBC column. Length or precision yields a
         * sized StringType or NumberType, and otherwise a class default is used. For the
         * primitive-backed types, nullable selects the wrapper class and non-nullable the
         * primitive class. A JDBC type with no case here throws IllegalArgumentException.
         */
        DbType getDbType(int sqlType, String typeName, int precision, int scale, boolean nullable) {
            Object typeOrSql = null;
            Class<?> clsDefault = null;

            // Starts from the driver's type name, so a case that sets no sql string (DATE) keeps
            // that name.
            String sql = typeName;
            switch (sqlType) {
                case Types.BIT:
                    sql = "boolean";
                    clsDefault = (nullable ? Boolean.class : boolean.class);
                    break;
                
                case Types.BIGINT:
                    sql = "bigint";
                    clsDefault = (nullable ? Long.class : long.class);
                    break;
                
                case Types.BINARY:
                    sql = "bytea";
                    clsDefault = IByteList.class;
                    break;
                
                case Types.CHAR:
                    // char(..)
                    if (precision != Integer.MAX_VALUE) {
                        sql = "char(" + precision + ")";
                        typeOrSql = StringType.create(precision, nullable);
                    } else {
                        sql = "text";
                        clsDefault = String.class;
                    }
                    break;
                
                case Types.NUMERIC:
                    // numeric(p), numeric(p, s)
                    if (precision == 0 && scale == 0) {
                        sql = "numeric";
                        clsDefault = BigDecimal.class;
                    } else if (scale == 0) {
                        sql = "numeric(" + precision + ")";
                        typeOrSql = NumberType.create(precision, scale, nullable);
                    } else {
                        if (precision > 0) {
                            sql = "numeric(" + precision + "," + scale + ")";
                            typeOrSql = NumberType.create(precision, scale, nullable);
                        } else {
                            throw new AssertionError();
                        }
                    }
                    break;
                
                case Types.INTEGER:
                    sql = "integer";
                    clsDefault = (nullable ? Integer.class : int.class);
                    break;
                
                case Types.SMALLINT:
                    sql = "smallint";
                    clsDefault = (nullable ? Short.class : short.class);
                    break;
                
                case Types.REAL:
                    sql = "real";
                    clsDefault = (nullable ? Float.class : float.class);
                    break;
                
                case Types.DOUBLE:
                    sql = "double precision";
                    clsDefault = (nullable ? Double.class : double.class);
                    break;
                
                case Types.VARCHAR:
                    // varchar(..)
                    if (precision != Integer.MAX_VALUE) {
                        sql = "varchar(" + precision + ")";
                        typeOrSql = StringType.create(precision, nullable);
                    } else {
                        sql = "text";
                        clsDefault = String.class;
                    }
                    break;
                
                case Types.DATE:
                    clsDefault = ZonedDateTime.class;
                    break;
                
                case Types.TIMESTAMP:
                    sql = "timestamp";
                    clsDefault = ZonedDateTime.class;
                    break;
                
                default:
                    throw new IllegalArgumentException("Type not supported: " + typeName + " (" + sqlType + ")");
            }

            Object type;

            // Use the type derived from length or precision if there is one, otherwise a default type for the class
            if (typeOrSql == null) {
                // Reached when no sized type was built, so clsDefault is set on every path to
                // here.
                type = Type.builder(clsDefault).withSupportNull(nullable).toType();
            } else {
                type = typeOrSql;
            }
            // Lowercasing gives one form both to the fixed strings and to a driver type name
            // passed through, such as DATE's.
            sql = sql.toLowerCase();
            return new DbType((Type<?>) type, sql);
        }

        @Override
        public DbType getDbType(Type<?> type) {
            Class<?> cls = type.getObjectType();
            String ddlType;
            if (type instanceof NumberType) {
                // numeric[(p)] or numeric[(p, s)]
                NumberType numberType = (NumberType) type;
                // Precision 8 with scale 0 gives "numeric(8)", and precision 8 with scale 3 gives
                // "numeric(8,3)".
                if (numberType.getScale() == 0) {
                    ddlType = "numeric(" + numberType.getPrecision() + ")";
                } else {
                    ddlType = "numeric(" + numberType.getPrecision() + "," + numberType.getScale() + ")";
                }
            } else if (cls == Integer.class) {
                // integer
                ddlType = "integer";
            } else if (cls == Long.class) {
                // int8, bigint
                ddlType = "bigint";
            } else if (cls == Byte.class) {
                // PostgreSQL has no one-byte integer type, so Byte uses smallint. The
                // getDbType(int, ...) overload has no case that maps a column back to Byte.
                ddlType = "smallint";
            } else if (cls == Short.class) {
                // int2, smallint
                ddlType = "smallint";
            } else if (cls == Double.class) {
                // float8, double precision
                ddlType = "double precision";
            } else if (cls == Float.class) {
                ddlType = "real";
            } else if (cls == BigDecimal.class) {
                // numeric
                ddlType = "numeric";
            } else if (cls == String.class) {
                // varchar(<maxlen>) or text
                int maxLength = -1;
                if (type instanceof StringType) {
                    maxLength = ((StringType) type).getMaxLength();
                }
                ddlType = "varchar";
                if (maxLength != -1) {
                    ddlType += "(" + maxLength + ")";
                } else {
                    ddlType = "text";
                }
            } else if (cls == Boolean.class) {
                ddlType = "boolean";
            } else if (cls == ZonedDateTime.class) {
                ddlType = "timestamp";
            } else if (IByteList.class.isAssignableFrom(cls)) {
                ddlType = "bytea";
            } else {
                throw new IllegalArgumentException("Type not supported: " + cls.getName());
            }
            return new DbType(type, ddlType);
        }

        @Override
        public String getLiteralValue(Object value) {
            if (value != null) {
                Class<?> cls = value.getClass();
                if (value instanceof ZonedDateTime) {
                    // Wraps the formatted text in a typed literal, so PostgreSQL reads it as
                    // timestamp and not as a string.
                    return "timestamp '"+ TimeTools.formatTime((ZonedDateTime)value, timestampFormat) + "'";
                } else if (IByteList.class.isAssignableFrom(cls)) {
                    byte[] data = ((IByteList) value).toArray();
                    // Builds an escape-string literal holding \x followed by hex digits, which
                    // PostgreSQL reads as bytea hex input. The bytes 0x01 and 0xAB become
                    // E'\\x01ab', with the letter case set by toHex.
                    return "E'\\\\x" + StringEscapeTools.toHex(data) + "'";
                }
            }
            return null;
        }

        @Override
        public Object getValueFromLiteral(String literal) {
            return Conversion.NO_VALUE;
        }
    }

    public PostgresSqlConnection(DataSource dataSource) {
        super(dataSource);

        // Adds the PostgreSQL converter for type and literal handling on this connection.
        addTypeConverter(PostgresDbTypeConverter.INSTANCE);
    }

    @Override
    public String convertMetaName(String name) {
        // Lowercasing matches how PostgreSQL stores unquoted identifiers in its catalog, so names
        // compared against information_schema line up.
        return name.toLowerCase();
    }

    @Override
    public String getDummyQuery() {
        return "select 'Hello'";
    }

    @Override
    public SqlStatement getSqlGetSchema() {
        return new SqlStatement("select current_schema()");
    }

    @Override
    public SqlStatement getSqlGetTables(String table, TableType type) {
        // Argument order must follow placeholder order. Each method below adds at most one
        // argument, for its single "?", so binding stays aligned.
        SqlStatement query = new SqlStatement();
        String andTable = "";
        if (table != null) {
            query.addArgs(getArgName(table));
            andTable = "and table_name = ? ";
        }
        String andType = "";
        if (type != null) {
            // Base tables map to TABLE and views to VIEW. The CASE yields null for other types,
            // so those never match a type filter.
            andType = "and (case table_type when 'BASE TABLE' then 'TABLE' when 'VIEW' then 'VIEW' end) = '" + type + "' ";
        }
        // Result columns use quoted upper-case aliases so callers can read them by fixed names.
        // Only objects in the current schema are listed, sorted by name.
        query.add(""
                + "select table_name \"TABLE_NAME\", (case table_type when 'BASE TABLE' then 'TABLE' when 'VIEW' then 'VIEW' end) \"TABLE_TYPE\" from information_schema.tables "
                + "where table_schema = current_schema " + andTable + andType
                + "order by table_name");
        return query;
    }

    @Override
    public SqlStatement getSqlGetColumns(String table) {
        SqlStatement query = new SqlStatement();
        String and = "";
        if (table != null) {
            query.addArgs(getArgName(table));
            and = "and table_name = ? ";
        }
        // Lists columns of the current schema in table and position order. The ordinal position is
        // returned as COLUMN_POS.
        query.add(""
                + "select table_name \"TABLE_NAME\", column_name \"COLUMN_NAME\", ordinal_position \"COLUMN_POS\" from information_schema.columns "
                + "where table_schema = current_schema " + and
                + "order by table_name, ordinal_position");
        return query;
    }

    @Override
    public SqlStatement getSqlGetPkColumns(String table) {
        SqlStatement query = new SqlStatement();
        String and = "";
        if (table != null) {
            query.addArgs(getArgName(table));
            and = "and tc.table_name = ? ";
        }
        // Joins constraints to their key columns on table and schema, then keeps matching
        // constraint names of type PRIMARY KEY. Rows come out ordered by constraint and column
        // position, so a composite key is returned in declared column order.
        query.add(""
                + "select tc.constraint_name \"CONSTRAINT_NAME\", tc.table_name \"TABLE_NAME\", kc.column_name \"COLUMN_NAME\", kc.ordinal_position \"COLUMN_POS\" \n"
                + "from \r\n" + "    information_schema.table_constraints tc \n"
                + "    join information_schema.key_column_usage kc \n"
                + "        on kc.table_name = tc.table_name and kc.table_schema = tc.table_schema \n"
                + "where \r\n" + "    tc.constraint_name = kc.constraint_name \n"
                + "    and tc.constraint_type = 'PRIMARY KEY' \n"
                + "    and tc.table_schema = current_schema \n"
                + "" + and
                + "order by tc.constraint_name, tc.table_schema, kc.ordinal_position");
        return query;
    }

    @Override
    public SqlStatement getSqlGetUkColumns(String table) {
        SqlStatement query = new SqlStatement();
        String and = "";
        if (table != null) {
            query.addArgs(getArgName(table));
            and = "and tc.table_name = ? ";
        }
        // Same query shape as the primary-key lookup, but it keeps UNIQUE constraints, so a table
        // can yield several constraint groups.
        query.add(""
                + "select tc.constraint_name \"CONSTRAINT_NAME\", tc.table_name \"TABLE_NAME\", kc.column_name \"COLUMN_NAME\", kc.ordinal_position \"COLUMN_POS\" \n"
                + "from \r\n" + "    information_schema.table_constraints tc \n"
                + "    join information_schema.key_column_usage kc \n"
                + "        on kc.table_name = tc.table_name and kc.table_schema = tc.table_schema \n"
                + "where \r\n" + "    tc.constraint_name = kc.constraint_name \n"
                + "    and tc.constraint_type = 'UNIQUE' \n"
                + "    and tc.table_schema = current_schema \n"
                + "" + and
                + "order by tc.constraint_name, tc.table_schema, kc.ordinal_position");
        return query;
    }

    @Override
    public SqlStatement getSqlGetFkColumns(String table) {
        SqlStatement query = new SqlStatement();
        String and = "";
        if (table != null) {
            query.addArgs(getArgName(table));
            and = "and x.table_name = ? ";
        }
        // x supplies the referencing columns. y is the referenced key's columns, matched position
        // by position through position_in_unique_constraint. For a two-column foreign key, x
        // position 2 pairs with the second column of the referenced key. The current_schema test
        // sits in y's join condition, which still limits rows to constraints of the current
        // schema.
        query.add(""
                + "select c.constraint_name \"CONSTRAINT_NAME\" \n"
                + "    , x.table_name \"TABLE_NAME\" \n"
                + "    , x.column_name \"COLUMN_NAME\" \n"
                + "    , x.ordinal_position as \"COLUMN_POS\" \n"
                + "    , y.table_name as \"TABLE_NAME_R\" \n"
                + "    , y.column_name as \"COLUMN_NAME_R\" \n"
                + "from information_schema.referential_constraints c \n"
                + "join information_schema.key_column_usage x \n"
                + "    on x.constraint_name = c.constraint_name and x.constraint_schema = c.constraint_schema \n"
                + "join information_schema.key_column_usage y \n"
                + "    on y.ordinal_position = x.position_in_unique_constraint \n"
                + "    and y.constraint_name = c.unique_constraint_name and y.constraint_schema = c.unique_constraint_schema \n"
                + "    and c.constraint_schema = current_schema \n"
                + "" + and
                + "order by c.constraint_name, x.table_name, x.ordinal_position");
        return query;
    }

    @Override
    protected SqlStatement doGetSqlDependentRows(String table, RecordType rec, List<String> cols, Table where, boolean down) {
        // Two list entries per join condition; an odd trailing entry is ignored by the integer
        // division.
        int numCols = cols.size() / 2;

        // Qualify the record's column names with the table name
        List<String> newNames = rec.getNames();
        // The recursive step reads from both the table and link, so bare key names would be
        // ambiguous. Prefixing them with the table name selects the table's columns.
        for (int i = 0; i < newNames.size(); i++) {
            String name = table + "." + newNames.get(i);
            newNames.set(i, name);
        }
        
        SqlBuilder builder = new SqlBuilder(this);
        builder.addString("with recursive link (gen, path, ");
        builder.addKeys(rec);
        builder.addString(") as (");
        
        // Generation 0 is the seed rows. Their own keys start the path array so they are not
        // revisited.
        builder.addString(" select 0, array[row(");
        builder.addKeys(rec);
        builder.addString(")], ");
        builder.addKeys(rec);
        builder.addString(" from " + table);
        builder.addString(" where ");
        builder.addWhereCondLiteral(where);
        
        // Plain union removes duplicate rows. The path column stops the recursion on cyclic
        // references, as a row already on the path is not joined again.
        builder.addString(" union");
        
        // Each step raises gen by one and appends the new row's key tuple to its path.
        builder.addString(" select link.gen+1, link.path || row(");
        builder.addKeys(newNames);
        builder.addString("), ");
        builder.addKeys(newNames);
        builder.addString(" from " + table + ", link where ");
        for (int col = 0; col < numCols; col++) {
            if (col > 0) {
                builder.addString(" and ");
            }
            builder.addString(table + "." + cols.get(2 * col + 1) + " = link." + cols.get(2 * col) + "");
        }
        builder.addString(" and not row(");
        builder.addKeys(newNames);
        builder.addString(") = any(link.path)");

        // Sorting by gen puts seed rows first, then rows one link away, then rows further out.
        builder.addString(") select ");
        builder.addKeys(rec);
        builder.addString(" from link order by gen");

        return builder.getStatement();
    }

    @Override
    public void dropAllObjects() {
        // Drops every object owned by the connected role in the current database, not only those
        // in the current schema.
        execute("drop owned by current_user");
    }

    public List<String> getDatabases() {
        // Lists every database name in the cluster, whatever access the current role has to it.
        return queryList(new SqlStatement("select datname from pg_database"), String.class);
    }

    public List<String> getRoles() {
        return queryList(new SqlStatement("select rolname from pg_roles"), String.class);
    }

    public List<String> getUsers() {
        return queryList(new SqlStatement("select usename from pg_user"), String.class);
    }

    public String getCurrentDatabase() {
        return queryValue(new SqlStatement("SELECT current_database()"), String.class);
    }

    public String getVersion() {
        return queryValue(new SqlStatement("SELECT version()"), String.class);
    }

}
