/*
 * Wraps a java.util.Properties table that can be filled from a file, a stream or a string. Typed
 * getters read values back after trimming them, and either throw or fall back to a default when a
 * key is absent. The last path passed to load() or saveAs() is kept in file, so save() writes back
 * to where the data came from or was last written. Writing goes through storeWithoutComments,
 * which emits the entries ordered by key and drops the leading timestamp line, so repeated saves
 * of unchanged data give the same text.
 */
package org.zalsario.brownies.core;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.zalsario.brownies.core.files.FileTools;
import org.zalsario.brownies.core.strings.text.TextTools;
import org.zalsario.brownies.core.validator.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to support writing properties file with the following enhancements
 * over {@link Properties}:
 * - save() uses stored file
 * - save() writes file sorted (the first line is skipped as it only contains the creation date)
 *
 * @note Class is not thread safe!
 *
 */
public class PropertiesFile {
	private static Logger LOG = LoggerFactory.getLogger(PropertiesFile.class);

	/**
	 * Null until load() or saveAs() runs; save() refuses to write while it is null.
	 */
	private String file;
	private Properties properties = new Properties();


	public PropertiesFile() {
	}

	/**
	 * Keeps the given object itself, so changes made through either reference are seen by the
	 * other and are written by saveAs().
	 */
	public PropertiesFile(Properties properties) {
		this.properties = properties;
	}

	public PropertiesFile(String file) {
		load(file);
	}

	public PropertiesFile(String file, boolean mustExist) {
		load(file, mustExist);
	}

