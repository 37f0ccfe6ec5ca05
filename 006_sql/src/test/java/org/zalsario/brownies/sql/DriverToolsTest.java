package org.zalsario.brownies.sql;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.sql.DataSource;

import org.testng.annotations.Test;

/**
 * Loading a JDBC driver from a jar file at run time (job S4).
 */
public class DriverToolsTest {

	@Test
	public void registerDriver() throws Exception {
		// The HSQLDB jar of the test class path serves as driver jar
		String jar = Path.of(org.hsqldb.jdbc.JDBCDriver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();

		DriverTools.DriverWrapper wrapper = DriverTools.registerDriver(jar);
		try {
			// The driver class is named by the jar's service entry
			assertEquals(wrapper.getDriver().getClass().getName(), "org.hsqldb.jdbc.JDBCDriver");
			assertTrue(DriverTools.getDrivers().contains(wrapper));
			try (Connection conn = wrapper.connect("jdbc:hsqldb:mem:" + TestDbs.uniqueName("drv"), null)) {
				assertTrue(conn.isValid(1));
			}
		} finally {
			DriverManager.deregisterDriver(wrapper);
		}

		DataSource ds = DriverTools.getDriverDataSource(jar, "jdbc:hsqldb:mem:" + TestDbs.uniqueName("drv"));
		SqlConnection conn = new org.zalsario.brownies.sql.dialect.HsqlSqlConnection(ds);
		conn.checkDummyQuery();
		assertEquals(DriverTools.loadDriver(jar, "org.hsqldb.jdbcDriver").getClass().getName(), "org.hsqldb.jdbcDriver");
	}
}
