package org.zalsario.brownies.core.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import de.schlichtherle.truezip.file.TFile;

import org.zalsario.brownies.core.exceptions.FileException;
import org.zalsario.brownies.core.exceptions.FileException.Access;

/**
 * Reads attributes of files. An archive file is seen as the plain file it is stored in.
 */
public class FileAttrs {

	/**
	 * Attributes of a file or directory.
	 */
	public static class FileAttr {
		boolean dir;
		long size;
		ZonedDateTime modifiedTime;

		/** Return true for a directory (or an archive read as directory). */
		public boolean isDir() {
			return dir;
		}

		public long getSize() {
			return size;
		}

		/** Return time of last modification (null unless all attributes were read). */
		public ZonedDateTime getModifiedTime() {
			return modifiedTime;
		}
	}

	/**
	 * Read attributes of path. Type and size are always read, the modification time only with all.
	 * A missing path throws an IOException (NoSuchFileException).
	 */
	public static FileAttr readFileAttr(Path path, boolean all) throws IOException {
		BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
		FileAttr attr = new FileAttr();
		attr.dir = attrs.isDirectory();
		attr.size = attrs.size();
		if (all) {
			attr.modifiedTime = toZonedDateTime(attrs.lastModifiedTime().toMillis());
		}
		return attr;
	}

	/** Return time of last modification. A missing file throws a FileException. */
	public static ZonedDateTime getModifiedTime(File file) {
		return toZonedDateTime(getExistingFile(file).lastModified());
	}

	/** Return size of file. A missing file or a directory throws a FileException. */
	public static long getFileSize(File file) {
		TFile f = getExistingFile(file);
		if (!f.isFile()) {
			throw new FileException(f.getPath(), Access.READ, null);
		}
		return f.length();
	}

	static TFile getExistingFile(File file) {
		TFile f = (file instanceof TFile) ? (TFile) file : new TFile(file);
		f = f.toNonArchiveFile();
		if (!f.exists()) {
			throw new FileException(f.getPath(), Access.READ, null);
		}
		return f;
	}

	static ZonedDateTime toZonedDateTime(long millis) {
		return ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
	}
}
