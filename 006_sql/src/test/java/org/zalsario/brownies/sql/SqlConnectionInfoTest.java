/*
 * Checks how connection infos build JDBC URLs for H2, HSQLDB, PostgreSQL, SQL Server and Oracle,
 * through constructors, factory methods and chained setters, and how an explicit setUrl takes over
 * from the built URL. The second test turns infos into properties with ConnectionTools, reads them
 * back through PropertiesFile, and checks that the type, URL and credentials survive the round
 * trip. One restored H2 info is used to open a real connection.
 */
package org.zalsario.brownies.sql;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.Map;
import java.util.Properties;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.PropertiesFile;
import org.zalsario.brownies.sql.dialect.H2SqlConnection;
import org.zalsario.brownies.sql.dialect.H2SqlConnectionInfo;
import org.zalsario.brownies.sql.dialect.HsqlSqlConnectionInfo;
import org.zalsario.brownies.sql.dialect.OracleSqlConnectionInfo;
import org.zalsario.brownies.sql.dialect.PostgresSqlConnectionInfo;
import org.zalsario.brownies.sql.dialect.SqlServerSqlConnectionInfo;

/**
 * Connection infos, their URLs and their settings files (jobs S1, S3).
 */
public class SqlConnectionInfoTest {

	// S1
	@Test
	public void urls() {
		// A user and password written before "@" are split off the URL.
		SqlConnectionInfo info = new SqlConnectionInfo("scott/tiger@jdbc:h2:mem:x");
		assertEquals(info.getUrl(), "jdbc:h2:mem:x");
		assertEquals(info.getUsername(), "scott");
		assertEquals(info.getPassword(), "tiger");
		// Without the "user/password@" part, the username stays null.
		assertNull(new SqlConnectionInfo("jdbc:h2:mem:y").getUsername());
		// Equality covers URL, user and password, so a different password makes the infos unequal.
		assertEquals(info, new SqlConnectionInfo("jdbc:h2:mem:x", "scott", "tiger"));
		assertNotEquals(info, new SqlConnectionInfo("jdbc:h2:mem:x", "scott", "lion"));

		H2SqlConnectionInfo h2 = new H2SqlConnectionInfo().setMem("db");
		assertEquals(h2.getUrl(), "jdbc:h2:mem:db");
		h2.setFile("/tmp/db").setIfExists(true).setInit("runscript from 'x.sql'");
		// autoServer is a public field rather than a chained setter.
		h2.autoServer = true;
		// The options are expected in this order: IFEXISTS, AUTO_SERVER, then INIT.
		assertEquals(h2.getUrl(), "jdbc:h2:file:/tmp/db;IFEXISTS=TRUE;AUTO_SERVER=TRUE;INIT=runscript from 'x.sql'");
		h2.setUrl("jdbc:h2:mem:z");
		// An explicit URL replaces the one built from the mem and file settings.
		assertEquals(h2.getUrl(), "jdbc:h2:mem:z");

		HsqlSqlConnectionInfo hsql = new HsqlSqlConnectionInfo().setFile("data/db");
		assertEquals(hsql.getUrl(), "jdbc:hsqldb:file:data/db");
		assertEquals(hsql.setNet("dbhost", 9001).getUrl(), "jdbc:hsqldb:hsql://dbhost:9001");
		// Switching to a network server clears the earlier file setting.
		assertNull(hsql.getFile());
		assertEquals(hsql.setMem("m").getUrl(), "jdbc:hsqldb:mem:m");
		// Without settings, an in-memory URL with some name is built.
		assertTrue(new HsqlSqlConnectionInfo().getUrl().startsWith("jdbc:hsqldb:mem:"));

		PostgresSqlConnectionInfo pg = new PostgresSqlConnectionInfo("dbhost", 5433, "shop", "u", "p");
		assertEquals(pg.getUrl(), "jdbc:postgresql://dbhost:5433/shop");
		assertEquals(new PostgresSqlConnectionInfo(pg).getPassword(), "p");
		// Without a port, 5432 is used.
		assertEquals(new PostgresSqlConnectionInfo().setServer("dbhost").setDatabase("shop").getUrl(), "jdbc:postgresql://dbhost:5432/shop");
		pg.setUrl("jdbc:postgresql://other/db");
		assertEquals(pg.getUrl(), "jdbc:postgresql://other/db");

		assertEquals(SqlServerSqlConnectionInfo.of("dbhost", 1433, "u", "p").getUrl(), "jdbc:sqlserver://dbhost:1433");
		assertEquals(SqlServerSqlConnectionInfo.ofDatabase("dbhost", 1433, "shop", "u", "p").getUrl(), "jdbc:sqlserver://dbhost:1433;databaseName=shop");
		assertEquals(SqlServerSqlConnectionInfo.ofInstance("dbhost", 1433, "i1", "shop", "u", "p").getUrl(),
			"jdbc:sqlserver://dbhost:1433;instanceName=i1;databaseName=shop");
		// The copy constructor keeps the password.
		assertEquals(new SqlServerSqlConnectionInfo(SqlServerSqlConnectionInfo.of("dbhost", 1433, "u", "p")).getPassword(), "p");

		OracleSqlConnectionInfo ora = OracleSqlConnectionInfo.ofService("dbhost", 1521, "orcl", "app", "pw");
		assertEquals(ora.getUrl(), "jdbc:oracle:thin:@//dbhost:1521/orcl");
		assertEquals(OracleSqlConnectionInfo.ofSid("dbhost", 1521, "XE", "app", "pw").getUrl(), "jdbc:oracle:thin:@dbhost:1521:XE");
		// This variant puts user and password into the URL, before "@".
		assertEquals(OracleSqlConnectionInfo.getServiceUrl("dbhost", 1521, "orcl", "app", "pw"), "jdbc:oracle:thin:app/pw@//dbhost:1521/orcl");
		ora.setUseCDB(true).setLoginAs("sysdba");
		// With CDB switched on, the username gets the "c##" prefix.
		assertEquals(ora.getUsername(), "c##app");
		Properties props = ora.getProperties();
		assertEquals(props.getProperty("internal_logon"), "sysdba");
		// The prefetch property is expected at 1000 without being set here.
		assertEquals(props.getProperty("defaultRowPrefetch"), "1000");
		// An info without host or service cannot build a URL and throws IllegalArgumentException.
		// The static builders do the same when the SID or service is null.
		expectThrows(IllegalArgumentException.class, () -> new OracleSqlConnectionInfo().getUrl());
		expectThrows(IllegalArgumentException.class, () -> OracleSqlConnectionInfo.getSidUrl("dbhost", 1521, null));
		expectThrows(IllegalArgumentException.class, () -> OracleSqlConnectionInfo.getServiceUrl("dbhost", 1521, null));
	}

