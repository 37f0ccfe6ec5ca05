/*
 * Fills a directory with fixtures for archive detection: a real file, a real directory, a zip
 * built through TrueZIP's virtual file system, the raw bytes of that zip under an unrecognised
 * extension, and a file and a directory whose names end in .zip. TFile treats a path ending in
 * .zip as an archive, so creating a "directory" there builds a zip. The archive must be unmounted
 * before its raw bytes can be copied.
 */
package org.zalsario.brownies.test.testdir;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TVFS;
import de.schlichtherle.truezip.fs.FsSyncException;
import de.schlichtherle.truezip.nio.file.TPath;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.files.FileTools;

public class TestFilesArchive {

	// file.txt (real file)
	// dir (directory)
	// archive.zip (zip file)
	// archive.unknown (archive.zip with unknown file format)
	// file-no-archive.zip (file with .zip format in dir)
	// dir-no-archive.zip (dir with .zip format in dir)

	static final String REAL_FILE = "file.txt";
	static final String REAL_DIR = "dir";
	static final String ARCHIVE_ZIP = "archive.zip";
	static final String ARCHIVE_NOZIP = "archive.unknown";
	static final String REAL_FILE_ZIP = "file-no-archive.zip";
	static final String REAL_DIR_ZIP = "dir-no-archive.zip";

	public static void createDir(String dir) {
		FileTools.cleanDir().setDir(dir).setCreateDirs(true).clean();
		TFile parent = new TFile(dir);

		TFile rf = new TFile(parent, REAL_FILE);
		createFile(rf);
		try {
			Files.write(Paths.get(FilePath.of(dir, REAL_FILE).getPath()), GapList.create("line"));
		} catch (IOException e) {
			throw new WrapperException(e);
		}

		TFile dd = new TFile(parent, REAL_DIR);
		createDir(dd);

		TFile archive = new TFile(parent, ARCHIVE_ZIP);
		createDir(archive);

		try {
			// Unmounting flushes the virtual archive to a real zip file; without it the bytes read
			// next might not yet be on disk.
			TVFS.umount(archive);
		} catch (FsSyncException e) {
			throw new WrapperException(e);
		}
		try {
			TFile src = FileTools.getNonArchiveFile(FilePath.of(dir, ARCHIVE_ZIP).getPath());
			byte[] bytes = Files.readAllBytes(new TPath(src));
			Files.write(Paths.get(FilePath.of(dir, ARCHIVE_NOZIP).getPath()), bytes);
		} catch (IOException e) {
			throw new WrapperException(e);
		}

		TFile f = new TFile(parent, REAL_FILE_ZIP);
		createFile(f);

		// A plain java.io.File is used so that mkdir creates an ordinary directory, not an
		// archive, despite the .zip name.
		File d = new File(parent, REAL_DIR_ZIP);
		createDir(d);
	}

	/**
	 * createNewFile fails if the file already exists, so the target directory has to be empty
	 * first. A TFile is written through a TPath so that writes go through TrueZIP.
	 */
	static void createFile(File f) {
		try {
			if (!f.createNewFile())
				throw new IllegalArgumentException("Cannot create file " + f);
			Path path = (f instanceof TFile) ? new TPath(f) : f.toPath();
			Files.write(path, GapList.create("line"));
		} catch (IOException e) {
			throw new WrapperException(e);
		}
	}

	static void createDir(File d) {
		if (!d.mkdir())
			throw new IllegalArgumentException("Cannot create dir " + d);
	}
}
