/*
 * Tests copying a query result into a new or an existing table on another connection, copying a
 * whole schema with rows and keys, and clearing a schema. Each test opens its connections from
 * TestDbs and drops or closes them at the end.
 */
package org.zalsario.brownies.sql;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.List;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.primitive.ByteGapList;
import org.zalsario.brownies.core.values.Table;
import org.zalsario.brownies.sql.SqlConnection.TableType;
import org.zalsario.brownies.sql.model.DbSchema;

/**
 * Copy query results and schemas between databases, clear a schema (jobs S14, S15).
 */
public class CopyTest {

	static SqlConnection h2WithItems() {
		SqlConnection h2 = TestDbs.h2();
		// The columns cover integer, text, decimal, floating point, timestamp, boolean, clob and
		// blob; row 1 fills all of them and row 2 leaves all but id and name null, so the copy is
		// checked with values and with nulls.
		h2.execute("create table item (id integer primary key, name varchar(20) not null, price decimal(8,2), weight double, "
			+ "sold timestamp, ok boolean, note clob, data blob)");
		h2.update("insert into item values (?, ?, ?, ?, ?, ?, ?, ?)", 1, "Nut", new BigDecimal("0.25"), 1.5,
			ZonedDateTime.parse("2020-01-02T03:04:05Z"), true, "long text", ByteGapList.create((byte) 1, (byte) 0xAB));
		h2.update("insert into item values (?, ?, ?, ?, ?, ?, ?, ?)", 2, "Bolt", null, null, null, null, null, null);
		return h2;
	}

	// S14
	@Test
	public void copyTable() {
		SqlConnection h2 = h2WithItems();
		SqlConnection pg = TestDbs.pgSchema();
		SqlConnection maria = TestDbs.mariadb();
		String mariaTable = TestDbs.uniqueName("item_copy");
		try {
			// Passing true creates the target table, as item_copy does not yet exist on pg;
			// copyRules passes false to append to an existing one.
			h2.copyTable(pg, "item_copy", true, h2.getSqlSelectTable("item", false));
			pg.commit();
			Table src = h2.queryTable("select * from item order by id");
			Table dst = pg.queryTable("select * from item_copy order by id");
			assertEquals(dst.getNumRows(), 2);
			for (int c = 0; c < src.getNumCols(); c++) {
				// Compares column by column, with the column name as message, so a failure names
				// the column whose values differ after the copy.
				assertEquals(dst.getCol(c), src.getCol(c), src.getColName(c));
			}
			// MariaDB names are case-sensitive: the table is created as named
			h2.copyTable(maria, mariaTable, true, h2.getSqlSelectTable("item", false));
			assertEquals(maria.queryValue(new SqlStatement("select count(*) from " + mariaTable), Integer.class), Integer.valueOf(2));
		} finally {
			// Cleanup runs even when an assertion fails, so the test databases do not keep the
			// copied tables.
			h2.close();
			TestDbs.dropPg(pg);
			maria.execute("drop table if exists " + mariaTable);
			maria.close();
		}
	}

	// S15
	@Test
	public void copyAndClearSchema() {
		SqlConnection src = TestDbs.pgSchema();
		SqlConnection dst = TestDbs.pgSchema();
		try {
			DependenciesTest.create(src);
			// setTargetConnection returns the CopySchemaTask, so the chain can go on with
			// setConnection and end in its run.
			SqlConnection.copySchema().setTargetConnection(dst).setConnection(src).run();
			dst.commit();
			DbSchema schema = dst.getSchema();
			// With false, each table comes before the tables it references: task references emp,
			// and emp references dept.
			assertEquals(schema.getTableNamesByDependency(false), List.of("task", "emp", "dept"));
			// Keys as in the source; the metadata queries see only the current schema
			assertEquals(schema.getTable("emp").toString(), "Table emp {\n\tPK emp_pkey: id\n"
				+ "\tFK emp_boss_fk: emp(boss_id) -> emp(id)\n\tFK emp_dept_fk: emp(dept_id) -> dept(id)\n"
				+ "\tRefFK emp_boss_fk: emp(boss_id) -> emp(id)\n\tRefFK task_emp_fk: task(emp_id) -> emp(id)\n"
				+ "\tColumns: [id, dept_id, boss_id]\n}");
			assertEquals(dst.queryTable("select * from emp order by id").toString(), src.queryTable("select * from emp order by id").toString());

			// Clearing dst must leave src untouched, which the last assertion checks.
			dst.clearSchema().run();
			dst.commit();
			assertEquals(dst.getTables(TableType.TABLE), List.of());
			assertEquals(src.getTables(TableType.TABLE), List.of("dept", "emp", "task"));
		} finally {
			TestDbs.dropPg(src);
			TestDbs.dropPg(dst);
		}
	}

	static List<Object> ids(SqlConnection conn, String table) {
		return DependenciesTest.ids(conn, table);
	}

	@Test
	public void copyRules() {
		SqlConnection src = TestDbs.h2();
		SqlConnection dst = TestDbs.hsql();
		DependenciesTest.create(src);
		// Employee 10 refers to 30, which comes after it: the FKs are created after the rows
		src.execute("insert into emp values (30, 2, null)");
		src.execute("update emp set boss_id = 30 where id = 10");
		src.commit();
		// Sets the batch size of the source to 2, below the four emp rows that are copied.
		src.batchSize = 2;
		SqlConnection.copySchema().setTargetConnection(dst).setConnection(src).run();
		dst.commit();
		assertEquals(ids(dst, "emp"), List.of(10, 11, 20, 30));
		// Deleting employee 30 fails because employee 10 references it, which shows the foreign
		// keys exist on the target.
		expectThrows(RuntimeException.class, () -> dst.execute("delete from emp where id = 30"));
		dst.rollback();

		// Into a table of another name, appending to its rows
		src.copyTable(dst, "emp2", true, src.getSqlSelectTable("emp", true));
		// Appends only the rows with an id above 20, i.e. employee 30, so emp2 ends with 30 twice.
		src.copyTable(dst, "emp2", false, new SqlStatement("select * from emp where id > ?", 20));
		assertEquals(ids(dst, "emp2"), List.of(10, 11, 20, 30, 30));
		src.close();
		dst.close();
	}
}
