package org.zalsario.brownies.core.files;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Tools to handle paths given as strings. Both '/' and '\' are read as separators.
 */
public class PathTools {

	/** A path starting with a scheme of two or more letters (e.g. "jrt:", "svn:") is not local */
	static final Pattern URL_PATTERN = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]+:.*");

	/**
	 * Join the parts to one path with '/' as separator. Empty or null parts are skipped.
	 * Example: ("/a", "b/", "c") gives "/a/b/c".
	 */
	public static String getPath(String... parts) {
		StringBuilder buf = new StringBuilder();
		for (String part : parts) {
			if (part == null || part.isEmpty()) {
				continue;
			}
			if (buf.length() > 0 && !isSeparator(buf.charAt(buf.length() - 1)) && !isSeparator(part.charAt(0))) {
				buf.append('/');
			}
			buf.append(part);
		}
		return buf.toString();
	}

	/** Return path with all separators replaced by the given one. */
	public static String getPlatformPath(String path, char separator) {
		return path.replace('/', separator).replace('\\', separator);
	}

	/**
	 * Return path normalized for this platform: separators of this platform, no duplicate or
	 * trailing separators, "." and ".." resolved. Example: "/a//b/./c/../d/" gives "/a/b/d".
	 */
	public static String getNormalizedPath(String path) {
		return normalize(path, File.separatorChar);
	}

	/** Return path made absolute against the current directory and normalized. */
	public static String getCanonicalPath(String path) {
		if (path == null) {
			return null;
		}
		return getNormalizedPath(new File(path).getAbsolutePath());
	}

	/** Return directory part of path, e.g. "/a" for "/a/b" and "/" for "/a", or null if there is none. */
	public static String getDir(String path) {
		int end = getEnd(path);
		int pos = getLastSeparator(path, end);
		int rootLen = getRootLength(path);
		if (pos < 0 || end <= rootLen) {
			return null;
		}
		return path.substring(0, Math.max(pos, rootLen));
	}

	/** Return name part of path, e.g. "b" for "/a/b", or "" for a root. */
	public static String getName(String path) {
		int end = getEnd(path);
		int rootLen = getRootLength(path);
		if (end <= rootLen) {
			return "";
		}
		return path.substring(getLastSeparator(path, end) + 1, end);
	}

	/** Return true if path is a local path and not an URL like "svn://host/dir". */
	public static boolean isLocalPath(String path) {
		return !URL_PATTERN.matcher(path).matches();
	}

	//-------------------------------------------------------------------------

	static boolean isSeparator(char c) {
		return c == '/' || c == '\\';
	}

	/** Return length of the root part: 1 for "/a", 3 for "C:/a", 0 for a relative path. */
	static int getRootLength(String path) {
		if (path.length() > 0 && isSeparator(path.charAt(0))) {
			return 1;
		}
		if (path.length() > 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':' && isSeparator(path.charAt(2))) {
			return 3;
		}
		return 0;
	}

	/** End of path without trailing separators (a root keeps its separator). */
	static int getEnd(String path) {
		int end = path.length();
		int rootLen = getRootLength(path);
		while (end > rootLen && isSeparator(path.charAt(end - 1))) {
			end--;
		}
		return end;
	}

	static int getLastSeparator(String path, int end) {
		for (int i = end - 1; i >= 0; i--) {
			if (isSeparator(path.charAt(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Normalize path (see {@link #getNormalizedPath}) using the given separator. */
	static String normalize(String path, char separator) {
		if (path == null) {
			return null;
		}
		int rootLen = getRootLength(path);
		String root = path.substring(0, rootLen);
		List<String> parts = new ArrayList<>();
		for (String part : path.substring(rootLen).split("[/\\\\]")) {
			if (part.isEmpty() || part.equals(".")) {
				continue;
			}
			if (part.equals("..") && !parts.isEmpty() && !parts.get(parts.size() - 1).equals("..")) {
				parts.remove(parts.size() - 1);
			} else if (!part.equals("..") || rootLen == 0) {
				parts.add(part);
			}
		}
		String str = root + String.join("/", parts);
		if (str.isEmpty() && !path.isEmpty()) {
			str = ".";
		}
		return getPlatformPath(str, separator);
	}
}
