/*
 * Fallback dialect: a SqlConnection that registers GenericDbTypeConverter, which maps driver
 * column metadata to a DbType (library Type plus lower-case DDL name) and a library Type back to a
 * DDL name. For values it only builds SQL literals for timestamps and byte lists and returns
 * Conversion.NO_VALUE from its other conversion methods. All constructors pass through the
 * DataSource constructor, so every instance has the converter registered.
 */
package org.zalsario.brownies.sql.dialect;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.sql.DataSource;

import org.zalsario.brownies.collections.primitive.IByteList;
import org.zalsario.brownies.core.strings.escape.StringEscapeTools;
import org.zalsario.brownies.core.time.TimeTools;
import org.zalsario.brownies.core.types.BinaryType;
import org.zalsario.brownies.core.types.NumberType;
import org.zalsario.brownies.core.types.StringType;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.sql.SqlConnection;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Connection to a database without its own dialect (any JDBC URL not handled by another dialect,
 * e.g. MariaDB). Types are mapped by their standard JDBC type codes and ANSI DDL names; schema
 * meta data is not available.
 */
public class GenericSqlConnection extends SqlConnection {

	/**
	 * The pattern has no fraction or zone fields, so neither appears in timestamp literals.
	 */
	private static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * Maps standard JDBC types. Column lengths and precisions below Integer.MAX_VALUE give
	 * length-checked types.
	 */
	enum GenericDbTypeConverter implements DbTypeConverter {
		INSTANCE;

		@Override
		public DbType getDbType(DbTypeInfo typeInfo) {
			int precision = typeInfo.precision;
			boolean nullable = typeInfo.nullable;
			// A precision of 0 or less, or Integer.MAX_VALUE, counts as unsized; for example
			// VARCHAR with precision 50 gives varchar(50) with a length-checked StringType, while
			// precision Integer.MAX_VALUE gives a plain String type.
			boolean sized = (precision > 0 && precision != Integer.MAX_VALUE);
			// The driver's type name is the DDL name for every case below that does not replace
			// it, such as TINYINT, REAL, CLOB or DATE.
			String ddlType = typeInfo.typeName;
			Type<?> type = null;
			Class<?> javaClass = null;
			switch (typeInfo.type) {
			case Types.BIT:
			case Types.BOOLEAN:
				ddlType = "boolean";
				// Nullable columns get the wrapper class, others the primitive; the same holds for
				// the numeric cases below.
				javaClass = nullable ? Boolean.class : boolean.class;
				break;
			case Types.TINYINT:
				javaClass = nullable ? Byte.class : byte.class;
				break;
			case Types.SMALLINT:
				javaClass = nullable ? Short.class : short.class;
				break;
			case Types.INTEGER:
				ddlType = "integer";
				javaClass = nullable ? Integer.class : int.class;
				break;
			case Types.BIGINT:
				ddlType = "bigint";
				javaClass = nullable ? Long.class : long.class;
				break;
			case Types.REAL:
				javaClass = nullable ? Float.class : float.class;
				break;
			case Types.FLOAT:
			case Types.DOUBLE:
				ddlType = "double precision";
				javaClass = nullable ? Double.class : double.class;
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
				// Only precisions from 1 to 999 give a NumberType, e.g. precision 10 and scale 2
				// give decimal(10,2); any other precision gives plain decimal and BigDecimal.
				if (precision > 0 && precision < 1000) {
					ddlType = "decimal(" + precision + "," + typeInfo.scale + ")";
					type = NumberType.create(precision, typeInfo.scale, nullable);
				} else {
					ddlType = "decimal";
					javaClass = BigDecimal.class;
				}
				break;
			case Types.CHAR:
			case Types.NCHAR:
			case Types.VARCHAR:
			case Types.NVARCHAR:
				if (sized) {
					// NCHAR and NVARCHAR produce char and varchar DDL, the national form is not
					// kept.
					ddlType = (typeInfo.type == Types.CHAR || typeInfo.type == Types.NCHAR ? "char(" : "varchar(") + precision + ")";
					type = StringType.create(precision, nullable);
				} else {
					javaClass = String.class;
				}
				break;
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.CLOB:
			case Types.NCLOB:
				javaClass = String.class;
				break;
			case Types.BINARY:
			case Types.VARBINARY:
				if (sized) {
					ddlType = "varbinary(" + precision + ")";
					// BinaryType takes no nullable flag here, unlike the other sized types.
					type = BinaryType.create(precision);
				} else {
					javaClass = IByteList.class;
				}
				break;
			case Types.LONGVARBINARY:
			case Types.BLOB:
				javaClass = IByteList.class;
				break;
			case Types.DATE:
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				// DATE maps to ZonedDateTime as well, keeping the driver's name as DDL.
				javaClass = ZonedDateTime.class;
				break;
			default:
				// Any code not listed, such as TIME, is rejected.
				throw new IllegalArgumentException("Type not supported: " + typeInfo.typeName + " (" + typeInfo.type + ")");
			}
			// Only the sized string, binary and decimal branches create a Type; all others build
			// one from the chosen class with null support from the column.
			if (type == null) {
				type = Type.builder(javaClass).withSupportNull(nullable).toType();
			}
			// Lowercasing also affects the driver's name, so VARCHAR without a size becomes
			// varchar.
			return new DbType(type, ddlType.toLowerCase());
		}

