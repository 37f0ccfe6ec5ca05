/*
 * Checks the schema model against H2, HSQLDB and PostgreSQL: reading tables, views, keys and FKs
 * from a live database, creating tables from a model built by hand or from record types, dropping
 * tables, and finding key violations in plain tables. The parameterized tests get each connection
 * from the dbs provider and run through withDb, which releases the database even when an assertion
 * fails. Name comparisons go through n, because stored identifier case depends on the dialect.
 * keyChecks uses H2 only and tables without any constraints.
 */
package org.zalsario.brownies.sql;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;
import org.zalsario.brownies.core.types.StringType;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.core.values.RecordTypeBuilder;
import org.zalsario.brownies.core.values.Table;
import org.zalsario.brownies.sql.SqlConnection.DbType;
import org.zalsario.brownies.sql.SqlConnection.TableType;
import org.zalsario.brownies.sql.model.Column;
import org.zalsario.brownies.sql.model.DbSchema;
import org.zalsario.brownies.sql.model.DbTable;
import org.zalsario.brownies.sql.model.DbView;
import org.zalsario.brownies.sql.model.ForeignKey;
import org.zalsario.brownies.sql.model.PrimaryKey;
import org.zalsario.brownies.sql.model.UniqueKey;

/**
 * Schema model read from and written to H2, HSQLDB and PostgreSQL (jobs S9, S10, S13).
 */
public class SchemaTest {

	/**
	 * Each test that names this provider runs three times, once per database. The label is passed
	 * as the test's first argument.
	 */
	@DataProvider
	public Object[][] dbs() {
		Supplier<SqlConnection> h2 = TestDbs::h2;
		Supplier<SqlConnection> hsql = TestDbs::hsql;
		Supplier<SqlConnection> pg = TestDbs::pgSchema;
		return new Object[][] { { "h2", h2 }, { "hsql", hsql }, { "pg", pg } };
	}

	/**
	 * The finally block always runs. A PostgreSQL connection is handed to TestDbs.dropPg, and any
	 * other connection is closed.
	 */
	static void withDb(Supplier<SqlConnection> db, Consumer<SqlConnection> test) {
		SqlConnection conn = db.get();
		try {
			test.accept(conn);
		} finally {
			if (conn instanceof org.zalsario.brownies.sql.dialect.PostgresSqlConnection) {
				TestDbs.dropPg(conn);
			} else {
				conn.close();
			}
		}
	}

	/** Names as the dialect stores them. */
	static String n(SqlConnection conn, String name) {
		return conn.getArgName(name);
	}

	/**
	 * Dept has a PK and a two-column UK over code and sub. Emp has a named PK, an FK to dept and a
	 * self FK for the boss. The view joins the two tables.
	 */
	static final String[] DDL = {
		"create table dept (id integer primary key, code varchar(5) not null, sub integer not null, name varchar(30), constraint dept_uk unique (code, sub))",
		"create table emp (id integer not null, dept_id integer, boss_id integer, salary decimal(8,2), constraint emp_pk primary key (id), "
			+ "constraint emp_dept_fk foreign key (dept_id) references dept (id), constraint emp_boss_fk foreign key (boss_id) references emp (id))",
		"create view emp_v as select e.id, d.name from emp e join dept d on e.dept_id = d.id",
	};

