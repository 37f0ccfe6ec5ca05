package org.zalsario.brownies.core.files;

import de.schlichtherle.truezip.file.TFile;

import org.zalsario.brownies.core.exceptions.FilesException;

/**
 * Creates a directory or empties it.
 */
public class CleanDir {

	FilePath dir;
	boolean createDirs;

	public CleanDir setDir(String dir) {
		return setDir(FilePath.of(dir));
	}

	public CleanDir setDir(FilePath dir) {
		this.dir = dir;
		return this;
	}

	/** If true, missing parent directories are created too; else only the directory itself. */
	public CleanDir setCreateDirs(boolean createDirs) {
		this.createDirs = createDirs;
		return this;
	}

	/** Delete all content of the directory; a missing directory is created. */
	public void clean() {
		TFile d = FileTools.getFile(dir);
		if (d.isDirectory()) {
			FileTools.deleteDirRecursive(d, false);
		} else {
			create();
		}
	}

	/** Create the directory unless it exists; content is kept. */
	public void create() {
		TFile d = FileTools.getFile(dir);
		if (d.isDirectory()) {
			return;
		}
		if (!(createDirs ? d.mkdirs() : d.mkdir())) {
			throw new FilesException("Cannot create directory '" + dir + "'");
		}
	}
}
