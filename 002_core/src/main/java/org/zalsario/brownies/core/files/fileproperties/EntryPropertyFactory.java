package org.zalsario.brownies.core.files.fileproperties;

import org.zalsario.brownies.core.files.fileinfo.FsEntryInfo;

/**
 * Factory computing the value of one named property of an entry.
 */
public abstract class EntryPropertyFactory implements IEntryPropertyFactory {

	private final String name;

	protected EntryPropertyFactory(String name) {
		this.name = name;
	}

	/** Return name of the property computed. */
	public String getName() {
		return name;
	}

	/** Compute value of the property for the entry. */
	public abstract Object eval(FsEntryInfo entry);
}
