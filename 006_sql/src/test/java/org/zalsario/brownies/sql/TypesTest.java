/*
 * Checks how each dialect maps library types to column types and SQL literals, and back again. The
 * data provider runs roundTrip against fresh H2, HSQLDB, PostgreSQL and MariaDB databases. Each
 * run writes one record through bind values, one through a literal insert and one mostly-null
 * record, then reads all three back. ddlTypes and literals need no live database. They build
 * dialect objects over a SingleConnectionDataSource that has no URL and check the mapping methods
 * directly.
 */
package org.zalsario.brownies.sql;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;
import org.zalsario.brownies.collections.primitive.ByteGapList;
import org.zalsario.brownies.collections.primitive.IByteList;
import org.zalsario.brownies.core.types.NumberType;
import org.zalsario.brownies.core.types.StringType;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.core.values.Record;
import org.zalsario.brownies.core.values.RecordType;
import org.zalsario.brownies.core.values.RecordTypeBuilder;
import org.zalsario.brownies.core.values.Table;
import org.zalsario.brownies.sql.SqlConnection.DbType;
import org.zalsario.brownies.sql.SqlConnection.DbTypeInfo;
import org.zalsario.brownies.sql.dialect.GenericSqlConnection;
import org.zalsario.brownies.sql.dialect.H2SqlConnection;
import org.zalsario.brownies.sql.dialect.HsqlSqlConnection;
import org.zalsario.brownies.sql.dialect.OracleSqlConnection;
import org.zalsario.brownies.sql.dialect.PostgresSqlConnection;
import org.zalsario.brownies.sql.dialect.SqlServerSqlConnection;

/**
 * Types, DDL and literals per dialect (job S11).
 */
public class TypesTest {

	/**
	 * Built in the system default zone, so the H2 literal is expected to show the same local
	 * wall-clock time, 03:04:05, without a zone.
	 */
	static final ZonedDateTime TIME = ZonedDateTime.of(2020, 1, 2, 3, 4, 5, 0, ZoneId.systemDefault());

	/**
	 * Column order is I, L, D, N, S, B, T, X, so index 3 is the number with scale 2 and index 4 is
	 * the string of length 20; roundTrip checks both indexes.
	 */
	static RecordType recordType() {
		return new RecordTypeBuilder()
			.add("I", Type.INTEGER_TYPE).add("L", Type.LONG_TYPE).add("D", Type.DOUBLE_TYPE)
			.add("N", NumberType.create(10, 2, true)).add("S", StringType.create(20, true))
			.add("B", Type.BOOLEAN_TYPE).add("T", Type.ZONED_DATE_TIME_TYPE).add("X", Type.fromClass(IByteList.class))
			.toRecordType();
	}

	static Record record(int i) {
		Record rec = new Record(recordType());
		// Values follow the column order. 1L << 40 is 1099511627776, which is beyond int range, so
		// the L column has to hold a real long. The quote in "it's" forces escaping in the literal
		// insert.
		Object[] values = { i, 1L << 40, 0.5, new BigDecimal("12.34"), "it's", true, TIME, ByteGapList.create(new byte[] { 1, (byte) 0xab }) };
		for (int c = 0; c < values.length; c++) {
			rec.setObject(c, values[c]);
		}
		return rec;
	}

	/**
	 * Each row pairs a label with a supplier, so every invocation opens its own connection. The pg
	 * and mariadb rows call TestDbs.setting, which throws IllegalStateException when their
	 * settings are absent.
	 */
	@DataProvider
	public Object[][] dbs() {
		Supplier<SqlConnection> h2 = TestDbs::h2;
		Supplier<SqlConnection> hsql = TestDbs::hsql;
		Supplier<SqlConnection> pg = TestDbs::pgSchema;
		Supplier<SqlConnection> maria = TestDbs::mariadb;
		return new Object[][] { { "h2", h2 }, { "hsql", hsql }, { "pg", pg }, { "mariadb", maria } };
	}

