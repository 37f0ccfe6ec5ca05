package org.zalsario.brownies.core.files.fileproperties;

/**
 * Named value of an entry with the time it was set.
 */
public class EntryProperty {

	/** Names of the properties computed by the session itself */
	static final String[] PROPERTY_DESC_NAMES = { "dateModified", "entries", "numEntries", "numFiles", "numDirs", "fileSize" };

	private final String name;
	private final Object value;
	private long updateTime;

	public EntryProperty(String name, Object value) {
		this.name = name;
		this.value = value;
		this.updateTime = System.currentTimeMillis();
	}

	/** Return names of the standard properties computed by the session itself. */
	public static String[] getPropertyDescNames() {
		return PROPERTY_DESC_NAMES.clone();
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	/** Return time (in ms) the value was computed; 0 marks it as stale. */
	public long getUpdateTime() {
		return updateTime;
	}

	/** Set time (in ms) the value was computed; 0 marks it as stale. */
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
