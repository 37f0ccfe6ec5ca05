/*
 * Exposes the local file system through the ISession model. Each lookup turns the path string into
 * a File with toFile, checks on disk whether it is a directory or a file, and wraps it in a new
 * FsDirectory or FsFile. The entry classes are inner classes holding only their File, so size,
 * date and listings are fetched again on every call and reflect later changes. A path that is
 * missing or of the wrong kind raises FileException, with an error naming the case.
 */
package org.zalsario.brownies.core.files.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.zalsario.brownies.core.exceptions.FileException;
import org.zalsario.brownies.core.exceptions.FileException.Access;
import org.zalsario.brownies.core.files.PathTools;
import org.zalsario.brownies.core.files.filemodel.IDirectory;
import org.zalsario.brownies.core.files.filemodel.IEntry;
import org.zalsario.brownies.core.files.filemodel.IFile;
import org.zalsario.brownies.core.files.filemodel.ISession;

/**
 * The local file system as session. Paths are made absolute and normalized; entries are created
 * on each access and read the file system directly. Directories list their entries sorted by name.
 */
public class FsSession implements ISession {

	@Override
	public IDirectory getRoot() {
		// Only the first root from File.listRoots is used; where there are several roots, such as
		// drive letters, the others are not reached from here.
		return new FsDirectory(File.listRoots()[0]);
	}

	@Override
	public IEntry.Type getType(String path) {
		File file = toFile(path);
		if (file.isDirectory()) {
			return IEntry.Type.DIRECTORY;
		} else if (file.isFile()) {
			return IEntry.Type.FILE;
		}
		// Null covers both a missing path and one that is neither a regular file nor a directory.
		return null;
	}

	@Override
	public IEntry getEntry(String path) {
		File file = toFile(path);
		if (file.isDirectory()) {
			return new FsDirectory(file);
		} else if (file.isFile()) {
			return new FsFile(file);
		}
		throw new FileException(file.getPath(), Access.READ, FileException.Error.FILE_DOES_NOT_EXIST, null);
	}

	@Override
	public IDirectory getDirectory(String path) {
		File file = toFile(path);
		if (!file.isDirectory()) {
			// The error kind tells the caller whether the path is missing or is a file.
			throw new FileException(file.getPath(), Access.LIST,
					file.isFile() ? FileException.Error.DIRECTORY_IS_FILE : FileException.Error.DIRECTORY_DOES_NOT_EXIST, null);
		}
		return new FsDirectory(file);
	}

	@Override
	public IFile getFile(String path) {
		File file = toFile(path);
		if (!file.isFile()) {
			throw new FileException(file.getPath(), Access.READ,
					file.isDirectory() ? FileException.Error.FILE_IS_DIRECTORY : FileException.Error.FILE_DOES_NOT_EXIST, null);
		}
		return new FsFile(file);
	}

	/**
	 * Every lookup goes through here, so all paths are resolved the same way before the disk is
	 * checked.
	 */
	static File toFile(String path) {
		return new File(PathTools.getCanonicalPath(path));
	}

	//-------------------------------------------------------------------------

	/** Entry of the local file system */
	abstract class FsEntry implements IEntry {
		final File file;

		FsEntry(File file) {
			this.file = file;
		}

		@Override
		public ISession getSession() {
			// FsEntry is an inner class, so this is the session that created the entry.
			return FsSession.this;
		}

		@Override
		public String getName() {
			return file.getName();
		}

		@Override
		public String getPath() {
			return file.getPath();
		}

		@Override
		public ZonedDateTime getLastModifiedDate() {
			// File.lastModified yields 0 for a missing file or an I/O error, which shows as the
			// epoch in the system zone.
			return ZonedDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneId.systemDefault());
		}

		@Override
		public IDirectory getParent() {
			File parent = file.getParentFile();
			// Null only for a root, which has no parent.
			return (parent == null) ? null : new FsDirectory(parent);
		}

		@Override
		public String toString() {
			return getPath();
		}
	}

	/** Directory of the local file system */
	class FsDirectory extends FsEntry implements IDirectory {
		FsDirectory(File file) {
			super(file);
		}

		@Override
		public Type getType() {
			return Type.DIRECTORY;
		}

		/** Return files and directories (other kinds of entries are left out). */
		@Override
		public List<IEntry> list() {
			File[] files = file.listFiles();
			if (files == null) {
				// listFiles returns null when the path is no longer a directory or cannot be read.
				throw new FileException(getPath(), Access.LIST, null);
			}
			// Sorting gives a stable order, since listFiles has none; names compare
			// case-sensitively.
			Arrays.sort(files, Comparator.comparing(File::getName));
			List<IEntry> entries = new ArrayList<>();
			for (File f : files) {
				// Each child is checked again, so one removed after listing, or of another kind,
				// is skipped.
				if (f.isDirectory()) {
					entries.add(new FsDirectory(f));
				} else if (f.isFile()) {
					entries.add(new FsFile(f));
				}
			}
			return entries;
		}
	}

	/** File of the local file system */
	class FsFile extends FsEntry implements IFile {
		FsFile(File file) {
			super(file);
		}

		@Override
		public Type getType() {
			return Type.FILE;
		}

		@Override
		public long getSize() {
			// File.length gives 0 for a missing file.
			return file.length();
		}

		@Override
		public InputStream getContent() {
			try {
				// The caller must close this stream; FileNotFoundException, an IOException,
				// becomes a FileException.
				return new FileInputStream(file);
			} catch (IOException e) {
				throw new FileException(getPath(), Access.READ, e);
			}
		}
	}
}
