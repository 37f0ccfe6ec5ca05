package org.zalsario.brownies.core.files.filemodel;

import java.util.List;

/**
 * This interface represents a directory.
 */
public interface IDirectory extends IEntry {

	/**
	 * Return list of all entries of this directory.
	 * 
	 * @return list of entries
	 */
	List<IEntry> list();

}
