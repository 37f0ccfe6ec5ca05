package org.zalsario.brownies.core.files;

import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import de.schlichtherle.truezip.file.TFile;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.exceptions.FileException;
import org.zalsario.brownies.core.exceptions.FileException.Access;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists files (or directories) of a directory, sorted by name within each directory.
 * <p>
 * A file set selects entries by a pattern relative to the directory (or an absolute pattern if no
 * directory is set): "*" and "?" match within a name, "**" matches any number of directories,
 * e.g. "lib/*.jar" or "**&#47;*.class". Without a file set the entries of the directory itself
 * are listed, those of all subdirectories too if recursive is set.
 * <p>
 * The directory may be an archive. Archives found below it are listed as files unless
 * archiveAsDir is set, then they are entered like directories.
 */
public class FileLister {

	static final Logger LOG = LoggerFactory.getLogger(FileLister.class);

	boolean useMonitor;
	FilePath dir;
	String fileSet;
	boolean archiveAsDir;
	boolean dirsOnly;
	boolean recursive;
	int maxAddFiles = -1;
	Predicate<FileInfo> addFilter;

	/** With the monitor on, the number of entries and the time of the listing are logged. */
	public FileLister setUseMonitor(boolean useMonitor) {
		this.useMonitor = useMonitor;
		return this;
	}

	public FileLister setDir(FilePath dir) {
		this.dir = dir;
		return this;
	}

	public FileLister setFileSet(String fileSet) {
		this.fileSet = fileSet;
		return this;
	}

	public FileLister setArchiveAsDir(boolean archiveAsDir) {
		this.archiveAsDir = archiveAsDir;
		return this;
	}

	/** List directories instead of files. */
	public FileLister setDirsOnly() {
		this.dirsOnly = true;
		return this;
	}

	public FileLister setRecursive(boolean recursive) {
		this.recursive = recursive;
		return this;
	}

	/** Stop after this number of entries has been added (-1 for no limit). */
	public FileLister setMaxAddFiles(int maxAddFiles) {
		this.maxAddFiles = maxAddFiles;
		return this;
	}

	/** Only entries accepted by the filter are added. */
	public FileLister setAddFilter(Predicate<FileInfo> addFilter) {
		this.addFilter = addFilter;
		return this;
	}

	public IList<FilePath> listFilePaths() {
		IList<FilePath> paths = GapList.create();
		list(fi -> paths.add(fi.getPath()));
		return paths;
	}

	/** Return names of the listed entries. */
	public IList<String> listNames() {
		IList<String> names = GapList.create();
		list(fi -> names.add(fi.getName()));
		return names;
	}

	//-------------------------------------------------------------------------

	/** Walk state of one listing */
	class Walk {
		Consumer<FileInfo> consumer;
		Pattern pattern;
		int maxDepth;
		int numAdded;
	}

	void list(Consumer<FileInfo> consumer) {
		long start = System.currentTimeMillis();
		Walk walk = new Walk();
		walk.consumer = consumer;
		String base = (dir != null) ? dir.getPath() : "";
		walk.maxDepth = recursive ? Integer.MAX_VALUE : 1;
		if (fileSet != null) {
			String full = FilePath.of(base, fileSet).getPath();
			int wc = indexOfWildcard(full);
			int sep = full.lastIndexOf('/', wc - 1);
			base = (sep < 0) ? "" : full.substring(0, Math.max(sep, PathTools.getRootLength(full)));
			String[] segs = full.substring(sep + 1).split("/");
			walk.pattern = Pattern.compile(toRegex(segs));
			walk.maxDepth = Arrays.asList(segs).contains("**") ? Integer.MAX_VALUE : segs.length;
		}
		TFile baseDir = new TFile(base.isEmpty() ? "." : base);
		if (!baseDir.isDirectory()) {
			throw new FileException(FilePath.of(base), Access.LIST, null);
		}
		walk(walk, baseDir, base, "", 1);
		if (useMonitor) {
			LOG.debug("Listed {} entries of {} in {} ms", walk.numAdded, base, System.currentTimeMillis() - start);
		}
	}

	/** Return false if the walk must stop. */
	boolean walk(Walk walk, TFile dir, String base, String relDir, int depth) {
		TFile[] children = dir.listFiles();
		if (children == null) {
			return true;
		}
		Arrays.sort(children, Comparator.comparing(TFile::getName));
		for (TFile child : children) {
			if (!archiveAsDir && child.isArchive()) {
				child = child.toNonArchiveFile();
			}
			String rel = relDir.isEmpty() ? child.getName() : relDir + "/" + child.getName();
			boolean isDir = child.isDirectory();
			if (isDir == dirsOnly && (walk.pattern == null || walk.pattern.matcher(rel).matches())) {
				FileInfo fi = new FileInfo(FilePath.of(base, rel));
				if (addFilter == null || addFilter.test(fi)) {
					walk.consumer.accept(fi);
					walk.numAdded++;
					if (walk.numAdded == maxAddFiles) {
						return false;
					}
				}
			}
			if (isDir && depth < walk.maxDepth && !walk(walk, child, base, rel, depth + 1)) {
				return false;
			}
		}
		return true;
	}

	static int indexOfWildcard(String path) {
		for (int i = 0; i < path.length(); i++) {
			if (path.charAt(i) == '*' || path.charAt(i) == '?') {
				return i;
			}
		}
		return path.length();
	}

	/** Convert pattern segments to a regex matching relative paths with '/' as separator. */
	static String toRegex(String[] segs) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < segs.length; i++) {
			boolean last = (i == segs.length - 1);
			if (segs[i].equals("**")) {
				buf.append(last ? ".*" : "(?:[^/]+/)*");
				continue;
			}
			for (char c : segs[i].toCharArray()) {
				if (c == '*') {
					buf.append("[^/]*");
				} else if (c == '?') {
					buf.append("[^/]");
				} else {
					buf.append(Pattern.quote(String.valueOf(c)));
				}
			}
			if (!last) {
				buf.append('/');
			}
		}
		return buf.toString();
	}
}
