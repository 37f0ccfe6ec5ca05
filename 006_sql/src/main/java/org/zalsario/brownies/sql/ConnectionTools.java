/*
 * Converts SQL connection settings between SqlConnectionInfo objects and flat properties keyed as
 * "db.<field>" or "db.<name>.<field>", and builds connection info from a properties file or a
 * string map. The concrete subclass is chosen by a type name. Writing stores the object's simple
 * class name, minus the "SqlConnectionInfo" suffix, under the "type" key. Reading rebuilds the
 * full class name in the dialect package, creates the object reflectively and then fills its
 * properties from the keys under the same prefix.
 */
package org.zalsario.brownies.sql;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.PropertiesFile;
import org.zalsario.brownies.core.StringTools;
import org.zalsario.brownies.core.reflect.ReflectTools;
import org.zalsario.brownies.core.types.Property;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.core.values.MapConverter;
import org.zalsario.brownies.core.values.ObjectRecord;
import org.zalsario.brownies.core.values.PropertiesConverter;

public class ConnectionTools {
	static final String KEY_DB = "db";
	static final String KEY_TYPE = "type";

	static final String CLASS_PREFIX = "org.zalsario.brownies.sql.dialect.";
	static final String CLASS_SUFFIX = "SqlConnectionInfo";

	public static Properties getDbProperties(SqlConnectionInfo connInfo) {
		return getDbProperties(connInfo, null);
	}

	/**
	 * Returns a new Properties holding only what writeDbProperties puts in.
	 */
	public static Properties getDbProperties(SqlConnectionInfo connInfo, String dbName) {
		Properties props = new Properties();
		writeDbProperties(connInfo, dbName, props);
		return props;
	}

	/**
	 * With dbName "prod" the keys become "db.prod.type", "db.prod.url" and so on, and "db" is set
	 * to "prod" so a reader given no name finds the same prefix. A null or empty dbName gives
	 * "db.type" and "db.url" and leaves "db" unset.
	 */
	public static void writeDbProperties(SqlConnectionInfo connInfo, String dbName, Properties props) {
		CheckTools.checkNonNull(connInfo, "connInfo");
		String prefix = KEY_DB + ".";
		if (!StringUtils.isEmpty(dbName)) {
			prefix += dbName + ".";
			props.setProperty(KEY_DB, dbName);
		}
		props.put(prefix + KEY_TYPE, getDbTypeFromClass(connInfo));
		ObjectRecord connInfoRecord = new ObjectRecord(connInfo);
		writeDbProperties(connInfoRecord, prefix, props);
	}

	/**
	 * Walks every property of the record's type and stores its formatted value under prefix plus
	 * the property name.
	 */
	static void writeDbProperties(ObjectRecord options, String prefix, Properties properties) {
		List<Property<?>> props = options.getRecordType().getProperties();
		Object object = options.getObject();
		for (Property<?> property : props) {
			@SuppressWarnings("unchecked")
			Property<Object> prop = (Property<Object>)property;

			// Ignore connection and properties
			String name = prop.getName();
			if (ObjectTools.isOneOf(name, "connection", "properties")) {
				continue;
			}
			Type<Object> type = prop.getType();
			// Username and password as set: Oracle's getters add the CDB prefix
			Object val = (name.equals("username") ? ((SqlConnectionInfo) object).username
				: name.equals("password") ? ((SqlConnectionInfo) object).password : prop.getObject(object));
			String formatted = type.format(val);
			// A null formatted value writes no key, so unset fields are simply absent on reading.
			if (formatted != null) {
				properties.put(prefix + name, formatted);
			}
		}
	}

	/**
	 * A class named FooSqlConnectionInfo gives "Foo".
	 */
	static String getDbTypeFromClass(SqlConnectionInfo connInfo) {
		String name = connInfo.getClass().getSimpleName();
		return StringTools.removeTail(name, CLASS_SUFFIX);
	}

	/**
	 * Inverse of getDbTypeFromClass: "Foo" gives
	 * "org.zalsario.brownies.sql.dialect.FooSqlConnectionInfo".
	 */
	static String getClassFromDbType(String dbType) {
		return CLASS_PREFIX + dbType + CLASS_SUFFIX;
	}

	public static SqlConnectionInfo getSqlConnectionInfo(PropertiesFile propFile) {
		return getSqlConnectionInfo(propFile, null);
	}

	public static SqlConnectionInfo getSqlConnectionInfo(PropertiesFile propFile, String dbName) {
		// With no name given, the file's "db" key picks the prefix, which matches what
		// writeDbProperties stores.
		if (dbName == null) {
			dbName = propFile.getString(KEY_DB, null);
		}
		String prefix = KEY_DB + ".";
		if (!StringUtils.isEmpty(dbName)) {
			prefix += dbName + ".";
		}
		String dbType = propFile.getString(prefix + KEY_TYPE);
		String className = getClassFromDbType(dbType);
		SqlConnectionInfo connInfo = ReflectTools.create(className);
		ObjectRecord connInfoRecord = new ObjectRecord(connInfo);
		// Only the keys under the prefix, stripped of it, are applied to the new object's
		// properties.
		Properties connInfoProp = getDbProperties(propFile.getProperties(), prefix);
		new PropertiesConverter().readObject(connInfoProp, connInfoRecord);
		return connInfo;
	}

	/**
	 * Keeps each entry whose key starts with the prefix and drops the others. For example, with
	 * prefix "db.prod." the key "db.prod.url" becomes "url", while "db" itself is dropped. Keys
	 * are cast to String, so a non-String key fails with ClassCastException.
	 */
	static Properties getDbProperties(Properties props, String prefix) {
		Properties info = new Properties();
		for (Map.Entry<Object, Object> entry : props.entrySet()) {
			String key = (String) entry.getKey();
			key = StringTools.removeHead(key, prefix);
			if (key != null) {
				info.put(key, entry.getValue());
			}
		}
		return info;
	}

	public static SqlConnectionInfo getConnectionInfo(Map<String, String> args) {
		// The "driver" value names the dialect class the same way the "type" key does. All entries
		// of the map are then applied as string values to the new object.
		String driver = args.get("driver");
		CheckTools.checkNonNull(driver, "Map does not contain mandatory key 'driver'");
		String className = getClassFromDbType(driver);
		SqlConnectionInfo connInfo = ReflectTools.create(className);
		@SuppressWarnings("unchecked")
		Map<String, Object> args2 = (Map<String, Object>)(Map<String, ?>)args;
		new MapConverter().setStringMap(true).readObject(args2, connInfo);
		return connInfo;
	}
}
