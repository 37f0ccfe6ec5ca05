/*
 * Creates a fresh in-memory H2 table t and exercises the builders against it. SqlBuilder assembles
 * insert, update and where clauses from name/value records, while TableQuery, UpdateCommand and
 * SelectCommand produce complete statements. The "smart select" shorthand and the query wrappers
 * (count, distinct, empty) are checked here too. queryWrappers repeats the wrapper checks on each
 * database from SchemaTest's provider.
 */
package org.zalsario.brownies.sql.parser;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import java.util.List;
import java.util.function.Supplier;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.core.values.Record;
import org.zalsario.brownies.core.values.Table;
import org.zalsario.brownies.sql.SchemaTest;
import org.zalsario.brownies.sql.SqlConnection;
import org.zalsario.brownies.sql.SqlStatement;
import org.zalsario.brownies.sql.TestDbs;

/**
 * Build SQL statements from objects (job S17).
 */
public class SqlBuilderTest {

	/**
	 * Takes alternating names and values, so an odd-length argument list fails on the index i + 1.
	 */
	static Record record(Object... nameValues) {
		Record rec = new Record();
		for (int i = 0; i < nameValues.length; i += 2) {
			rec.addField((String) nameValues[i], nameValues[i + 1]);
		}
		return rec;
	}

	/**
	 * Each call opens a separate in-memory H2 database holding table t, and the caller closes it.
	 */
	static SqlConnection createT() {
		SqlConnection conn = TestDbs.h2();
		conn.execute("create table t (id integer primary key, a varchar(10), b integer)");
		return conn;
	}

	// S17
	@Test
	public void build() {
		SqlConnection conn = createT();
		// The third row has a null A, which matters for the distinct query below.
		for (Record rec : List.of(record("ID", 1, "A", "x", "B", 10), record("ID", 2, "A", "x", "B", 20), record("ID", 3, "A", null, "B", 30))) {
			SqlBuilder insert = new SqlBuilder(conn);
			insert.addInsert("t");
			insert.addString(" (");
			insert.addKeys(rec);
			insert.addString(") values (");
			insert.addValues(rec);
			insert.addString(")");
			assertEquals(conn.update(insert.getStatement()), 1);
		}
		SqlBuilder update = new SqlBuilder(conn);
		update.addUpdate("t");
		update.addSet(record("B", 21));
		// A = 'x' and B = 20 match only ID 2, so exactly one row gets B = 21.
		update.addWhere(record("A", "x", "B", 20));
		assertEquals(conn.update(update.getStatement()), 1);

		Table where = new Table();
		where.addCol("ID", Type.INTEGER_TYPE, List.of(1, 2));
		// The where table's column ID with values 1 and 2 selects those rows. Both have A = "x",
		// so the distinct result is just one value.
		TableQuery query = new TableQuery().setFrom("t").setSelect("a").setDistinct(true).setWhere(where);
		assertEquals(conn.queryTable(query.getStatement(conn)).getCol(0), List.of("x"));
		// The record's field names, ID and B, form the select list, and their null values are
		// ignored. All 3 rows count.
		SqlStatement all = new TableQuery().setFrom("t").setSelect(record("ID", null, "B", null)).getStatement(conn);
		assertEquals(conn.queryValue(conn.getQueryCount(all), Integer.class), 3);

		// "*;A-;B=B*2" is expected to drop A and replace B with B*2. Column 1 is therefore B with
		// 10, 21 and 30 doubled to 20, 42 and 60.
		Table smart = conn.queryTable(conn.getSqlSmartSelect("t", "*;A-;B=B*2"));
		assertEquals(smart.getColName(1), "B");
		assertEquals(smart.getCol(1), List.of(20, 42, 60));
		// Commands add the where keyword to a where string or record
		assertEquals(conn.update(new UpdateCommand(conn).setTableName("t").setSetString("b = 22").setWhereString("id = 2").getStatement()), 1);
		// After the update, only ID 2 has B = 22.
		assertEquals(conn.queryTable(new SelectCommand(conn).setTableName("t").setWhereData(record("B", 22)).getStatement()).getCol(0), List.of(2));
		conn.close();
	}

