package org.zalsario.brownies.sql;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.values.Record;
import org.zalsario.brownies.core.values.Table;
import org.zalsario.brownies.sql.dialect.GenericSqlConnection;
import org.zalsario.brownies.sql.dialect.H2SqlConnection;
import org.zalsario.brownies.sql.dialect.HsqlSqlConnection;
import org.zalsario.brownies.sql.dialect.PostgresSqlConnection;

/**
 * Connections, queries, updates and transactions through SqlConnection (jobs S2, S5-S8).
 */
public class SqlConnectionTest {

	static SqlConnection createEmp() {
		SqlConnection conn = TestDbs.h2();
		conn.execute("create table emp (id integer primary key, name varchar(20), salary decimal(10,2), born timestamp)");
		conn.update("insert into emp values (?, ?, ?, ?)", 1, "Anna", new BigDecimal("1000.50"), ZonedDateTime.parse("1980-02-03T04:05:06Z"));
		conn.update("insert into emp values (?, ?, ?, ?)", 2, "Ben", null, null);
		conn.update("insert into emp values (?, ?, ?, ?)", 3, "O'Neil", new BigDecimal("20"), null);
		return conn;
	}

	// S2
	@Test
	public void connectByUrl() {
		SqlConnection h2 = TestDbs.h2();
		assertTrue(h2 instanceof H2SqlConnection);
		h2.checkDummyQuery();
		assertEquals(h2.getDatabaseInfo().getDatabaseProductName(), "H2");
		h2.close();

		SqlConnection hsql = TestDbs.hsql();
		assertTrue(hsql instanceof HsqlSqlConnection);
		hsql.checkDummyQuery();
		hsql.close();

		SqlConnection pg = TestDbs.pg(null);
		assertTrue(pg instanceof PostgresSqlConnection);
		pg.checkDummyQuery();
		assertTrue(pg.getConnectionDesc().startsWith(TestDbs.setting("BROWNIES_DB_USER") + "@jdbc:postgresql:"));
		pg.close();

		SqlConnection maria = TestDbs.mariadb();
		assertTrue(maria instanceof GenericSqlConnection);
		maria.checkDummyQuery();
		Table tab = maria.queryTable("select 1 a, 'x' b, cast(2.5 as decimal(5,2)) c");
		assertEquals(tab.getRow(0).getObject("B"), "x");
		maria.close();
	}

	// S5
	@Test
	public void query() {
		SqlConnection conn = createEmp();
		Table tab = conn.queryTable("select * from emp where id >= ? order by id", 2);
		assertEquals(tab.getNumRows(), 2);
		assertEquals(tab.getRecordType().getNames(), List.of("ID", "NAME", "SALARY", "BORN"));
		assertEquals(tab.getElem(1, 1), "O'Neil");
		assertNull(tab.getElem(0, 2));

		Record rec = conn.queryRecord(new SqlStatement("select * from emp where id = ?", 1));
		assertEquals(rec.getObject("SALARY"), new BigDecimal("1000.50"));
		assertEquals(((ZonedDateTime) rec.getObject("BORN")).toInstant(), ZonedDateTime.parse("1980-02-03T04:05:06Z").toInstant());

		assertEquals(conn.queryValue(new SqlStatement("select count(*) from emp"), Integer.class), Integer.valueOf(3));
		assertEquals(conn.queryObject(new SqlStatement("select name from emp where id = ?", 2)), "Ben");
		assertNull(conn.queryValue(new SqlStatement("select name from emp where id = 9")));
		assertEquals(conn.queryList(new SqlStatement("select name from emp order by id"), String.class), List.of("Anna", "Ben", "O'Neil"));
		Map<Integer, String> map = conn.queryMap(new SqlStatement("select id, name from emp"), Integer.class, String.class);
		assertEquals(map.get(3), "O'Neil");
		assertEquals(SqlConnectionTools.getTableCount(conn, "emp"), 3);
		conn.close();
	}
}
