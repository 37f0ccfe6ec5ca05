package org.zalsario.brownies.core.files;

import org.zalsario.brownies.core.files.FileAttrs.FileAttr;

/**
 * Information about a file: its path and, if read, attributes and content.
 */
public class FileInfo {

	FilePath path;
	FileAttr attr;
	TextData data;

	public FileInfo(FilePath path) {
		this.path = path;
	}

	public FilePath getPath() {
		return path;
	}

	/** Return path with the separator of this platform. */
	public String getFilePath() {
		return path.getFilePath();
	}

	public String getName() {
		return path.getName();
	}

	public FileAttr getAttr() {
		return attr;
	}

	public void setAttr(FileAttr attr) {
		this.attr = attr;
	}

	public TextData getData() {
		return data;
	}

	public void setData(TextData data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return path.toString();
	}
}