	@Test
	public void buildRules() {
		SqlConnection conn = createT();
		// A null value is "is null" without an argument, the other arguments keep their places
		SqlBuilder builder = new SqlBuilder(conn);
		builder.addWhere(record("A", null, "B", 1));
		// Whitespace is collapsed before comparing. The null A has no placeholder, so 1 is the
		// only argument.
		assertEquals(builder.getStatement().getSql().replaceAll("\\s+", " "), " where A is null and B=?");
		assertEquals(builder.getStatement().getArgs(), List.of(1));
		builder.reset();
		Table where = new Table();
		where.addCol("A", Type.STRING_TYPE, List.of("it's"));
		// The literal variant puts the value inline with its quote doubled and wraps the condition
		// in parentheses.
		builder.addWhereCondLiteral(where);
		assertEquals(builder.getStatement().getSql(), "(A='it''s')");
		builder.reset();
		// A where table without rows produces no where clause at all.
		builder.addWhere(new Table(where.getRecordType()));
		assertEquals(builder.getStatement().getSql(), "");
		expectThrows(AssertionError.class, () -> new SqlBuilder(conn).addWhere((Object) 1));
		expectThrows(IllegalArgumentException.class, () -> new TableQuery().setSelect(1));
		// The table name comes back upper-cased as T.
		assertEquals(new TableQuery().setFrom("t").setWhere("b > 1").getStatement(conn).getSql().trim(), "select * from T where b > 1");

		// Smart select: plain SQL stays, unknown columns fail
		assertEquals(conn.getSqlSmartSelect("t", "select 1").getSql(), "select 1");
		expectThrows(IllegalArgumentException.class, () -> conn.getSqlSmartSelect("t", "*;C-"));
		// Both a removal of the unknown column C and a bare column name without an operator are
		// expected to fail.
		expectThrows(IllegalArgumentException.class, () -> conn.getSqlSmartSelect("t", "*;A"));

		// On an empty table the next id is 0. After a row with id 5 it is 6.
		assertEquals(conn.getNextInt("t", "id"), 0);
		conn.insertRow("t", 5, "b", null);
		assertEquals(conn.getNextInt("t", "id"), 6);
		assertEquals(conn.getSqlSelectTable("t", true).getSql(), "select * from T order by ID");
		expectThrows(IllegalArgumentException.class, () -> conn.getSqlSelectTable("nosuch", true));
		// This H2 connection is expected not to support wrapping a query with a row limit.
		expectThrows(UnsupportedOperationException.class, () -> conn.getQueryLimit(new SqlStatement("select 1"), 1));
		conn.close();
	}

	/** The wrappers run on each database. */
	@Test(dataProvider = "dbs", dataProviderClass = SchemaTest.class)
	public void queryWrappers(String name, Supplier<SqlConnection> db) {
		SqlConnection conn = db.get();
		try {
			conn.execute("create table w (a integer, b varchar(5))");
			conn.insertRow("w", 1, "x");
			conn.insertRow("w", 1, "x");
			conn.insertRow("w", 2, null);
			SqlStatement query = new SqlStatement("select a, b from w where a < ?", 5);
			// All 3 rows have a < 5. The rows (1,x), (1,x) and (2,null) reduce to 2 distinct rows.
			assertEquals(conn.queryValue(conn.getQueryCount(query), Integer.class), 3);
			assertEquals(conn.queryTable(conn.getQueryDistinct(query)).getNumRows(), 2);
			// The empty wrapper returns no rows but keeps both columns of the original select.
			Table empty = conn.queryTable(conn.getQueryEmpty(query));
			assertEquals(empty.getNumRows(), 0);
			assertEquals(empty.getNumCols(), 2);
			assertEquals(conn.queryTable(conn.getSqlSelectTableEmpty("w")).getNumCols(), 2);
			// Wrapping the query leaves its own argument list unchanged.
			assertEquals(query.getArgs(), List.of(5));
		} finally {
			if (name.equals("pg")) {
				TestDbs.dropPg(conn);
			} else {
				conn.close();
			}
		}
	}
}