		@Override
		public DbType getDbType(Type<?> type) {
			// The class tests below compare against wrapper classes, so the type is matched by its
			// object class.
			Class<?> cls = type.getObjectType();
			String ddlType;
			// NumberType is checked before any class test, so it always yields
			// decimal(precision,scale).
			if (type instanceof NumberType) {
				NumberType numberType = (NumberType) type;
				ddlType = "decimal(" + numberType.getPrecision() + "," + numberType.getScale() + ")";
			} else if (cls == Integer.class) {
				ddlType = "integer";
			} else if (cls == Long.class) {
				ddlType = "bigint";
			} else if (cls == Byte.class) {
				ddlType = "tinyint";
			} else if (cls == Short.class) {
				ddlType = "smallint";
			} else if (cls == Double.class) {
				ddlType = "double precision";
			} else if (cls == Float.class) {
				ddlType = "float";
			} else if (cls == BigDecimal.class) {
				ddlType = "decimal";
			} else if (cls == String.class) {
				// A maximum of -1, or a string type that is not a StringType, means no limit and
				// gives text; e.g. maximum 20 gives varchar(20).
				int maxLength = (type instanceof StringType ? ((StringType) type).getMaxLength() : -1);
				ddlType = (maxLength != -1 ? "varchar(" + maxLength + ")" : "text");
			} else if (cls == Boolean.class) {
				ddlType = "boolean";
			} else if (cls == ZonedDateTime.class) {
				ddlType = "timestamp";
			} else if (IByteList.class.isAssignableFrom(cls)) {
				// Same rule for binary: a known size gives varbinary(n), otherwise blob.
				int maxSize = (type instanceof BinaryType ? ((BinaryType) type).getMaxSize() : -1);
				ddlType = (maxSize != -1 ? "varbinary(" + maxSize + ")" : "blob");
			} else {
				throw new IllegalArgumentException("Type not supported: " + cls.getName());
			}
			// The names above are already lower-case, so no lowercasing is needed here.
			return new DbType(type, ddlType);
		}

		@Override
		public Object getJavaValue(Type<?> type, ResultSet rs, int col) {
			// The Conversion.NO_VALUE marker is returned for any column instead of a value.
			return Conversion.NO_VALUE;
		}

		@Override
		public Object getDbValue(Object value) {
			// Returns the marker for any value as well.
			return Conversion.NO_VALUE;
		}

		@Override
		public String getLiteralValue(Object value) {
			if (value instanceof ZonedDateTime) {
				// Gives text of the form timestamp 'yyyy-MM-dd HH:mm:ss', formatted with the
				// pattern above.
				return "timestamp '" + TimeTools.formatTime((ZonedDateTime) value, timestampFormat) + "'";
			} else if (value instanceof IByteList) {
				// Byte lists become a hexadecimal literal of the form X'…'.
				return "X'" + StringEscapeTools.toHex(((IByteList) value).toArray()) + "'";
			}
			// No literal is provided for any other value.
			return null;
		}

		@Override
		public Object getValueFromLiteral(String str) {
			return Conversion.NO_VALUE;
		}
	}

	/** Connection without database, e.g. for parsing SQL. */
	public GenericSqlConnection() {
		// The cast picks the DataSource constructor, since a bare null would fit the Connection
		// one too.
		this((DataSource) null);
	}

	public GenericSqlConnection(DataSource dataSource) {
		super(dataSource);
		// Registering here covers every constructor, because the others delegate to this one.
		addTypeConverter(GenericDbTypeConverter.INSTANCE);
	}

	/** Works on the given connection, which is left open by {@link #close()}. */
	public GenericSqlConnection(Connection conn) {
		// The true argument is Spring's suppressClose flag, which keeps closing the data source's
		// connection from closing conn itself.
		this(new SingleConnectionDataSource(conn, true));
	}

	@Override
	public String convertMetaName(String name) {
		// Metadata names are used as given, with no case conversion.
		return name;
	}

	@Override
	public String getDummyQuery() {
		// The query has no FROM clause, so it needs no table.
		return "select 'Hello'";
	}
}
