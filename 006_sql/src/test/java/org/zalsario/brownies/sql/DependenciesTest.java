/*
 * Tests how foreign-key dependencies are walked over a small fixture on each database that the
 * SchemaTest data provider supplies. The fixture has departments, employees with a second FK to
 * their own table for the boss, and tasks. Each test runs inside SchemaTest.withDb, loads the
 * fixture with create, and then checks several things: table orderings, parent and child rows
 * found through DbTableTools, join SQL built from the FKs, and cascading or set-null deletes.
 * Results are flattened by rows and ids into plain lists, so one expected value fits every
 * dialect. Table and column names go through n before schema lookups.
 */
package org.zalsario.brownies.sql;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.List;
import java.util.function.Supplier;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.core.values.Table;
import org.zalsario.brownies.sql.model.DbSchema;
import org.zalsario.brownies.sql.model.DbTable;
import org.zalsario.brownies.sql.model.DbTableTools;
import org.zalsario.brownies.sql.model.DbTableTools.ColType;
import org.zalsario.brownies.sql.model.DbTableTools.TableRows;
import org.zalsario.brownies.sql.parser.TableQuery;

/**
 * FK dependencies between tables and rows, cascades (job S12).
 */
public class DependenciesTest {

	/**
	 * Emp 20 is inserted before emp 11 because 11 names 20 as its boss, and the self FK needs the
	 * referenced row to exist first. The resulting graph: dept 1 has emps 10 and 11, dept 2 has
	 * emp 20, task 100 belongs to emp 11 and task 101 to emp 20.
	 */
	static final String[] DDL = {
		"create table dept (id integer primary key, name varchar(20))",
		"create table emp (id integer primary key, dept_id integer, boss_id integer, "
			+ "constraint emp_dept_fk foreign key (dept_id) references dept (id), constraint emp_boss_fk foreign key (boss_id) references emp (id))",
		"create table task (id integer primary key, emp_id integer not null, constraint task_emp_fk foreign key (emp_id) references emp (id))",
		"insert into dept values (1, 'A')", "insert into dept values (2, 'B')",
		"insert into emp values (20, 2, null)", "insert into emp values (10, 1, null)", "insert into emp values (11, 1, 20)",
		"insert into task values (100, 11)", "insert into task values (101, 20)",
	};

	/**
	 * The commit makes the fixture survive the rollback calls that tests make later, such as the
	 * one after the boss cycle in dependencyRules.
	 */
	static void create(SqlConnection conn) {
		for (String sql : DDL) {
			conn.execute(sql);
		}
		conn.commit();
	}

	/**
	 * Gives the table or column name in the form this connection expects for schema lookups and
	 * table lists, so one expected list works on all dialects.
	 */
	static String n(SqlConnection conn, String name) {
		return conn.getArgName(name);
	}

	/** Table and its rows' first column, e.g. "EMP[10, 11]" */
	static List<String> rows(List<TableRows> trs) {
		List<String> strs = GapList.create();
		for (TableRows tr : trs) {
			// Upper-casing the table name makes the label independent of dialect case, and the
			// column list prints as "[10, 11]", which gives labels such as "EMP[10, 11]".
			strs.add(tr.getDbTable().getName().toUpperCase() + tr.getRows().getCol(0));
		}
		return strs;
	}

	static List<Object> ids(SqlConnection conn, String table) {
		// Sorting by id keeps the list comparison independent of the order in which rows are
		// stored.
		return conn.queryTable("select id from " + table + " order by id").getCol(0);
	}

	// S12
	@Test(dataProvider = "dbs", dataProviderClass = SchemaTest.class)
	public void cascade(String name, Supplier<SqlConnection> db) {
		SchemaTest.withDb(db, conn -> {
			create(conn);
			// Descendants of dept are listed level by level: emp references dept, and task
			// references emp. Ancestors of task come in the reverse direction.
			assertEquals(conn.getDependentDescendantTables(n(conn, "dept"), false), List.of(n(conn, "emp"), n(conn, "task")));
			assertEquals(conn.getDependentAncestorTables(n(conn, "task"), false), List.of(n(conn, "emp"), n(conn, "dept")));

			DbTableTools tools = new DbTableTools(conn).setSource(new TableQuery().setFrom("dept").setWhere("id = 1"));
			// Passing true puts the source rows themselves first as "DEPT[1]", followed by the
			// employees of dept 1.
			assertEquals(rows(tools.getChildren(true)), List.of("DEPT[1]", "EMP[10, 11]"));
			tools.setSource(new TableQuery().setFrom("task").setWhere("id = 100"));
			// Only the direct parent is expected: task 100 points to emp 11, and neither emp 11's
			// department nor its boss is followed.
			assertEquals(rows(tools.getParents(false)), List.of("EMP[11]"));
			DbTable dept = conn.getSchema().getTable(n(conn, "dept"));
			// Two single-row sources, for dept 1 and dept 2, are combined. Their children are all
			// three employees, and tasks are not included because getChildren goes one level only.
			tools.setSource(List.of(DbTableTools.queryPkCols(conn, dept, "id = 1"), DbTableTools.queryPkCols(conn, dept, "id = 2")));
			assertEquals(rows(tools.getChildren(false)), List.of("EMP[10, 11, 20]"));

			// Two levels down: the employees of dept 1 and their tasks
			new DbTableTools(conn).setSource(new TableQuery().setFrom("dept").setWhere("id = 1")).deleteCascade();
			// After the cascade, dept 2, its emp 20 and that employee's task 101 are the only rows
			// left.
			conn.commit();
			assertEquals(ids(conn, "dept"), List.of(2));
			assertEquals(ids(conn, "emp"), List.of(20));
			assertEquals(ids(conn, "task"), List.of(101));
		});
	}