	// S3
	@Test
	public void settings() {
		H2SqlConnectionInfo h2 = new H2SqlConnectionInfo().setMem(TestDbs.uniqueName("h2"));
		h2.setUsername("sa");
		Properties props = ConnectionTools.getDbProperties(h2, "main");
		// Key "db" holds the given name, and each value key carries that name, as in
		// "db.main.type".
		assertEquals(props.getProperty("db"), "main");
		assertEquals(props.getProperty("db.main.type"), "H2");
		assertEquals(props.getProperty("db.main.mem"), h2.getMem());

		SqlConnectionInfo loaded = ConnectionTools.getSqlConnectionInfo(new PropertiesFile(props));
		assertTrue(loaded instanceof H2SqlConnectionInfo);
		// The info read back is again an H2 info, with the same URL.
		assertEquals(loaded.getUrl(), h2.getUrl());
		SqlConnection conn = loaded.getConnection();
		assertTrue(conn instanceof H2SqlConnection);
		conn.checkDummyQuery();
		conn.close();

		// Without a name, keys have no name part
		props = ConnectionTools.getDbProperties(new PostgresSqlConnectionInfo("dbhost", 5433, "shop", "u", "p"));
		assertEquals(props.getProperty("db.type"), "Postgres");
		PostgresSqlConnectionInfo pg = (PostgresSqlConnectionInfo) ConnectionTools.getSqlConnectionInfo(new PropertiesFile(props));
		assertEquals(pg.getUrl(), "jdbc:postgresql://dbhost:5433/shop");
		assertEquals(pg.getUsername(), "u");
		props = ConnectionTools.getDbProperties(OracleSqlConnectionInfo.ofService("dbhost", 1521, "orcl", "app", "pw").setUseCDB(true));
		// The CDB flag survives the round trip, so the username comes back with its prefix.
		assertEquals(ConnectionTools.getSqlConnectionInfo(new PropertiesFile(props)).getUsername(), "c##app");

		SqlConnectionInfo fromMap = ConnectionTools.getConnectionInfo(Map.of("driver", "Hsql", "mem", "m2"));
		assertEquals(fromMap.getUrl(), "jdbc:hsqldb:mem:m2");
		// Without a "driver" entry, the kind of info cannot be chosen, and the call throws.
		expectThrows(IllegalArgumentException.class, () -> ConnectionTools.getConnectionInfo(Map.of("mem", "m2")));
	}
}