	// S11: values written as bind values and as literals read back alike
	@Test(dataProvider = "dbs")
	public void roundTrip(String name, Supplier<SqlConnection> db) {
		SqlConnection conn = db.get();
		// The name returned by getDbName is the one used in every later statement, including the
		// drop in the finally block.
		String table = conn.getDbName(TestDbs.uniqueName("types"));
		try {
			conn.createTable(table, recordType());
			// Row 1 goes in as bind values and row 2 as an SQL string of literals. Both must read
			// back as the same expected record, apart from I.
			conn.insertRow(table, record(1));
			conn.execute(conn.getSqlInsert(table, record(2)));
			Record nulls = new Record(recordType());
			nulls.setObject(0, 3);
			conn.insertRow(table, nulls);

			// Ordering by the first column, I, puts the rows at indexes 0, 1 and 2 with I = 1, 2
			// and 3.
			Table tab = conn.queryTable("select * from " + table + " order by 1");
			for (int r = 0; r < 2; r++) {
				Record expected = record(r + 1);
				Record rec = tab.getRow(r);
				for (int c = 0; c < expected.getNumElems(); c++) {
					Object value = rec.getObject(c);
					// Timestamps are compared as instants because the zone read back may differ
					// from TIME's zone. Byte lists are compared through toArray.
					if (value instanceof ZonedDateTime) {
						assertEquals(((ZonedDateTime) value).toInstant(), TIME.toInstant());
					} else if (value instanceof IByteList) {
						assertEquals(((IByteList) value).toArray(), new byte[] { 1, (byte) 0xab });
					} else {
						assertEquals(value, expected.getObject(c), name + " column " + expected.getName(c));
					}
				}
			}
			// Starts at 1 because column 0 holds I = 3.
			for (int c = 1; c < nulls.getNumElems(); c++) {
				assertNull(tab.getElem(2, c));
			}
			assertEquals(((StringType) tab.getColType(4)).getMaxLength(), 20);
			assertEquals(((NumberType) tab.getColType(3)).getScale(), 2);
			// Casting the timestamp to a date must keep day 2 of the original 2020-01-02.
			assertEquals(((ZonedDateTime) conn.queryTable("select cast(t as date) from " + table + " where i = 1").getElem(0, 0)).getDayOfMonth(), 2);
		} finally {
			// For PostgreSQL, dropPg rolls back, then drops the whole schema with cascade, which
			// also removes the table. Other databases drop only the table.
			if (conn instanceof PostgresSqlConnection) {
				TestDbs.dropPg(conn);
			} else {
				conn.execute("drop table " + table);
				conn.close();
			}
		}
	}

	/**
	 * Fills a DbTypeInfo the way a JDBC column description would, so getDbType can be tested
	 * without a database.
	 */
	static DbTypeInfo typeInfo(int type, String name, int precision, int scale, boolean nullable) {
		DbTypeInfo info = new DbTypeInfo();
		info.type = type;
		info.typeName = name;
		info.precision = precision;
		info.scale = scale;
		info.nullable = nullable;
		return info;
	}

	/**
	 * Shortcut to the DDL text a dialect produces for a library type.
	 */
	static String ddl(SqlConnection conn, Type<?> type) {
		return conn.getDbType(type).getDdlType();
	}

	@Test
	public void ddlTypes() {
		DataSource ds = new SingleConnectionDataSource();
		H2SqlConnection h2 = new H2SqlConnection(ds);
		HsqlSqlConnection hsql = new HsqlSqlConnection(ds);
		PostgresSqlConnection pg = new PostgresSqlConnection(ds);
		OracleSqlConnection ora = new OracleSqlConnection(ds);
		SqlServerSqlConnection mss = new SqlServerSqlConnection(ds);
		GenericSqlConnection gen = new GenericSqlConnection();
		Type<String> str = StringType.create(30, true);

		// An unbounded string gets a different DDL type in each dialect: plain varchar in H2,
		// varchar(2147483647) in HSQLDB, text in PostgreSQL and clob in Oracle.
		assertEquals(ddl(h2, str), "varchar(30)");
		assertEquals(ddl(h2, Type.STRING_TYPE), "varchar");
		assertEquals(ddl(hsql, Type.STRING_TYPE), "varchar(2147483647)");
		assertEquals(ddl(pg, Type.STRING_TYPE), "text");
		assertEquals(ddl(pg, Type.DOUBLE_TYPE), "double precision");
		assertEquals(ddl(ora, Type.INTEGER_TYPE), "number(10)");
		assertEquals(ddl(ora, Type.STRING_TYPE), "clob");
		assertEquals(ddl(ora, NumberType.create(8, 2, true)), "number(8,2)");
		assertEquals(ddl(gen, Type.fromClass(IByteList.class)), "blob");
		assertEquals(ddl(gen, str), "varchar(30)");
		assertTrue(ddl(mss, str).contains("30"));
		// A class with no mapping is refused with IllegalArgumentException.
		expectThrows(IllegalArgumentException.class, () -> h2.getDbType(Type.fromClass(Object.class)));

		// JDBC meta data to types: length-checked strings, nullability, number precision
		DbType varchar = h2.getDbType(typeInfo(Types.VARCHAR, "VARCHAR", 10, 0, true));
		assertEquals(((StringType) varchar.getJavaType()).getMaxLength(), 10);
		assertEquals(varchar.getDdlType(), "varchar(10)");
		assertEquals(h2.getDbType(typeInfo(Types.INTEGER, "INTEGER", 10, 0, false)).getJavaType().getClassType(), int.class);
		// With a reported precision of 65535 and scale of 32767, H2 gives plain decimal with no
		// arguments.
		assertEquals(h2.getDbType(typeInfo(Types.DECIMAL, "DECIMAL", 65535, 32767, true)).getDdlType(), "decimal");
		// An Oracle NUMBER reported with precision 0 and scale -127 becomes plain number.
		assertEquals(ora.getDbType(typeInfo(Types.NUMERIC, "NUMBER", 0, -127, true)).getDdlType(), "number");
		// Oracle reports DATE as Types.TIMESTAMP, but the DDL keeps the type name date.
		assertEquals(ora.getDbType(typeInfo(Types.TIMESTAMP, "DATE", 7, 0, true)).getDdlType(), "date");
		assertEquals(gen.getDbType(typeInfo(Types.BIT, "BIT", 1, 0, true)).getJavaType().getClassType(), Boolean.class);
		assertEquals(((NumberType) gen.getDbType(typeInfo(Types.DECIMAL, "DECIMAL", 10, 2, true)).getJavaType()).getPrecision(), 10);
		expectThrows(IllegalArgumentException.class, () -> gen.getDbType(typeInfo(Types.ARRAY, "ARRAY", 0, 0, true)));

		// A DLL converter stores booleans as char(1)
		ora.addDllConverter();
		// From here on the Oracle object has addDllConverter applied. Booleans get char(1) DDL and
		// the literal 'T', and a non-nullable CHAR(1) column reads back as the boolean type.
		assertEquals(ddl(ora, Type.BOOLEAN_TYPE), "char(1)");
		assertEquals(ora.getLiteralValue(true), "'T'");
		assertEquals(ora.getDbType(typeInfo(Types.CHAR, "CHAR", 1, 0, false)).getJavaType(), Type.booleanType);
	}

