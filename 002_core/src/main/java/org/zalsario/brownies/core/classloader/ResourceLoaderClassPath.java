/*
 * Searches the entries of a class path in order and returns the first entry that holds the
 * relative path. Directories are checked on the file system, and regular files are read as zip
 * archives whose entry names are cached per entry. setClassPath must be called before getResource.
 * Entries that are neither a directory nor a regular file are skipped.
 */
package org.zalsario.brownies.core.classloader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.core.files.FilePath;

/**
 * Finds resources in the directories and archives (jar, zip) of a class path.
 */
public class ResourceLoaderClassPath extends ResourceLoader {

	ClassPath classPath;
	/** Names of the entries of each archive, read on first use */
	final Map<FilePath, Set<String>> archiveEntries = new HashMap<>();

	public ResourceLoaderClassPath setClassPath(ClassPath classPath) {
		this.classPath = classPath;
		return this;
	}

	@Override
	ClassPathResource getResource(String relativePath) {
		for (FilePath entry : this.classPath.getEntries()) {
			Path p = Paths.get(entry.getFilePath());
			boolean found;
			if (Files.isDirectory(p)) {
				// A directory or other non-regular file with that name does not count as found.
				found = Files.isRegularFile(p.resolve(relativePath));
			} else if (Files.isRegularFile(p)) {
				// This is an exact string match against the zip entry names, so the relative path
				// must use the same '/' form as those names.
				found = getArchiveEntries(entry, p).contains(relativePath);
			} else {
				found = false;
			}
			if (found) {
				return ClassPathResource.ofRelativePath(entry, FilePath.of(relativePath));
			}
		}
		return null;
	}

	/**
	 * Synchronized, so concurrent lookups share the map and each archive is read only once. A
	 * failed read caches nothing and is retried on the next lookup.
	 */
	synchronized Set<String> getArchiveEntries(FilePath entry, Path file) {
		Set<String> names = this.archiveEntries.get(entry);
		if (names == null) {
			names = new HashSet<>();
			try (ZipFile zf = new ZipFile(file.toFile())) {
				for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
					names.add(e.nextElement().getName());
				}
			} catch (IOException e) {
				// An unreadable or non-zip file stops the whole search with an unchecked
				// exception, even if later entries hold the path.
				throw new WrapperException(e);
			}
			this.archiveEntries.put(entry, names);
		}
		return names;
	}
}
