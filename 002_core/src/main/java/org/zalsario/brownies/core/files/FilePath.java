package org.zalsario.brownies.core.files;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zalsario.brownies.core.SystemTools;

/**
 * Immutable file path. The path is kept normalized with '/' as separator ('\' is read as a
 * separator too), so equal paths compare equal whatever their spelling.
 */
public class FilePath {

	/** Kind of path. */
	public enum Type {
		/** Starts at a root, e.g. "/a" or "C:/a" */
		ABSOLUTE,
		/** Relative to some directory, e.g. "a/b" */
		RELATIVE
	}

	/** Normalized path with '/' as separator */
	private final String path;

	FilePath(String path) {
		this.path = path;
	}

	/**
	 * Create path from the given parts, joined by a separator. Empty parts are skipped.
	 *
	 * @param parts	path parts
	 * @return		path
	 */
	public static FilePath of(String... parts) {
		return new FilePath(PathTools.normalize(PathTools.getPath(parts), '/'));
	}

	/** Return path with '/' as separator. */
	public String getPath() {
		return path;
	}

	/** Return path with the separator of this platform. */
	public String getFilePath() {
		return PathTools.getPlatformPath(path, File.separatorChar);
	}

	/** Return path as location to be opened by the file system of this platform. */
	public String getLocation() {
		return getFilePath();
	}

	/** Return path with the separator of the given system. */
	public String getPlatformPath(SystemTools.Os os) {
		return PathTools.getPlatformPath(path, os.name().toLowerCase().startsWith("win") ? '\\' : '/');
	}

	public boolean isEmpty() {
		return path.isEmpty();
	}

	public Type getType() {
		return PathTools.getRootLength(path) > 0 ? Type.ABSOLUTE : Type.RELATIVE;
	}

	/** Return last part of path, e.g. "c.txt" for "/a/b/c.txt". */
	public String getName() {
		return PathTools.getName(path);
	}

	/** Return name without suffix, e.g. "c" for "/a/b/c.txt". */
	public String getNameBase() {
		String name = getName();
		int pos = name.lastIndexOf('.');
		return (pos > 0) ? name.substring(0, pos) : name;
	}

	/** Return suffix of name without dot, e.g. "txt" for "/a/b/c.txt", or "" if there is none. */
	public String getNameSuffix() {
		String name = getName();
		int pos = name.lastIndexOf('.');
		return (pos > 0) ? name.substring(pos + 1) : "";
	}

	/** Return parent path or null if there is none (root or single relative part). */
	public FilePath getParent() {
		String dir = PathTools.getDir(path);
		return (dir == null) ? null : new FilePath(dir);
	}

	/** Return path of a file with the given name in the same directory. */
	public FilePath getSibling(String name) {
		FilePath parent = getParent();
		return (parent == null) ? of(name) : parent.get(name);
	}

	/** Return path of the given relative path below this one. */
	public FilePath get(String subPath) {
		return of(path, subPath);
	}

	/** Return number of parts (names) of path, e.g. 3 for "/a/b/c.txt". */
	public int getNumSubPaths() {
		return getSubPaths().size();
	}

	/** Return the given number of rightmost parts, e.g. "b/c.txt" for "/a/b/c.txt" and 2. */
	public String getRightPaths(int num) {
		List<String> parts = getSubPaths();
		return String.join("/", parts.subList(parts.size() - num, parts.size()));
	}

	/** Return true if the last parts of this path equal the parts of the given path. */
	public boolean endsWith(FilePath tail) {
		List<String> parts = getSubPaths();
		List<String> tailParts = tail.getSubPaths();
		int n = parts.size() - tailParts.size();
		return n >= 0 && parts.subList(n, parts.size()).equals(tailParts);
	}

	/**
	 * Remove the given tail, e.g. "/a/b/c.txt" without "b/c.txt" gives "/a".
	 * An error is thrown if this path does not end with the tail.
	 */
	public FilePath remove(FilePath tail) {
		if (!endsWith(tail)) {
			throw new IllegalArgumentException("Path " + path + " does not end with " + tail);
		}
		FilePath p = this;
		for (int i = 0; i < tail.getNumSubPaths(); i++) {
			p = p.getParent();
			if (p == null) {
				return of("");
			}
		}
		return p;
	}

	/**
	 * Return the given path relative to this one, e.g. "/a" and "/a/b/c.txt" gives "b/c.txt".
	 * Parts not shared are climbed with "..".
	 */
	public FilePath relativize(FilePath other) {
		List<String> parts = getSubPaths();
		List<String> otherParts = other.getSubPaths();
		int n = 0;
		while (n < parts.size() && n < otherParts.size() && parts.get(n).equals(otherParts.get(n))) {
			n++;
		}
		List<String> rel = new ArrayList<>();
		for (int i = n; i < parts.size(); i++) {
			rel.add("..");
		}
		rel.addAll(otherParts.subList(n, otherParts.size()));
		return new FilePath(String.join("/", rel));
	}

	private List<String> getSubPaths() {
		String rest = path.substring(PathTools.getRootLength(path));
		return rest.isEmpty() ? new ArrayList<>() : Arrays.asList(rest.split("/"));
	}

	//-------------------------------------------------------------------------

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof FilePath) && ((FilePath) obj).path.equals(path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return path;
	}
}
