/*
 * Exercises QuerySet, which runs parameterized queries against a source connection, keeps each
 * result table, writes the set with its data to a JSON file, reads it back and applies the rows to
 * a target database. Queries name parameters as {NAME}, which must have values before query runs.
 * What apply does depends on create, delete and update modes and on statements run before and
 * after it. Sources are H2 connections from TestDbs, and one test applies to a connection from
 * TestDbs.pgSchema, which dropPg removes afterwards.
 */
package org.zalsario.brownies.sql.queryset;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.util.List;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.primitive.ByteGapList;
import org.zalsario.brownies.core.types.NumberType;
import org.zalsario.brownies.core.types.StringType;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.core.values.Field;
import org.zalsario.brownies.core.values.Table;
import org.zalsario.brownies.sql.SqlConnection;
import org.zalsario.brownies.sql.SqlStatement;
import org.zalsario.brownies.sql.TestDbs;
import org.zalsario.brownies.sql.queryset.QuerySet.CreateMode;
import org.zalsario.brownies.sql.queryset.QuerySet.DeleteMode;
import org.zalsario.brownies.sql.queryset.QuerySet.UpdateMode;

/**
 * Query sets: query, save to a file, load, apply to a database (job S18).
 */
public class QuerySetTest {

	/**
	 * emp references dept and also itself through boss_id, so inserted rows must satisfy both
	 * foreign keys.
	 */
	static final String[] DDL = {
		"create table dept (id integer primary key, name varchar(20) not null)",
		"create table emp (id integer primary key, dept_id integer, boss_id integer, salary decimal(8,2), "
			+ "constraint emp_dept_fk foreign key (dept_id) references dept (id), constraint emp_boss_fk foreign key (boss_id) references emp (id))",
	};

	/**
	 * Runs the DDL on any connection and returns that connection, so source and target get the
	 * same schema.
	 */
	static SqlConnection create(SqlConnection conn) {
		for (String sql : DDL) {
			conn.execute(sql);
		}
		return conn;
	}

	/**
	 * Employee 30 goes in before employee 10 because 10's boss_id points to 30; the reverse order
	 * would violate emp_boss_fk.
	 */
	static SqlConnection source() {
		SqlConnection conn = create(TestDbs.h2());
		conn.insertRow("dept", 1, "A");
		conn.insertRow("dept", 2, "B");
		conn.insertRow("emp", 30, 1, null, "3000.50");
		conn.insertRow("emp", 10, 1, 30, "1000");
		conn.insertRow("emp", 20, 2, null, null);
		conn.commit();
		return conn;
	}

	static String rows(SqlConnection conn, String table) {
		// Ordering by id makes row order fixed, and lower-casing the text means expected strings
		// write data such as 'A' as "a".
		return conn.queryTable("select * from " + table + " order by id").toString().toLowerCase();
	}

	// S18
	@Test
	public void queryApply() throws IOException {
		SqlConnection src = source();
		QuerySet qs = new QuerySet();
		qs.setQueries(List.of(new QueryDef("select * from emp where dept_id = {DEPT}").setName("EMP"), new QueryDef("select * from dept where id = {DEPT}")));
		// With {DEPT} still unset and nothing queried yet, apply throws IllegalArgumentException.
		expectThrows(IllegalArgumentException.class, () -> qs.apply(src, false));
		qs.setParameters(List.of(new Field<>("DEPT", Type.INTEGER_TYPE, 1)));
		qs.query(src);
		String file = Files.createTempFile("queryset", ".json").toString();
		qs.save(file);

		SqlConnection dst = create(TestDbs.pgSchema());
		try {
			// The set is applied from the loaded file, not from qs, so the data stored in the file
			// alone fills the target with dept 1 and its employees.
			QuerySet.load(file).apply(dst, true);
			assertEquals(rows(dst, "dept"), "[id, name]\n[1, a]");
			// The filter rides in the table argument and builds "select * from emp where dept_id =
			// 1 order by id", which gives employees 10 and 30.
			assertEquals(rows(dst, "emp"), rows(src, "emp where dept_id = 1"));
			// Queried again with another parameter
			qs.setParameters(List.of(new Field<>("DEPT", Type.INTEGER_TYPE, 2)));
			qs.query(src);
			// Result 1 belongs to the dept query, whose id column now holds only 2 after
			// re-querying with DEPT = 2.
			assertEquals(qs.getQueryResults().get(1).getData().getValue().getCol(0), List.of(2));
			// A query the generic parser cannot read shows no table
			qs.setQueries(List.of(new QueryDef("values 1")));
			// "values 1" cannot be read by the generic parser, and its result carries a null table
			// instead of making query fail.
			qs.query(src);
			assertEquals(qs.getQueryResults().toString(), "[QueryData [table=null]]");
		} finally {
			src.close();
			TestDbs.dropPg(dst);
			Files.delete(java.nio.file.Paths.get(file));
		}
	}

