package org.zalsario.brownies.core.files.filemodel;

import java.io.InputStream;

/**
 * This interface represents a file.
 */
public interface IFile extends IEntry {

	/**
	 * Return size of file.
	 * 
	 * @return size of file
	 */
	// TODO what happens if file does not exist?? which exception? File not found? IOException
	long getSize();

	/**
	 * Return input stream to read the content of this file.
	 * 
	 * @return content of this file
	 */
	InputStream getContent();

}