	/** Returns wrapped properties. */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * Adds to the entries already held; a key read again replaces its earlier value.
	 */
	public void loadFromString(String str) {
		try {
			properties.load(StreamTools.getReader(str));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Properties.load(InputStream) decodes the stream as ISO 8859-1, unlike load(String, boolean),
	 * which reads UTF-8; the caller keeps the stream and must close it.
	 */
	public void loadFromStream(InputStream is) {
		try {
			properties.load(is);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean load(String file) {
		return load(file, true);
	}

	public boolean load(String file, boolean mustExist) {
		LOG.debug("load({}, {})", file, mustExist);

		// The path is recorded before the file is opened, so when a missing file returns false
		// with mustExist unset, a later save() still creates the file at this path.
		this.file = file;
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			properties.load(new InputStreamReader(is, StandardCharsets.UTF_8));
			return true;
		} catch (FileNotFoundException e) {
			if (mustExist) {
				throw new RuntimeException("Property file '" + file + "' does not exist", e);
			}
			return false;
		} catch (IOException e) {
			throw new RuntimeException("Property file '" + file + "' could not be loaded", e);
		} finally {
			// Runs on every path, including the returns and throws above; is stays null when the
			// file could not be opened.
			StreamTools.close(is);
		}
	}

	public void save() {
		if (file == null) {
			throw new RuntimeException("Use saveAs() to save new file");
		}

		saveAs(file);
	}

	public void saveAs(String file) {
		LOG.debug("saveAs({})", file);

		if (file == null) {
			throw new RuntimeException("File must not be null");
		}
		// Recorded before writing, so a failed write still redirects later save() calls to this
		// path.
		this.file = file;

		try {
			String contents = storeWithoutComments(properties);
			FileTools.writeFile().setFile(file).setText(contents).write();
		} catch (Exception e) {
			throw new RuntimeException("Property file '" + file + "' could not be stored", e);
		}
	}

	/**
	 * Stores properties to string without write comments, so first line of result contains property entry.
	 */
	public static String storeWithoutComments(Properties properties) {
		try {
			// store() walks the entries through entrySet(), so returning a sorted set makes
			// the output ordered by key (compared as strings).
			Properties sortedProperties = new Properties() {
				@Override
				public Set<Map.Entry<Object, Object>> entrySet() {
					// Entries are compared by the string form of their key, so two keys that print
					// the same are treated as one and only one of them is written.
					Set<Map.Entry<Object, Object>> entries = new TreeSet<>(Comparator.comparing(e -> e.getKey().toString()));
					entries.addAll(super.entrySet());
					return entries;
				}
			};
			// The entries are copied into the sorting subclass, so the sort order is applied only
			// to the copy and not to the caller's table.
			sortedProperties.putAll(properties);

			Writer writer = new StringWriter();
			sortedProperties.store(writer, null);
			String str = writer.toString();
			
			// First entry of file contains date with a comment - remove it
			int pos = TextTools.nextEolEnd(str, 0);
			return str.substring(pos);
		} catch (IOException e) {
			// Cannot happen!
			throw new RuntimeException(e);
		}
	}

	public String getString(String key) {
		return getString(key, true);
	}

	public String getString(String key, String defVal) {
		String val = getString(key, false);
		if (val == null) {
			return defVal;
		}
		return val;
	}

	private String getString(String key, boolean mustExist) {
		String val;

		val = properties.getProperty(key);
		if (val == null) {
			if (mustExist) {
				throw new RuntimeException("Property '" + key + "' not found");
			}
		} else {
			// Values are trimmed only here, so every typed getter parses the trimmed text; a key
			// set to "  " yields "" rather than null, so getString(key, defVal) returns "" instead
			// of defVal.
			val = val.trim();
		}
		return val;
	}

	public boolean getBoolean(String key) {
		String val = getString(key, true);
		return asBoolean(key, val);
	}

	/**
	 * Get boolean value. Returns default value if property has no value, fails if it has an invalid value.
	 */
	public boolean getBoolean(String key, boolean defVal) {
		return getBoolean(key, defVal, false);
	}

	/**
	 * Get boolean value.
	 *
	 * @param key key
	 * @param defVal default value
	 * @param force if true returns default value on invalid property value, if false fails on invalid property value
	 *
	 * @return value
	 */
	public boolean getBoolean(String key, boolean defVal, boolean force) {
		// A missing key returns defVal without parsing; force only matters for a key that is
		// present but fails to parse.
		String val = getString(key, false);
		if (val == null) {
			return defVal;
		}
		try {
			return asBoolean(key, val);
		} catch (RuntimeException e) {
			if (force) {
				LOG.warn("getBoolean: invalid value: {}", val);
				return defVal;
			}
			throw e;
		}
	}

	private boolean asBoolean(String key, String val) {
		try {
			return TypeTools.parseBoolean(val);
		} catch (ParseException e) {
			// The ParseException is not attached as the cause; the message carries key and value
			// instead.
			throw new RuntimeException("Value '" + val + "' of property '" + key + "' is not a valid boolean");
		}
	}

	public int getInt(String key) {
		String val = getString(key, true);
		return asInt(key, val);
	}

	public int getInt(String key, int defVal) {
		String val;

		val = getString(key, false);
		if (val == null) {
			return defVal;
		}
		// Unlike getBoolean(key, defVal, true), an unparsable value still throws here; the default
		// covers only a missing key.
		return asInt(key, val);
	}

	private int asInt(String key, String val) {
		try {
			return TypeTools.parseInt(val);
		} catch (ParseException e) {
			throw new RuntimeException("Value '" + val + "' of property '" + key + "' is not a valid integer");
		}
	}

	public double getDouble(String key) {
		String val = getString(key, true);
		return asDouble(key, val);
	}

	public double getDouble(String key, double defVal) {
		String val;

		val = getString(key, false);
		if (val == null) {
			return defVal;
		}
		return asDouble(key, val);
	}

	private double asDouble(String key, String val) {
		try {
			return TypeTools.parseDouble(val);
		} catch (ParseException e) {
			throw new RuntimeException("Value '" + val + "' of property '" + key + "' is not a valid double");
		}
	}

	public float getFloat(String key) {
		String val = getString(key, true);
		return asFloat(key, val);
	}

	public float getFloat(String key, float defVal) {
		String val;

		val = getString(key, false);
		if (val == null) {
			return defVal;
		}
		return asFloat(key, val);
	}

	private float asFloat(String key, String val) {
		try {
			return TypeTools.parseFloat(val);
		} catch (ParseException e) {
			throw new RuntimeException("Value '" + val + "' of property '" + key + "' is not a valid float");
		}
	}

	public void setString(String key, String val) {
		// Stored as given, untrimmed; getString trims it when reading back.
		properties.setProperty(key, val);
	}

	public void setBoolean(String key, boolean val) {
		properties.setProperty(key, TypeTools.formatBoolean(val));
	}

	public void setInt(String key, int val) {
		properties.setProperty(key, TypeTools.formatInt(val));
	}

	public void setFloat(String key, float val) {
		properties.setProperty(key, TypeTools.formatFloat(val));
	}

	public void setDouble(String key, double val) {
		properties.setProperty(key, TypeTools.formatDouble(val));
	}

	@Override
	public String toString() {
		return "File: " + file + "\nProperties: " + properties;
	}
}