	// S9
	@Test(dataProvider = "dbs")
	public void readSchema(String name, Supplier<SqlConnection> db) {
		withDb(db, conn -> {
			for (String ddl : DDL) {
				conn.execute(ddl);
			}
			DbSchema schema = conn.getSchema();
			// The view is listed together with the two tables.
			assertEquals(schema.getTableViews().getDistinctKeys1(), java.util.Set.of(n(conn, "dept"), n(conn, "emp"), n(conn, "emp_v")));
			assertTrue(schema.getTable(n(conn, "emp_v")) instanceof DbView);
			assertEquals(conn.getTableType("emp_v"), TableType.VIEW);
			assertEquals(conn.getTables(TableType.TABLE), List.of(n(conn, "dept"), n(conn, "emp")));
			assertEquals(conn.getTables(TableType.VIEW), List.of(n(conn, "emp_v")));

			DbTable dept = schema.getTable(n(conn, "dept"));
			assertEquals(dept.getPrimaryKey().getNames(), List.of(n(conn, "id")));
			UniqueKey uk = dept.getUniqueKeys().get(0);
			assertEquals(uk.getNames(), List.of(n(conn, "code"), n(conn, "sub")));
			// The varchar(30) length comes through as the maximum length of the Java string type.
			assertEquals(((StringType) dept.getColumns().getByKey1(n(conn, "name")).getDbType().getJavaType()).getMaxLength(), 30);

			DbTable emp = schema.getTable(n(conn, "emp"));
			assertEquals(emp.getForeignKeys().size(), 2);
			// The match uses ==, which relies on the FK pointing to the same DbTable instance that
			// the schema returns for dept.
			ForeignKey deptFk = emp.getForeignKeys().getIf(fk -> fk.getRefTable() == dept);
			assertEquals(deptFk.getNames(), List.of(n(conn, "dept_id")));
			assertEquals(deptFk.getRefNames(), List.of(n(conn, "id")));
			// The self FK is not listed here, because it references emp and not dept.
			assertEquals(dept.getRefForeignKeys(), List.of(deptFk));
			assertEquals(emp.getColumns().getByKey1(n(conn, "salary")).getDbType().getJavaType().getObjectType(), BigDecimal.class);
			assertEquals(conn.getColumns("emp_v"), List.of(n(conn, "id"), n(conn, "name")));
			assertEquals(conn.getPkColumns("emp"), List.of(n(conn, "id")));
			// Asking for the columns of an unknown table fails instead of returning an empty list.
			expectThrows(IllegalArgumentException.class, () -> conn.getColumns("nosuch"));

			// Dependencies: referencing tables before referenced ones
			assertEquals(schema.getTableNamesByDependency(false), List.of(n(conn, "emp"), n(conn, "dept")));
			assertEquals(conn.getDependentDescendantTables(n(conn, "dept"), false), List.of(n(conn, "emp")));
			// The five constraints are dept's PK and UK, emp's PK, and emp's two FKs.
			assertEquals(schema.getConstraints().size(), 5);

			// Single table, without FKs
			DbTable single = conn.querySchemaForTable(n(conn, "dept"));
			assertEquals(single.getUniqueKeys().size(), 1);
			// A table read on its own is not attached to any schema.
			assertNull(single.getSchema());
		});
	}

	/** Model of the DDL above, built by hand, with Java types only. */
	static DbSchema createModel() {
		// The model differs from the DDL: dept has no sub column and its UK covers code only, and
		// emp has no boss_id column or self FK.
		DbTable dept = new DbTable("DEPT");
		Column deptId = new Column("ID", new DbType(Type.INTEGER_TYPE));
		Column code = new Column("CODE", new DbType(StringType.create(5, false)));
		dept.getColumns().add(deptId);
		dept.getColumns().add(code);
		dept.getColumns().add(new Column("NAME", new DbType(StringType.create(30, true))));
		PrimaryKey pk = new PrimaryKey("DEPT_PK");
		pk.setColumns(List.of(deptId));
		dept.setPrimaryKey(pk);
		UniqueKey uk = new UniqueKey("DEPT_UK");
		uk.setColumns(List.of(code));
		// The PK is set directly, and the UK goes into the general constraint list.
		dept.getConstraints().add(uk);

		DbTable emp = new DbTable("EMP");
		Column empId = new Column("ID", new DbType(Type.INTEGER_TYPE));
		Column empDept = new Column("DEPT_ID", new DbType(Type.INTEGER_TYPE));
		emp.getColumns().add(empId);
		emp.getColumns().add(empDept);
		emp.getColumns().add(new Column("SALARY", new DbType(Type.BIG_DECIMAL_TYPE)));
		PrimaryKey empPk = new PrimaryKey("EMP_PK");
		empPk.setColumns(List.of(empId));
		emp.setPrimaryKey(empPk);
		ForeignKey fk = new ForeignKey("EMP_DEPT_FK");
		// The FK pairs emp's DEPT_ID with dept's own ID column object, which is how the FK refers
		// to dept.
		fk.setColumns(List.of(empDept), List.of(deptId));
		emp.getConstraints().add(fk);

		DbSchema schema = new DbSchema("model");
		schema.getTableViews().add(emp);
		schema.getTableViews().add(dept);
		return schema;
	}

