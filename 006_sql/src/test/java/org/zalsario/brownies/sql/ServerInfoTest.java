/*
 * Checks server information queries against a live PostgreSQL server. It also checks Oracle and
 * SQL Server helpers that only build or analyse SQL strings, so they run without a server. The
 * Oracle and SQL Server connections wrap an unconfigured SingleConnectionDataSource that the tests
 * never connect through.
 */
package org.zalsario.brownies.sql;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import java.util.List;

import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.testng.annotations.Test;
import org.zalsario.brownies.core.values.Record;
import org.zalsario.brownies.sql.dialect.OracleSqlConnection;
import org.zalsario.brownies.sql.dialect.OracleSqlConnection.StatementType;
import org.zalsario.brownies.sql.dialect.PostgresSqlConnection;
import org.zalsario.brownies.sql.dialect.SqlServerSqlConnection;

/**
 * PostgreSQL server information and the Oracle and SQL Server helpers which need no server (job S20).
 */
public class ServerInfoTest {

	@Test
	public void postgres() {
		PostgresSqlConnection pg = (PostgresSqlConnection) TestDbs.pg(null);
		String db = pg.getCurrentDatabase();
		assertTrue(pg.getDatabases().contains(db));
		// The expected role and user name come from the same setting that TestDbs uses to connect.
		assertTrue(pg.getRoles().contains(TestDbs.setting("BROWNIES_DB_USER")));
		assertTrue(pg.getUsers().contains(TestDbs.setting("BROWNIES_DB_USER")));
		assertTrue(pg.getVersion().startsWith("PostgreSQL"));
		assertTrue(pg.getDatabaseInfo().getDatabaseMajorVersion() >= 9);
		pg.close();
	}

	@Test
	public void oracleOffline() {
		// The leading block comment is skipped before the statement kind is decided.
		assertEquals(OracleSqlConnection.getStatementType("/* x */ SELECT 1 from dual"), StatementType.QUERY);
		assertEquals(OracleSqlConnection.getStatementType("merge into t using s on (1=1)"), StatementType.UPDATE);
		assertEquals(OracleSqlConnection.getStatementType("begin null; end;"), StatementType.EXECUTE);
		// The line comment is removed and "or replace" is dropped, which leaves the object kind
		// and name for the drop.
		assertEquals(OracleSqlConnection.getUndoCommand("-- c\ncreate or replace package body pkg as begin null; end;"), "drop package body pkg");
		assertEquals(OracleSqlConnection.getUndoCommand("create unique index idx on t (a)"), "drop index idx");
		// The keyword keeps its original case in the undo command.
		assertEquals(OracleSqlConnection.getUndoCommand("CREATE SEQUENCE s1"), "drop SEQUENCE s1");
		// A statement that creates nothing has no undo command, so the result is null.
		assertNull(OracleSqlConnection.getUndoCommand("insert into t values (1)"));
		// Whitespace is collapsed before comparing, because removing comments leaves spacing
		// behind.
		assertEquals(OracleSqlConnection.getCommandWithoutComments("select /* a */ 1 -- b\nfrom dual").replaceAll("\\s+", " "), "select 1 from dual");

		OracleSqlConnection ora = new OracleSqlConnection(new SingleConnectionDataSource());
		SqlStatement limited = ora.getQueryLimit(new SqlStatement("select * from t where a = ?", 1), 10);
		// The original query becomes a subquery filtered by rownum. The limit is added as the last
		// bind argument, after 1.
		assertEquals(limited.getSql(), "select * from ( select * from t where a = ? ) where rownum <= ?");
		assertEquals(limited.getArgs(), List.of(1, 10));
		// Table names are upper-cased and joined by a comma without a space.
		assertEquals(ora.getSqlFlashbackTables(List.of("a", "b"), 42).getSql(), "flashback table A,B to scn 42");

		Record values = new Record();
		values.addField("TXT", "it's long");
		values.addField("ID", 7);
		String plsql = ora.getPlSqlInsertClob("t", values);
		// The text is passed through a CLOB variable with its quote doubled. The id 7 is written
		// inline as a literal.
		assertEquals(plsql, "declare\n  CLOBDATA0 clob;\nbegin\n  CLOBDATA0 := '';\n  CLOBDATA0 := CLOBDATA0 || 'it''s long';\n"
			+ "  insert into T(TXT, ID) values (CLOBDATA0,7);\nend;");
	}

	@Test
	public void sqlServerOffline() {
		SqlServerSqlConnection mss = new SqlServerSqlConnection(new SingleConnectionDataSource());
		SqlStatement limited = mss.getQueryLimit(new SqlStatement("select * from t where a = ?", 1), 10);
		assertEquals(limited.getSql(), "select top (?) q.* from ( select * from t where a = ? ) q");
		// The top argument comes first in the SQL, so 10 is bound before the query's own 1.
		assertEquals(limited.getArgs(), List.of(10, 1));
		assertEquals(mss.getSqlSetIdentityInsert("t", true), "SET IDENTITY_INSERT t ON");
		assertEquals(mss.getSqlGetIdentityColumns("T").getArgs(), List.of("T"));
		// A length of -1 maps to the unlimited varchar.
		assertEquals(SqlServerSqlConnection.SQL_TYPE_STRING(-1), "varchar(max)");
		assertEquals(mss.getLiteralValue(true), "1");
	}
}
