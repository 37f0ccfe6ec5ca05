/*
 * Exercises SqlConnection on real databases: opening dialect connections by URL or around a raw
 * JDBC connection, typed queries and row mapping, pull-style readers, updates with savepoints and
 * rollbacks, guards on what changes are allowed, stored procedure calls, and row helpers keyed by
 * records or tables. Most tests start from createEmp, an H2 table with three uncommitted rows. A
 * test commits first where its later rollback must not remove those rows. Every test closes its
 * connection at the end, or drops the PostgreSQL schema.
 */
package org.zalsario.brownies.sql;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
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

	/**
	 * The rows cover a value in every column (id 1), nulls in salary and born (id 2), and a name
	 * with an apostrophe for quoting checks (id 3). Nothing is committed here.
	 */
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
	public void connectByUrl() throws SQLException {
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
		// The description is expected as user "@" URL.
		assertTrue(pg.getConnectionDesc().startsWith(TestDbs.setting("BROWNIES_DB_USER") + "@jdbc:postgresql:"));
		pg.close();

		SqlConnection maria = TestDbs.mariadb();
		assertTrue(maria instanceof GenericSqlConnection);
		maria.checkDummyQuery();
		Table tab = maria.queryTable("select 1 a, 'x' b, cast(2.5 as decimal(5,2)) c");
		assertEquals(tab.getRow(0).getObject("b"), "x");
		// BigDecimal equality includes the scale, so decimal(5,2) must come back as 2.50, not 2.5.
		assertEquals(tab.getElem(0, 2), new BigDecimal("2.50"));
		maria.close();

		// A given JDBC connection stays open
		try (Connection raw = DriverManager.getConnection("jdbc:h2:mem:" + TestDbs.uniqueName("raw"))) {
			SqlConnection wrapped = SqlConnection.getConnection(raw);
			assertTrue(wrapped instanceof GenericSqlConnection);
			// The unquoted alias y is read as "Y", the case H2 reports for it.
			assertEquals(wrapped.queryTable("select 1 x, 'a' y").getRow(0).getObject("Y"), "a");
			wrapped.close();
			// Closing the wrapper leaves a connection that was passed in open, and the try block
			// closes it.
			assertFalse(raw.isClosed());
		}
	}

	// S5
	@Test
	public void query() {
		SqlConnection conn = createEmp();
		Table tab = conn.queryTable("select * from emp where id >= ? order by id", 2);
		assertEquals(tab.getNumRows(), 2);
		assertEquals(tab.getRecordType().getNames(), List.of("ID", "NAME", "SALARY", "BORN"));
		// Row 1 is id 3, because the query starts at id 2 and is ordered.
		assertEquals(tab.getElem(1, 1), "O'Neil");
		// Id 2 was inserted with a null salary.
		assertNull(tab.getElem(0, 2));

		Record rec = conn.queryRecord(new SqlStatement("select * from emp where id = ?", 1));
		assertEquals(rec.getObject("SALARY"), new BigDecimal("1000.50"));
		// Instants are compared because the zone of the value read back may differ from the one
		// written.
		assertEquals(((ZonedDateTime) rec.getObject("BORN")).toInstant(), ZonedDateTime.parse("1980-02-03T04:05:06Z").toInstant());

		assertEquals(conn.queryValue(new SqlStatement("select count(*) from emp"), Integer.class), Integer.valueOf(3));
		assertEquals(conn.queryObject(new SqlStatement("select name from emp where id = ?", 2)), "Ben");
		// Without a target class, a query that finds no row gives null. With a class, the same
		// query throws.
		assertNull(conn.queryValue(new SqlStatement("select name from emp where id = 9")));
		assertEquals(conn.queryList(new SqlStatement("select name from emp order by id"), String.class), List.of("Anna", "Ben", "O'Neil"));
		Map<Integer, String> map = conn.queryMap(new SqlStatement("select id, name from emp"), Integer.class, String.class);
		assertEquals(map.get(3), "O'Neil");
		assertEquals(SqlConnectionTools.getTableCount(conn, "emp"), 3);
		conn.close();
	}

	/**
	 * Id is filled through its setter and name directly, since name has no setter.
	 */
	public static class Emp {
		int id;
		String name;

		public void setId(int id) {
			this.id = id;
		}
	}

	@Test
	public void queryRules() {
		SqlConnection conn = createEmp();
		// The quoted lower-case aliases match the Java field names.
		Emp emp = conn.queryForRowObject("select id \"id\", name \"name\" from emp where id = ?", Emp.class, 3);
		assertEquals(emp.id, 3);
		assertEquals(emp.name, "O'Neil");
		// The OrEmpty variant gives null when no row matches.
		assertNull(conn.queryForRowObjectOrEmpty("select id \"id\" from emp where id = 9", Emp.class, k -> k));
		// More than one row, and also no row at all in the next call, are errors for a
		// single-object query.
		expectThrows(IllegalArgumentException.class, () -> conn.queryForRowObject("select id \"id\" from emp", Emp.class));
		expectThrows(IllegalArgumentException.class, () -> conn.queryForRowObject("select id \"id\" from emp where id = 9", Emp.class));
		assertEquals(conn.queryForTableObjects("select name \"name\" from emp order by id", Emp.class).get(1).name, "Ben");
		assertEquals(conn.queryForRowValues(new SqlStatement("select id, name from emp where id = 1")), new Object[] { 1, "Anna" });

		// Single value: none, more than one column or row
		expectThrows(EmptyResultDataAccessException.class, () -> conn.queryValue(new SqlStatement("select id from emp where id = 9"), Integer.class));
		// The extra true allows an empty result, which then comes back as null.
		assertNull(conn.queryValue(new SqlStatement("select id from emp where id = 9"), Integer.class, true));
		expectThrows(IllegalArgumentException.class, () -> conn.queryObject(new SqlStatement("select id, name from emp where id = 1")));
		expectThrows(IllegalArgumentException.class, () -> conn.queryObject(new SqlStatement("select id from emp")));
		// Unlike queryValue with a class, queryRecord gives null for an empty result.
		assertNull(conn.queryRecord(new SqlStatement("select * from emp where id = 9")));

		// One inner query per outer row, joined by union all
		Table nested = conn.queryNestedTable(new SqlStatement("select id from emp where id < 3 order by id"),
			new SqlStatement("select name, {ID} * 10 x from emp where id = {ID}"));
		// The outer query yields ids 1 and 2, so {ID} is replaced twice. Row 1 is the inner result
		// for id 2.
		assertEquals(nested.getNumRows(), 2);
		assertEquals(nested.getRow(1).getObject("NAME"), "Ben");

		// Duplicate column labels are made unique
		assertEquals(conn.queryTable("select id, id from emp").getRecordType().getNames().size(), 2);
		conn.close();
	}

	// S6
	@Test
	public void pullQuery() {
		SqlConnection conn = createEmp();
		// The argument 1 selects ids 2 and 3, read one record per call.
		SqlConnection.ResultSetRecordReader reader = conn.pullQuery(new SqlStatement("select id, name from emp where id > ? order by id", 1));
		assertTrue(Modifier.isPublic(reader.getClass().getModifiers()));
		assertEquals(reader.nextRecord().getObject("NAME"), "Ben");
		// Other statements run while the reader is open
		conn.update("update emp set name = 'Anna2' where id = 1");
		assertEquals(reader.nextRecord().getObject("ID"), 3);
		// After the last row the reader returns null.
		assertNull(reader.nextRecord());

		// A reader closed early releases its result set
		reader = conn.pullQuery(new SqlStatement("select * from emp"));
		assertEquals(reader.nextRecord().getNumElems(), 4);
		reader.close();
		// A bad query fails when pullQuery is called, not at the first read.
		expectThrows(DataAccessException.class, () -> conn.pullQuery(new SqlStatement("select * from nosuchtable")));
		// The update made while the first reader was open is visible, because it ran on the same
		// connection.
		assertEquals(conn.queryList(new SqlStatement("select name from emp where id = 1"), String.class), List.of("Anna2"));
		conn.close();
	}

	// S7
	@Test
	public void updateAndTransactions() {
		SqlConnection conn = createEmp();
		// The commit fixes the three rows, so the rollbacks below return to them.
		conn.commit();
		// "id > 1" matches ids 2 and 3, so the count is 2.
		assertEquals(conn.update("update emp set salary = ? where id > ?", new BigDecimal(5), 1), 2);
		Object savepoint = conn.savepoint();
		conn.update("delete from emp");
		conn.rollbackToSavepoint(savepoint);
		// Rolling back to the savepoint undoes only the delete, and the salary update stays.
		assertEquals(SqlConnectionTools.getTableCount(conn, "emp"), 3);
		conn.rollback();
		// The full rollback also undoes the salary update, so id 2's salary is null again.
		assertNull(conn.queryValue(new SqlStatement("select salary from emp where id = 2"), BigDecimal.class));
		conn.update("update emp set salary = 7 where id = 2");
		conn.commit();
		conn.update("update emp set salary = 8 where id = 2");
		conn.rollback();
		// 7 was committed and 8 rolled back. The decimal is read as an Integer.
		assertEquals(conn.queryValue(new SqlStatement("select salary from emp where id = 2"), Integer.class), Integer.valueOf(7));
		// Execute with bind arguments is refused with IllegalArgumentException.
		expectThrows(IllegalArgumentException.class, () -> conn.execute(new SqlStatement("drop table emp where 1 = ?", 1)));
		assertEquals(conn.getSql(new SqlStatement("select * from emp where name = ? and id = ?", "O'Neil", 3)),
			"select * from emp where name = 'O''Neil' and id = 3");
		conn.close();
	}

	@Test
	public void changeGuard() {
		SqlConnection conn = createEmp();
		conn.commit();
		conn.setChangesAllowed(SqlConnection.ChangesAllowed.QUERY_ONLY);
		assertEquals(SqlConnectionTools.getTableCount(conn, "emp"), 3);
		// QUERY_ONLY refuses updates, DDL, inserts, calls and even rollback, each with
		// IllegalStateException, while queries still run.
		expectThrows(IllegalStateException.class, () -> conn.update("delete from emp"));
		expectThrows(IllegalStateException.class, () -> conn.execute("drop table emp"));
		expectThrows(IllegalStateException.class, () -> conn.insertRow("emp", 4, "X", null, null));
		expectThrows(IllegalStateException.class, () -> conn.call("select 1"));
		expectThrows(IllegalStateException.class, () -> conn.rollback());

		conn.setChangesAllowed(SqlConnection.ChangesAllowed.DML_NO_COMMIT);
		conn.update("delete from emp where id = 3");
		// DML_NO_COMMIT lets the delete run but refuses the commit.
		expectThrows(IllegalStateException.class, () -> conn.commit());

		conn.setChangesAllowed(SqlConnection.ChangesAllowed.DML);
		conn.commit();
		// DML allows the commit but still refuses DDL.
		expectThrows(IllegalStateException.class, () -> conn.execute("drop table emp"));
		// The delete of id 3 was committed under DML, so two rows remain.
		assertEquals(SqlConnectionTools.getTableCount(conn, "emp"), 2);
		conn.close();
	}

	@Test
	public void autoCommit() {
		SqlConnection conn = createEmp();
		conn.setAutoCommit(true);
		conn.update("delete from emp where id = 3");
		// The table has emp's columns and no rows, so one row is added and id 4 is set in column
		// 0.
		Table tab = conn.getTableForRows("emp");
		tab.addRow();
		tab.setElem(0, 0, 4);
		conn.insertTable("emp", tab);
		conn.setAutoCommit(false);
		conn.rollback();
		// With auto-commit, the delete and the insert were committed at once, so the rollback
		// changes nothing: 3 - 1 + 1 = 3.
		assertEquals(SqlConnectionTools.getTableCount(conn, "emp"), 3);
		conn.close();
	}

	@Test
	public void callPostgres() {
		SqlConnection conn = TestDbs.pgSchema();
		try {
			// The function returns its result through an OUT parameter, which callWithParams reads
			// back into params.
			conn.execute("create function add_one(a integer, out b integer) as 'select a + 1' language sql");
			conn.execute("create function twice(a integer) returns integer as 'select 2 * a' language sql");
			SqlParams params = new SqlParams().paramIn(41).paramOut(Integer.class);
			conn.callWithParams("add_one", params);
			// Index 1 is the OUT parameter registered after the IN value, and it holds 41 + 1.
			assertEquals(params.getParam(1).getValue(), 42);
			assertEquals(conn.callForInt("twice", 21), 42);
			assertEquals(conn.callForObject("twice", Integer.class, 4), 8);
		} finally {
			TestDbs.dropPg(conn);
		}
	}

	@Test
	public void callHsql() {
		SqlConnection conn = TestDbs.hsql();
		conn.execute("create table log (n integer)");
		// incr adds a to b in place and returns a * 10 in c.
		conn.execute("create procedure incr(in a integer, inout b integer, out c integer) begin atomic set b = b + a; set c = a * 10; end");
		conn.execute("create procedure logit(in a integer) modifies sql data begin atomic insert into log values (a); end");
		SqlParams params = new SqlParams().paramIn(2).paramInOut(5).paramOut(Integer.class);
		conn.callWithParams("incr", params);
		// The input values 2 and 5 give b = 7 and c = 20.
		assertEquals(params.getParamValues(), new Object[] { 2, 7, 20 });
		params = new SqlParams().paramIn(null).paramInOut(5).paramOut(Integer.class);
		conn.callWithParams("incr", params);
		// With a null in, both results are null, and the IN slot reads back as null.
		assertEquals(params.getParamValues(), new Object[] { null, null, null });
		conn.call("logit", 3);
		conn.call("logit", 2);
		// The rows were logged as 3 then 2, and the order by returns them ascending.
		assertEquals(conn.queryList(new SqlStatement("select n from log order by n"), Integer.class), List.of(2, 3));
		conn.close();
	}

	// S8
	@Test
	public void rows() {
		SqlConnection conn = createEmp();
		assertTrue(conn.insertRowIf("emp", 4, "Dora", null, null));
		// The second insert of id 4 breaks the PK, so insertRowIf returns false.
		assertFalse(conn.insertRowIf("emp", 4, "Dora", null, null));

		// The record has emp's columns with all values empty. Salary and born stay null when it is
		// inserted.
		Record rec = conn.getRecordForRows("emp");
		assertEquals(rec.getRecordType().getNames(), List.of("ID", "NAME", "SALARY", "BORN"));
		rec.setObject(0, 5);
		rec.setObject(1, "Eva");
		conn.insertRow("emp", rec);
		// The highest id is now 5, so the next is 6.
		assertEquals(conn.getNextInt("emp", "id"), 6);

		Table tab = conn.getTableForRows("emp");
		tab.addRow();
		tab.setElem(0, 0, 6);
		tab.setElem(0, 2, new BigDecimal("1.25"));
		conn.insertTable("emp", tab);
		// A single-field record serves as the key of the query.
		assertEquals(conn.queryTable("emp", key(6)).getElem(0, 2), new BigDecimal("1.25"));

		// Update by key record, by key table and by PK from the schema
		assertEquals(conn.updateRow("emp", key(5), values("NAME", "Eve")), 1);
		Table keys = new Table(key(1).getRecordType());
		keys.addRow(key(1));
		keys.addRow(key(2));
		// The key table holds ids 1 and 2, so two rows are updated.
		assertEquals(conn.updateRows("emp", keys, values("SALARY", new BigDecimal(3))), 2);
		// The lower-case aliases name the columns that updateTable writes back.
		Table upd = conn.queryTable("select id \"id\", name \"name\" from emp where id in (3, 4)");
		upd.setElem(0, 1, "Olaf");
		upd.setElem(1, 1, null);
		assertEquals(conn.updateTable("emp", upd), 2);
		assertEquals(conn.queryList(new SqlStatement("select name from emp order by id"), String.class),
			java.util.Arrays.asList("Anna", "Ben", "Olaf", null, "Eve", null));
		assertEquals(conn.queryTable("emp", keys).getNumRows(), 2);
		assertEquals(conn.selectRow("emp", key(3)).getObject("NAME"), "Olaf");
		// Only the names in the values record are selected, so the result has just NAME.
		assertEquals(conn.queryCols("emp", false, values("NAME", null), key(3)).getRecordType().getNames(), List.of("NAME"));

		// Delete by key record and key table
		assertEquals(conn.deleteRow("emp", key(5)), 1);
		assertEquals(conn.deleteRows("emp", keys), 2);
		// Id 5 was deleted first, then ids 1 and 2 from the key table, which leaves 3, 4 and 6.
		assertEquals(conn.queryList(new SqlStatement("select id from emp order by id"), Integer.class), List.of(3, 4, 6));

		// The table name is upper-cased and the value becomes a placeholder.
		assertEquals(conn.getSqlInsertRow("emp", values("NAME", "X")).getSql(), "insert into EMP(NAME) values (?)");
		// Unlike getSqlInsertRow, this form writes the value inline.
		assertEquals(conn.getSqlInsert("emp", key(7)), "insert into EMP (ID) values (7)");
		conn.close();
	}

	/**
	 * The one-field ID record is used as a row key by the row helpers.
	 */
	static Record key(int id) {
		return values("ID", id);
	}

	/**
	 * Builds a one-field record that serves as a key, a set of new values or a column selection.
	 */
	static Record values(String name, Object value) {
		Record rec = new Record();
		rec.addField(name, value);
		return rec;
	}
}