	// S10
	@Test(dataProvider = "dbs")
	public void createAndDrop(String name, Supplier<SqlConnection> db) {
		withDb(db, conn -> {
			conn.createAllTables(createModel(), true, true, true);
			// The values follow the model's column order for dept: ID, CODE, NAME.
			conn.insertRow("dept", 1, "D1", "First");
			conn.insertRow("emp", 10, 1, new BigDecimal("1.5"));
			conn.commit();
			// The FK refuses an unknown department, the UK a second code
			assertFalse(conn.insertRowIf("emp", 11, 2, null));
			conn.rollback();
			// "D1" is already used, and the UK on code rejects it even though the id is new.
			assertFalse(conn.insertRowIf("dept", 2, "D1", null));
			conn.rollback();

			DbSchema schema = conn.querySchema(false);
			DbTable emp = schema.getTable(n(conn, "emp"));
			assertEquals(emp.getForeignKeys().get(0).getRefTable().getName(), n(conn, "dept"));
			// The UK read back covers code alone, as in the model.
			assertEquals(schema.getTable(n(conn, "dept")).getUniqueKeys().get(0).getNames(), List.of(n(conn, "code")));

			// From a record type, with an id column, and from a table with its rows
			RecordTypeBuilder rtb = new RecordTypeBuilder().add("TXT", StringType.create(10, true)).add("NUM", Type.intType);
			conn.createTable("t1", rtb.toRecordType(), true);
			// Three values: the id column added by the flag, then TXT and NUM.
			conn.insertRow("t1", 1, "a", 2);
			Table rows = conn.queryTable("select * from t1");
			// The second table takes its columns from the queried table, and its rows according to
			// the comment above.
			conn.createTable("t2", rows);
			conn.commit();
			// Column 1 of the selection is num, which holds the 2 inserted into t1.
			assertEquals(conn.queryTable("select txt, num from t2").getRow(0).getObject(1), 2);
			expectThrows(RuntimeException.class, () -> conn.insertRow("t1", 2, "a", null));
			conn.rollback();

			conn.truncateTable("t2");
			conn.deleteTable("t1");
			// Truncate empties t2 and deleteTable empties t1, so both counts are 0.
			assertEquals(SqlConnectionTools.getTableCount(conn, "t1") + SqlConnectionTools.getTableCount(conn, "t2"), 0);
			conn.dropTable("t2");
			// Calling this on a table that was just dropped is expected not to throw.
			conn.dropTableIfExists("t2");
			assertNull(conn.getTableType("t2"));
			conn.commit();

			// dept is referenced: dropping it alone fails, with cascade its FKs go first
			expectThrows(RuntimeException.class, () -> conn.dropTable(n(conn, "dept")));
			conn.rollback();
			conn.dropTables(List.of("dept"), true);
			assertNull(conn.getTableType("dept"));
			// With the FK gone, dept_id 99 no longer needs a matching dept.
			conn.insertRow("emp", 12, 99, null);
			conn.dropAllTables();
			assertEquals(conn.getTables(TableType.TABLE), List.of());
		});
	}

	// S13
	@Test
	public void keyChecks() {
		SqlConnection conn = TestDbs.h2();
		conn.execute("create table p (id integer)");
		conn.execute("create table c (id integer, p_id integer)");
		// The values to insert into p are a duplicate 1, a single 2 and two nulls.
		for (Integer id : new Integer[] { 1, 1, 2, null, null }) {
			conn.insertRow("p", id);
		}
		conn.insertRow("c", 1, 1);
		conn.insertRow("c", 2, 3);
		conn.insertRow("c", 3, null);

		// Only 1 is reported. The two nulls are not counted as duplicates of each other.
		assertEquals(conn.getNonUniqueKeyValues("p", List.of("id")).getCol(0), List.of(1));
		Table nonPk = conn.getNonPrimaryKeyValues("p", List.of("id"));
		// The PK check on the same data is expected to report two rows.
		assertEquals(nonPk.getNumRows(), 2);
		// Child values 1 and null pass, and only 3, which has no parent, is reported.
		assertEquals(conn.getNonForeignKeyValues("c", List.of("p_id"), "p", List.of("id")).getCol(0), List.of(3));
		// A null result means no violation. The ids 1, 2 and 3 in c are unique.
		assertNull(conn.getNonUniqueKeyValues("c", List.of("id")));
		assertNull(conn.getNonPrimaryKeyValues("c", List.of("id")));
		assertNull(conn.getNonUniqueKeyValues("c", List.of()));
		// An empty list of referenced columns is refused with IllegalArgumentException, whereas
		// the empty list in the unique check above gives null.
		expectThrows(IllegalArgumentException.class, () -> conn.getNonForeignKeyValues("c", List.of("p_id"), "p", List.of()));
		conn.close();
	}
}
