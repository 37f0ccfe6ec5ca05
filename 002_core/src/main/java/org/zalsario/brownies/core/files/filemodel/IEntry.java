package org.zalsario.brownies.core.files.filemodel;

import java.time.ZonedDateTime;

/**
 * This interface represents an abstract entry in a file system.
 */
public interface IEntry {

	/**
	 * This type represents the type of a file system entry.
	 */
	public enum Type {
		/** Basically a directory */
		DIRECTORY,
		/** Basically a file */
		FILE,
	}

	/**
	 * Return file system session this entry belongs to.
	 * 
	 * @return session
	 */
	ISession getSession();

	/**
	 * Return type of entry.
	 * 
	 * @return type
	 */
	Type getType();

	/**
	 * Return name of entry (without directory part).
	 * 
	 * @return name of entry
	 */
	String getName();

	/**
	 * Return full path of entry.
	 * 
	 * @return full path
	 */
	String getPath();

	/**
	 * Return date/time when entry was last modified.
	 * Null might be returned.
	 * 
	 * @return last modified date/time
	 */
	ZonedDateTime getLastModifiedDate();


	// Implementation note:
	// Do not use SimpleDateFormat to format date/time for this is not thread-safe!

	/**
	 * Return parent entry (a directory) or null if there is no parent.
	 * 
	 * @return parent entry
	 */
	IDirectory getParent();
}
