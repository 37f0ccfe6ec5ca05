/*
 * Tests the file lifecycle of H2 and HSQLDB databases: creating and detecting a file, exporting
 * its content as SQL and zip, switching referential checks off and on, deleting it, and rebuilding
 * databases from the exported SQL.
 */
package org.zalsario.brownies.sql;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.testng.annotations.Test;
import org.zalsario.brownies.sql.dialect.H2SqlConnection;
import org.zalsario.brownies.sql.dialect.H2SqlConnectionInfo;
import org.zalsario.brownies.sql.dialect.HsqlSqlConnection;
import org.zalsario.brownies.sql.dialect.HsqlSqlConnectionInfo;

/**
 * H2 and HSQLDB database files (job S19).
 */
public class DatabaseFilesTest {

	@Test
	public void h2Files() throws IOException {
		Path dir = Files.createTempDirectory("h2files");
		String file = dir.resolve("db").toString();
		assertFalse(H2SqlConnection.existsDatabase(file));
		H2SqlConnection.createDatabase(file);
		assertTrue(H2SqlConnection.existsDatabase(file));

		// With setIfExists(true) the connection opens only an existing file, which is why the same
		// call fails once the file is deleted.
		H2SqlConnection conn = new H2SqlConnectionInfo().setFile(file).setIfExists(true).getConnection();
		conn.execute("create table p (id integer primary key, name varchar(10))");
		conn.execute("create table c (id integer, p_id integer references p (id))");
		// The quote in "a'b" must survive the SQL export, as checked after loading the script.
		conn.insertRow("p", 1, "a'b");
		conn.insertRow("c", 1, 1);
		conn.commit();
		String sqlFile = dir.resolve("db.sql").toString();
		conn.saveToSqlFile(sqlFile);
		// The script is taken now, while c holds one row, which is the count checked at the end.
		List<String> script = conn.saveToSql();
		conn.saveToZipFile(dir.resolve("db.zip").toString());
		assertTrue(Files.size(dir.resolve("db.zip")) > 0);

		// Referential integrity off and on again
		conn.disableFkConstraints();
		conn.insertRow("c", 2, 9);
		expectThrows(RuntimeException.class, () -> conn.enableRefConstraints("c"));
		conn.deleteRow("c", SqlConnectionTest.key(2));
		conn.enableFkConstraints();
		expectThrows(RuntimeException.class, () -> conn.insertRow("c", 3, 9));
		conn.close();

		// Deleting needs the file name with ".mv.db", while existsDatabase takes the base path.
		H2SqlConnection.deleteDatabase(file + ".mv.db");
		assertFalse(H2SqlConnection.existsDatabase(file));
		expectThrows(RuntimeException.class, () -> new H2SqlConnectionInfo().setFile(file).setIfExists(true).getConnection().checkDummyQuery());

		H2SqlConnection fromFile = (H2SqlConnection) TestDbs.h2();
		fromFile.loadFromSqlFile(sqlFile);
		assertEquals(fromFile.queryList(new SqlStatement("select name from p"), String.class), List.of("a'b"));
		fromFile.dropAllObjects();
		assertEquals(fromFile.getTables(SqlConnection.TableType.TABLE), List.of());
		fromFile.close();

		H2SqlConnection fromList = (H2SqlConnection) TestDbs.h2();
		fromList.loadFromSql(script);
		assertEquals(SqlConnectionTools.getTableCount(fromList, "c"), 1);
		fromList.close();
	}

	@Test
	public void hsqlFiles() throws IOException {
		String file = Files.createTempDirectory("hsqlfiles").resolve("db").toString();
		assertFalse(HsqlSqlConnection.existsDatabase(file));
		HsqlSqlConnection.createDatabase(file);
		// After creation the HSQLDB database is found under the name with ".script".
		assertTrue(HsqlSqlConnection.existsDatabase(file + ".script"));

		SqlConnection conn = new HsqlSqlConnectionInfo().setFile(file).getConnection();
		conn.execute("create table t (id integer)");
		conn.execute("create view v as select * from t");
		conn.dropAllObjects();
		// A null type lists tables of every type, so the empty list shows the view was dropped
		// too.
		assertEquals(conn.getTables(null), List.of());
		// SHUTDOWN closes the HSQLDB database and its files before they are deleted below.
		conn.execute("shutdown");
		conn.close();

		HsqlSqlConnection.deleteDatabase(file);
		assertFalse(HsqlSqlConnection.existsDatabase(file));
		assertEquals(Files.list(Path.of(file).getParent()).count(), 0L);
	}
}
