package org.zalsario.brownies.core.files;

import java.io.IOException;

import de.schlichtherle.truezip.file.TFile;

import org.zalsario.brownies.core.exceptions.FileException;
import org.zalsario.brownies.core.exceptions.FileException.Access;
import org.zalsario.brownies.core.exceptions.FilesException;

/**
 * Copies files. Source and target may lie inside archives; an archive file itself is copied as
 * the plain file it is. An existing target is not overwritten unless told so.
 */
public class CopyFile {

	/** Copy file into directory, keeping its name. */
	public void copyFileIntoDir(String srcFile, String dstDir) {
		TFile src = FileTools.getNonArchiveFile(srcFile);
		copyFile(src, new TFile(FileTools.getFile(dstDir), src.getName()).toNonArchiveFile(), false);
	}

	/** Copy file into directory, keeping its name. */
	public void copyFileIntoDir(FilePath srcFile, FilePath dstDir) {
		copyFileIntoDir(srcFile.getFilePath(), dstDir.getFilePath());
	}

	public void copyFileToFile(String srcFile, String dstFile) {
		copyFile(FileTools.getNonArchiveFile(srcFile), FileTools.getNonArchiveFile(dstFile), false);
	}

	/**
	 * Copy file src to dst. An existing target is only replaced if overwrite is true.
	 */
	public void copyFile(TFile src, TFile dst, boolean overwrite) {
		if (!src.isFile()) {
			throw new FileException(src.getPath(), Access.READ, null);
		}
		if (dst.exists() && !overwrite) {
			throw new FilesException("Cannot overwrite existing file " + dst.getPath());
		}
		try {
			TFile.cp(src, dst);
		} catch (IOException e) {
			throw new FileException(dst.getPath(), Access.WRITE, e);
		}
	}
}
