/*
 * Loads JDBC drivers from jar files at runtime through a separate URLClassLoader. The loaded
 * driver is offered either registered with DriverManager or as a Spring SimpleDriverDataSource.
 * When no class name is given, loadDriver takes it from the jar's
 * META-INF/services/java.sql.Driver entry, then loads and instantiates that class. registerDriver
 * wraps the driver in DriverWrapper before registering it, and checked exceptions are rethrown as
 * WrapperException.
 */
package org.zalsario.brownies.sql;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.Properties;

import javax.sql.DataSource;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.StreamTools;
import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.core.files.ZipFileTools;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.net.NetTools;
import org.slf4j.Logger;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

public class DriverTools {
	/**
	 * Passes every Driver call straight to the wrapped driver. The wrapper class is loaded by this
	 * library's class loader rather than the jar's, which matters because DriverManager only hands
	 * out drivers whose class is visible to the caller's loader.
	 */
	public static class DriverWrapper implements java.sql.Driver {
		java.sql.Driver driver;

		DriverWrapper(Driver driver) {
			this.driver = driver;
		}

		/**
		 * Gives access to the unwrapped driver loaded from the jar.
		 */
		public java.sql.Driver getDriver() {
			return driver;
		}

		@Override
		public boolean acceptsURL(String url) throws SQLException {
			return driver.acceptsURL(url);
		}

		@Override
		public Connection connect(String url, Properties info) throws SQLException {
			return driver.connect(url, info);
		}

		@Override
		public int getMajorVersion() {
			return driver.getMajorVersion();
		}

		@Override
		public int getMinorVersion() {
			return driver.getMinorVersion();
		}

		@Override
		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
			return driver.getPropertyInfo(url, info);
		}

		@Override
		public boolean jdbcCompliant() {
			return driver.jdbcCompliant();
		}

		@Override
		public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
			return driver.getParentLogger();
		}
	}

	static final Logger LOG = LogbackTools.getLogger();

	/**
	 * Copies the drivers DriverManager currently reports as visible to this class into a new list,
	 * so later registrations do not change it.
	 */
	public static IList<Driver> getDrivers() {
		IList<Driver> list = GapList.create();
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		while (drivers.hasMoreElements()) {
			java.sql.Driver driver = drivers.nextElement();
			list.add(driver);
		}
		return list;
	}

	public static DriverWrapper registerDriver(String jarFile) {
		return registerDriver(jarFile, null);
	}

	/**
	 * The returned wrapper is the exact instance that was registered, so it is the object to pass
	 * to DriverManager.deregisterDriver.
	 */
	public static DriverWrapper registerDriver(String jarFile, String driverName) {
		try {
			Driver driver = loadDriver(jarFile, driverName);
			DriverWrapper driverWrapper = new DriverWrapper(driver);
			DriverManager.registerDriver(driverWrapper);
			return driverWrapper;
		} catch (SQLException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * The driver is not registered with DriverManager; the data source connects through it
	 * directly.
	 */
	public static DataSource getDriverDataSource(String driverJar, String url) {
		Driver driver = loadDriver(driverJar, null);
		SimpleDriverDataSource ds = new SimpleDriverDataSource(driver, url);
		return ds;
	}

	public static Driver loadDriver(String jarFile, String driverName) {
		if (driverName == null) {
			// The whole content of the service entry, trimmed, is taken as the class name.
			InputStream is = ZipFileTools.readFile(jarFile, "META-INF/services/java.sql.Driver");
			driverName = StreamTools.getString(is).trim();
		}

		try {
			String file = NetTools.getFileUriString(jarFile);
			URL jarUrl = NetTools.getJarUrl(file, null);
			LOG.info("Loading {} from {}", driverName, jarUrl);
			// The loader is left open because closing it would stop the driver from loading
			// further classes from the jar.
			@SuppressWarnings("resource")
			URLClassLoader jarClassLoader = new URLClassLoader(new URL[] { jarUrl });
			Class<?> driverClass = jarClassLoader.loadClass(driverName);
			// Needs a public no-argument constructor; any failure in loading or instantiating is
			// wrapped in WrapperException.
			Driver driver = (Driver)driverClass.newInstance();
			return driver;
		} catch (Exception e) {
			throw new WrapperException(e);
		}
	}
}
