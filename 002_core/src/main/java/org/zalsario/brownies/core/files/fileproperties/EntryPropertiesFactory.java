package org.zalsario.brownies.core.files.fileproperties;

import org.zalsario.brownies.core.files.fileinfo.FsEntryInfo;

/**
 * Factory computing several named properties of an entry at once: eval sets all of them on the
 * entry (with {@link FsEntryInfo#setValue}).
 */
public abstract class EntryPropertiesFactory implements IEntryPropertyFactory {

	private final String[] names;

	protected EntryPropertiesFactory(String... names) {
		this.names = names;
	}

	/** Return names of the properties computed. */
	public String[] getNames() {
		return names;
	}

	/** Compute the properties and set them on the entry. */
	public abstract void eval(FsEntryInfo entry);
}