	/** The file keeps the definition, the column types and the values. */
	@Test
	public void saveLoad() throws IOException {
		SqlConnection src = TestDbs.h2();
		// Covers varchar with a length, decimal with a scale, double, timestamp, boolean, blob and
		// clob, so the file round trip must keep each column's class, nullability and values.
		src.execute("create table v (id integer primary key, s varchar(5) not null, n decimal(8,2), d double, t timestamp, b boolean, x blob, c clob)");
		// The text holds a double quote, a line break and a non-ASCII letter to test escaping in
		// the file, and -0.50 checks that scale 2 is kept.
		src.update("insert into v values (?, ?, ?, ?, ?, ?, ?, ?)", 1, "a\"\n\u00e4", new BigDecimal("-0.50"), 0.1, ZonedDateTime.parse("2021-03-04T05:06:07.5Z"),
			true, ByteGapList.create((byte) 0, (byte) -1), "{x}");
		// Row 2 leaves every nullable column null and s empty, so an empty string must come back
		// distinct from null.
		src.update("insert into v (id, s) values (2, '')");
		QuerySet qs = new QuerySet().setDescription("all").setCreateMode(CreateMode.DROP_CREATE).setDeleteMode(DeleteMode.DELETE_ALL);
		QueryDef query = new QueryDef("select * from v where id > {MIN} order by id").setName("V").setDescription("rows").setPrimaryKeys(List.of("ID"));
		query.setUpdateMode(UpdateMode.INSERT_MUST_ABSENT);
		// The second query reads a table that does not exist. Its result is stored as an error
		// rather than stopping query, and load brings the error back.
		qs.setQueries(List.of(query, new QueryDef("select * from nosuch")));
		qs.setParameters(List.of(new Field<>("MIN", Type.INTEGER_TYPE, 0)));
		qs.setBeforeApplyStatements(List.of(new Statement("delete from v")));
		qs.query(src);
		String file = Files.createTempFile("queryset", ".json").toString();
		qs.save(file);
		assertEquals(qs.getQueryResults().get(0).getData().getValue().getNumRows(), 2);

		QuerySet loaded = QuerySet.load(file);
		Files.delete(java.nio.file.Paths.get(file));
		assertEquals(loaded.getDescription(), "all");
		assertEquals(loaded.getCreateMode(), CreateMode.DROP_CREATE);
		assertEquals(loaded.getDeleteMode(), DeleteMode.DELETE_ALL);
		QueryDef q = loaded.getQueries().get(0);
		// The loaded query exposes its where and order by parts separately, with the {MIN}
		// placeholder still unresolved.
		assertEquals(List.of(q.getName(), q.getDescription(), q.getWhere(), q.getOrderBy()), List.of("V", "rows", "id > {MIN}", "id"));
		assertEquals(q.getPrimaryKeys(), List.of("ID"));
		assertEquals(q.getUpdateMode(), UpdateMode.INSERT_MUST_ABSENT);
		// formatSql replaces {MIN} with the loaded parameter value 0.
		assertEquals(loaded.formatSql(new SqlStatement("{MIN}")).getSql(), "0");
		assertEquals(loaded.beforeApplyStatements.get(0).getQuery().getSql(), "delete from v");
		assertTrue(loaded.getQueryResults().get(1).getData().isError());

		Table table = qs.getQueryResults().get(0).getData().getValue();
		Table read = loaded.getQueryResults().get(0).getData().getValue();
		// The loaded result refers to the very QueryDef object in getQueries, not to an equal
		// copy.
		assertSame(loaded.getQueryResults().get(0).getQuery(), q);
		assertEquals(read.getRecordType().getNames(), table.getRecordType().getNames());
		for (int c = 0; c < table.getNumCols(); c++) {
			assertEquals(read.getColType(c).getClassType(), table.getColType(c).getClassType());
			assertEquals(read.getColType(c).isNullable(), table.getColType(c).isNullable());
			// The third argument names the column in the failure message.
			assertEquals(read.getCol(c), table.getCol(c), table.getColName(c));
		}
		// The varchar(5) length and the decimal scale 2 survive the file.
		assertEquals(((StringType) read.getColType(1)).getMaxLength(), 5);
		assertEquals(((NumberType) read.getColType(2)).getScale(), 2);
		src.close();
	}

