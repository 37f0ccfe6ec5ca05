/*
 * Holds the product and driver names and versions of a database connection in eight nullable
 * fields, with fluent setters that return this. Equality and the hash code are built from the same
 * eight getters, so two instances are equal only when every field matches. Printing is left to
 * PrintTools.
 */
package org.zalsario.brownies.sql;

import org.zalsario.brownies.core.ObjectHelper;
import org.zalsario.brownies.core.print.PrintTools;

/**
 * Some meta data about a database connection.
 */
public class DatabaseInfo {
	String databaseProductName;
	String databaseProductVersion;
	/**
	 * Version numbers are Integer rather than int, so a value that was never set stays null
	 * instead of reading as 0.
	 */
	Integer databaseMajorVersion;
	Integer databaseMinorVersion;

	String driverName;
	String driverVersion;
	/**
	 * Like the database versions, these stay null until a setter is called.
	 */
	Integer driverMajorVersion;
	Integer driverMinorVersion;

	public String getDatabaseProductName() {
		return databaseProductName;
	}

	/**
	 * Each setter returns this, so a whole instance can be filled in one chained expression.
	 */
	public DatabaseInfo setDatabaseProductName(String databaseProductName) {
		this.databaseProductName = databaseProductName;
		return this;
	}

	public String getDatabaseProductVersion() {
		return databaseProductVersion;
	}

	public DatabaseInfo setDatabaseProductVersion(String databaseProductVersion) {
		this.databaseProductVersion = databaseProductVersion;
		return this;
	}

	public Integer getDatabaseMajorVersion() {
		return databaseMajorVersion;
	}

	public DatabaseInfo setDatabaseMajorVersion(Integer databaseMajorVersion) {
		this.databaseMajorVersion = databaseMajorVersion;
		return this;
	}

	public Integer getDatabaseMinorVersion() {
		return databaseMinorVersion;
	}

	public DatabaseInfo setDatabaseMinorVersion(Integer databaseMinorVersion) {
		this.databaseMinorVersion = databaseMinorVersion;
		return this;
	}

	public String getDriverName() {
		return driverName;
	}

	public DatabaseInfo setDriverName(String driverName) {
		this.driverName = driverName;
		return this;
	}

	public String getDriverVersion() {
		return driverVersion;
	}

	public DatabaseInfo setDriverVersion(String driverVersion) {
		this.driverVersion = driverVersion;
		return this;
	}

	public Integer getDriverMajorVersion() {
		return driverMajorVersion;
	}

	public DatabaseInfo setDriverMajorVersion(Integer driverMajorVersion) {
		this.driverMajorVersion = driverMajorVersion;
		return this;
	}

	public Integer getDriverMinorVersion() {
		return driverMinorVersion;
	}

	public DatabaseInfo setDriverMinorVersion(Integer driverMinorVersion) {
		this.driverMinorVersion = driverMinorVersion;
		return this;
	}

	@Override
	public int hashCode() {
		// Uses the same getter list as equals, which keeps equal objects at equal hash codes. A
		// new field must be added to both lists.
		return ObjectHelper.implHashCode(this,	DatabaseInfo::getDatabaseProductName, DatabaseInfo::getDatabaseProductVersion,
												DatabaseInfo::getDatabaseMajorVersion, DatabaseInfo::getDatabaseMinorVersion,
												DatabaseInfo::getDriverName, DatabaseInfo::getDriverVersion,
												DatabaseInfo::getDriverMajorVersion, DatabaseInfo::getDriverMinorVersion);
	}

	@Override
	public boolean equals(Object that) {
		// Compares field by field through the listed getters, so null fields count as equal when
		// both are null only if ObjectHelper treats them that way.
		return ObjectHelper.implEquals(this, that,  DatabaseInfo::getDatabaseProductName, DatabaseInfo::getDatabaseProductVersion,
													DatabaseInfo::getDatabaseMajorVersion, DatabaseInfo::getDatabaseMinorVersion,
													DatabaseInfo::getDriverName, DatabaseInfo::getDriverVersion,
													DatabaseInfo::getDriverMajorVersion, DatabaseInfo::getDriverMinorVersion);
	}

	@Override
	public String toString() {
		// Output format is whatever PrintTools produces for this object's fields.
		return PrintTools.printToString(this);
	}
}
