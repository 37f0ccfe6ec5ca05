package org.zalsario.brownies.core.files.truezip;

import java.io.IOException;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TVFS;

import org.zalsario.brownies.core.exceptions.FilesException;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.files.FileTools;

/**
 * Creates and extracts zip archives with TrueZIP. The zip file is read as zip archive whatever
 * its suffix; archives inside it or inside the directory are copied as plain files.
 */
public class ZipTools {

	/** Create zip file holding the content of the directory (not the directory itself). */
	public static void createZip(String zipFile, String dir) {
		TFile zip = getZipFile(zipFile);
		try {
			try {
				TFile.cp_rp(new TFile(dir, TArchiveDetector.NULL), zip, TArchiveDetector.NULL, TArchiveDetector.NULL);
			} finally {
				TVFS.umount(zip);
			}
		} catch (IOException e) {
			throw new FilesException("Cannot create zip file '" + zipFile + "' from '" + dir + "'", e);
		}
	}

	/** Extract all entries of the zip file into the directory, which is created if needed. */
	public static void extractZip(String zipFile, String dir) {
		TFile zip = getZipFile(zipFile);
		try {
			try {
				TFile.cp_rp(zip, new TFile(dir, TArchiveDetector.NULL), TArchiveDetector.NULL, TArchiveDetector.NULL);
			} finally {
				TVFS.umount(zip);
			}
		} catch (IOException e) {
			throw new FilesException("Cannot extract zip file '" + zipFile + "' to '" + dir + "'", e);
		}
	}

	static TFile getZipFile(String zipFile) {
		return FileTools.getArchiveFile(FilePath.of(zipFile), FileTools.ZIP_DRIVER);
	}
}