	static QuerySet deptQuery(SqlConnection src) {
		// With MAX = 3 only dept rows 1 and 2 are selected from the source.
		QuerySet qs = new QuerySet().setQueries(List.of(new QueryDef("select * from dept where id < {MAX}")));
		qs.setParameters(List.of(new Field<>("MAX", Type.INTEGER_TYPE, 3)));
		qs.query(src);
		return qs;
	}

	@Test
	public void applyModes() {
		SqlConnection src = source();
		// Row 4 exists only in the source and lies outside id < 3, so it never reaches any target.
		src.insertRow("dept", 4, "D");
		SqlConnection dst = create(TestDbs.h2());
		// The target starts with row 1 named differently from the source and with row 3, which the
		// query result lacks.
		dst.insertRow("dept", 1, "old");
		dst.insertRow("dept", 3, "C");
		QuerySet qs = deptQuery(src);
		// Tables are created before they are matched
		SqlConnection empty = TestDbs.h2();
		// DROP_CREATE builds the missing table before rows are matched, so INSERT_MUST_ABSENT
		// finds nothing there and inserts both rows.
		qs.setCreateMode(CreateMode.DROP_CREATE).setUpdateMode(UpdateMode.INSERT_MUST_ABSENT).apply(empty, false);
		assertEquals(rows(empty, "dept"), "[id, name]\n[1, a]\n[2, b]");
		empty.close();
		// Cleared so the later applies work on the existing target table.
		qs.setCreateMode(null);

		// INSERT_IF_ABSENT adds only row 2, keeps row 1 as "old" and leaves row 3 alone.
		qs.setUpdateMode(UpdateMode.INSERT_IF_ABSENT).apply(dst, false);
		assertEquals(rows(dst, "dept"), "[id, name]\n[1, old]\n[2, b]\n[3, c]");
		// MERGE overwrites row 1 with the source name.
		qs.setUpdateMode(UpdateMode.MERGE).apply(dst, false);
		assertEquals(rows(dst, "dept"), "[id, name]\n[1, a]\n[2, b]\n[3, c]");
		// While row 3 is present both check modes reject the apply. DELETE_OTHERS removes row 3,
		// after which CHECK_OTHERS passes.
		expectThrows(IllegalArgumentException.class, () -> qs.setDeleteMode(DeleteMode.CHECK_OTHERS_WHERE).apply(dst, false));
		expectThrows(IllegalArgumentException.class, () -> qs.setDeleteMode(DeleteMode.CHECK_OTHERS).apply(dst, false));
		qs.setDeleteMode(DeleteMode.DELETE_OTHERS).apply(dst, false);
		assertEquals(rows(dst, "dept"), "[id, name]\n[1, a]\n[2, b]");
		qs.setDeleteMode(DeleteMode.CHECK_OTHERS).apply(dst, false);

		// Keys to delete must exist for DELETE_MUST_EXIST, rows to update for UPDATE_MUST_EXIST
		dst.insertRow("dept", 3, "C");
		// The target now holds rows 1 and 3 but not 2. Key 2 is missing, so DELETE_MUST_EXIST
		// throws, and so does UPDATE_MUST_EXIST for the missing row 2; each rollback drops partial
		// work.
		dst.execute("delete from dept where id = 2");
		dst.commit();
		expectThrows(IllegalArgumentException.class, () -> qs.setDeleteMode(DeleteMode.DELETE_MUST_EXIST).apply(dst, false));
		dst.rollback();
		expectThrows(IllegalArgumentException.class, () -> qs.setDeleteMode(null).setUpdateMode(UpdateMode.UPDATE_MUST_EXIST).apply(dst, false));
		dst.rollback();
		// UPDATE_IF_EXIST never inserts, so the missing row 2 stays out and only row 1 is left.
		qs.setDeleteMode(DeleteMode.DELETE_OTHERS_WHERE).setUpdateMode(UpdateMode.UPDATE_IF_EXIST).apply(dst, false);
		assertEquals(rows(dst, "dept"), "[id, name]\n[1, a]");
		// Row 1 was already in the target, so INSERT_MUST_ABSENT succeeding shows that
		// DELETE_WHERE removed it before both rows were inserted.
		qs.setDeleteMode(DeleteMode.DELETE_WHERE).setUpdateMode(UpdateMode.INSERT_MUST_ABSENT).apply(dst, false);
		assertEquals(rows(dst, "dept"), "[id, name]\n[1, a]\n[2, b]");
		// Without a delete mode, inserting rows that already exist fails.
		expectThrows(RuntimeException.class, () -> qs.setDeleteMode(null).apply(dst, false));
		// After DELETE_ALL there is no row to update
		qs.setDeleteMode(DeleteMode.DELETE_ALL).setUpdateMode(UpdateMode.UPDATE_IF_EXIST).apply(dst, false);
		assertEquals(rows(dst, "dept"), "[id, name]");

		// Statements around the apply, with a check of their update count
		qs.setDeleteMode(DeleteMode.DELETE_ALL).setUpdateMode(UpdateMode.MERGE);
		// The lambda receives the update count. After apply the target holds ids 1 and 2 only, so
		// the update of ids above 3 touches 0 rows and passes.
		qs.setAfterApplyStatements(List.of(new Statement("update dept set name = 'x' where id > {MAX}", n -> assertEquals(n, 0))));
		qs.apply(dst, true);
		// Before apply the target holds rows 1 and 2, so this update counts 2, its check throws
		// AssertionError, and the apply stops; the rollback discards the change.
		qs.setBeforeApplyStatements(List.of(new Statement("update dept set name = 'y' where id < {MAX}", n -> assertEquals(n, 0))));
		expectThrows(AssertionError.class, () -> qs.apply(dst, false));
		dst.rollback();

		// Results are found by table
		qs.renameColumn("dept", "NAME", "NAME2");
		// renameColumn locates the result by its table dept, and reorderTables throws for emp
		// because no result in this set reads emp.
		assertEquals(qs.getQueryResults().get(0).getData().getValue().getColName(1), "NAME2");
		expectThrows(IllegalArgumentException.class, () -> qs.reorderTables("emp"));
		// Without queried rows all others go
		qs.setParameters(List.of(new Field<>("MAX", Type.INTEGER_TYPE, 0)));
		// MAX = 0 gives an empty result, so DELETE_OTHERS then removes every target row.
		qs.query(src);
		qs.setDeleteMode(DeleteMode.DELETE_OTHERS).apply(dst, false);
		assertEquals(rows(dst, "dept"), "[id, name]");
		src.close();
		dst.close();
	}
}