	/**
	 * Covers both directions: values to literal text, and literal text back to values.
	 */
	@Test
	public void literals() {
		DataSource ds = new SingleConnectionDataSource();
		H2SqlConnection h2 = new H2SqlConnection(ds);
		PostgresSqlConnection pg = new PostgresSqlConnection(ds);
		OracleSqlConnection ora = new OracleSqlConnection(ds);
		SqlServerSqlConnection mss = new SqlServerSqlConnection(ds);
		IByteList bytes = ByteGapList.create(new byte[] { 1, (byte) 0xab });

		// The single quote inside the string is doubled.
		assertEquals(h2.getLiteralValue("it's"), "'it''s'");
		assertEquals(h2.getLiteralValue(null), "null");
		// A typed SqlNull gives the same null literal as a plain Java null.
		assertEquals(h2.getLiteralValue(new SqlNull(String.class)), "null");
		assertEquals(h2.getLiteralValue(new BigInteger("12345678901234567890")), "12345678901234567890");
		assertEquals(h2.getLiteralValue(TIME), "timestamp '2020-01-02 03:04:05'");
		assertEquals(h2.getLiteralValue(bytes).toLowerCase(), "x'01ab'");
		// The same two bytes give a different literal form in each dialect: x'..' in H2, an escape
		// string with a doubled backslash in PostgreSQL, and a plain quoted hex string in Oracle.
		assertEquals(pg.getLiteralValue(bytes).toLowerCase(), "e'\\\\x01ab'");
		assertEquals(ora.getLiteralValue(bytes).toLowerCase(), "'01ab'");
		// Only containment is checked here, because the SQL Server literal wraps the ISO date-time
		// text with the T separator.
		assertTrue(mss.getLiteralValue(TIME).contains("2020-01-02T03:04:05"));
		// An SqlLiteral is passed through as written.
		assertEquals(h2.getLiteralValue(new SqlLiteral("sysdate")), "sysdate");
		expectThrows(IllegalArgumentException.class, () -> h2.getLiteralValue(new Object()));

		// Parsing works in reverse. The quoted string is unescaped, 12 becomes the Integer 12, and
		// null becomes Java null.
		assertEquals(h2.getValueFromLiteral("'it''s'"), "it's");
		assertEquals(h2.getValueFromLiteral("12"), 12);
		assertNull(h2.getValueFromLiteral("null"));
		// Oracle accepts both an upper-case TIMESTAMP keyword and a lower-case date keyword.
		assertEquals(((ZonedDateTime) ora.getValueFromLiteral("TIMESTAMP '2020-01-02 03:04:05'")).toLocalDateTime(), TIME.toLocalDateTime());
		assertEquals(((ZonedDateTime) ora.getValueFromLiteral("date '2020-01-02'")).getDayOfMonth(), 2);
		// Unparsable text after the timestamp keyword is refused with IllegalArgumentException.
		expectThrows(IllegalArgumentException.class, () -> h2.getValueFromLiteral("timestamp 'x'"));
		// escapeString and unescapeString undo each other for a string holding a quote.
		assertEquals(List.of(h2.escapeString("a'b"), SqlConnection.unescapeString("'a''b'")), List.of("'a''b'", "a'b"));
	}
}