	@Test(dataProvider = "dbs", dataProviderClass = SchemaTest.class)
	public void dependencyRules(String name, Supplier<SqlConnection> db) {
		SchemaTest.withDb(db, conn -> {
			create(conn);
			DbSchema schema = conn.getSchema();
			DbTable emp = schema.getTable(n(conn, "emp"));
			DbTable dept = schema.getTable(n(conn, "dept"));

			// Joins follow the FK path in either direction, the intermediate table included
			assertEquals(conn.getSqlJoinCondition("dept", "emp"), conn.getSqlJoinCondition("emp", "dept"));
			// Dept and task have no direct FK, so no condition exists between them.
			assertNull(conn.getSqlJoinCondition("dept", "task"));
			Table joined = conn.queryTable(conn.getSqlSelectTableJoined("dept", "task"));
			assertEquals(joined.getNumRows(), 2);
			// Seven columns are dept's 2, emp's 3 and task's 2. The two rows are task 100 (emp 11,
			// dept 1) and task 101 (emp 20, dept 2).
			assertEquals(joined.getNumCols(), 7);
			// A table that does not exist is refused with IllegalArgumentException rather than a
			// null join.
			expectThrows(IllegalArgumentException.class, () -> conn.getSqlSelectTableJoined("dept", "nosuch"));

			// Rows along the self FK, downwards from the boss and upwards from the employee
			Table where = new Table();
			where.addCol(n(conn, "id"), Type.INTEGER_TYPE, List.of(20));
			// Passing true follows the boss FK downwards from boss 20 to emp 11, which reports to
			// it. The start row comes first.
			assertEquals(conn.getDependentRows(emp, where, true).getCol(0), List.of(20, 11));
			where.setElem(0, 0, 11);
			// Passing false goes upwards from emp 11 to its boss 20.
			assertEquals(conn.getDependentRows(emp, where, false).getCol(0), List.of(11, 20));
			// A cycle of bosses ends where it started: 20 reports to 11, which reports to 20
			conn.update("update emp set boss_id = 11 where id = 20");
			// From 11 the walk reaches 20, and then 11 again. The row is not repeated, so the
			// result is unchanged.
			assertEquals(conn.getDependentRows(emp, where, false).getCol(0), List.of(11, 20));
			conn.rollback();
			// Dept has no FK to its own table, and null is expected here rather than a table.
			assertNull(conn.getDependentRows(dept, where, true));

			assertTrue(DbTableTools.hasSelfFk(emp));
			assertEquals(DbTableTools.getSelfReferencingFks(emp).size(), 1);
			assertEquals(DbTableTools.getColType(emp.getColumns().getByKey1(n(conn, "id"))), ColType.PK);
			assertEquals(DbTableTools.getColType(emp.getColumns().getByKey1(n(conn, "boss_id"))), ColType.FK);
			assertEquals(DbTableTools.getColType(dept.getColumns().getByKey1(n(conn, "name"))), ColType.DATA);

			// Ancestors: FK columns are fetched as needed; the self FK adds boss 20 and its dept
			DbTableTools tools = new DbTableTools(conn).setSource(new TableQuery().setFrom("task").setWhere("id = 100"));
			// Emp 11 is found from task 100, and boss 20 through the self FK. Then dept 1 of emp
			// 11 and dept 2 of emp 20 follow.
			assertEquals(rows(tools.getAncestors(false)), List.of("EMP[11, 20]", "DEPT[1, 2]"));

			// Set null: the children of dept 2 lose their reference, then dept 2 goes
			tools.setSource(List.of(DbTableTools.queryPkCols(conn, dept, "id = 2")));
			tools.deleteSetNull();
			assertEquals(ids(conn, "dept"), List.of(1));
			// Emp 20 still exists, and its dept_id has been set to null.
			assertNull(conn.queryValue(new SqlStatement("select dept_id from emp where id = 20"), Integer.class));
			// Emps 10 and 11 lose their dept_id in the same way, and dept 1 is deleted after them.
			tools.setSource(new TableQuery().setFrom("dept").setWhere("id = 1")).deleteSetNull();
			assertEquals(ids(conn, "dept"), List.of());

			// Emp 11 is reached again through its boss 20 and deleted before it
			tools.setSource(new TableQuery().setFrom("emp").setWhere("id = 20")).deleteCascade();
			// Tasks 100 and 101 must go as well, because task.emp_id is not null. Only emp 10,
			// which has no boss, remains.
			assertEquals(ids(conn, "emp"), List.of(10));
		});
	}
}
