package org.zalsario.brownies.svn;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * An entry of a Subversion repository at a revision: a file or a directory.
 * The entry information and the properties are read from the repository when first needed.
 * Properties are the versioned ones (e.g. "svn:mime-type" or user properties), system properties
 * are those Subversion keeps itself (e.g. "svn:entry:committed-rev").
 */
public abstract class SvnEntry implements ISvnEntry {

	final SvnSession session;
	/** Path relative to the repository root, "" for the root */
	final String path;
	/** Revision, -1 for HEAD */
	final long revision;
	private SVNDirEntry info;
	private SVNProperties props;

	SvnEntry(SvnSession session, String path, long revision, SVNDirEntry info) {
		this.session = session;
		this.path = path;
		this.revision = revision;
		this.info = info;
	}

	/** Reads the properties of this entry from the repository. */
	abstract void readProperties(SVNProperties props) throws SVNException;

	SVNDirEntry getInfo() {
		if (info == null) {
			info = session.readInfo(path, revision);
			if (info == null) {
				throw new SvnException("No entry found at " + path + " (revision " + revision + ")");
			}
		}
		return info;
	}

	SVNProperties getSvnProperties() {
		if (props == null) {
			SVNProperties p = new SVNProperties();
			try {
				readProperties(p);
			} catch (SVNException e) {
				throw new SvnException(e);
			}
			props = p;
		}
		return props;
	}

	@Override
	public SvnSession getSession() {
		return session;
	}

	@Override
	public String getName() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public String getPath() {
		return path;
	}

	/**
	 * Returns the date of the last commit.
	 */
	@Override
	public ZonedDateTime getLastModifiedDate() {
		Date date = getInfo().getDate();
		return (date != null) ? ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()) : null;
	}

	/**
	 * Returns the parent directory at the same revision, null for the root.
	 */
	@Override
	public SvnDirectory getParent() {
		int pos = path.lastIndexOf('/');
		if (pos == -1 || path.equals("/")) {
			return null;
		}
		return (SvnDirectory) session.getEntry(path.substring(0, pos), revision, Type.DIRECTORY);
	}

	/**
	 * Returns the revision this entry was requested at, -1 for HEAD.
	 */
	@Override
	public long getRevision() {
		return revision;
	}

	@Override
	public long getCommitRevision() {
		return getInfo().getRevision();
	}

	@Override
	public String getCommitAuthor() {
		return getInfo().getAuthor();
	}

	@Override
	public Map<String, Object> getProperties() {
		return toMap(true);
	}

	@Override
	public byte[] getProperty(String name) {
		return SVNProperty.isRegularProperty(name) ? getBytes(name) : null;
	}

	@Override
	public String getPropertyAsString(String name) {
		return SVNProperty.isRegularProperty(name) ? getString(name) : null;
	}

	@Override
	public Map<String, Object> getSystemProperties() {
		return toMap(false);
	}

	@Override
	public byte[] getSystemProperty(String name) {
		return SVNProperty.isRegularProperty(name) ? null : getBytes(name);
	}

	@Override
	public String getSystemPropertyAsString(String name) {
		return SVNProperty.isRegularProperty(name) ? null : getString(name);
	}

	/** Values are String for text values, byte[] for binary ones */
	Map<String, Object> toMap(boolean regular) {
		Map<String, Object> map = new LinkedHashMap<>();
		getSvnProperties().asMap().forEach((name, val) -> {
			if (SVNProperty.isRegularProperty(name) == regular && val != null) {
				map.put(name, val.isString() ? val.getString() : val.getBytes());
			}
		});
		return map;
	}

	byte[] getBytes(String name) {
		SVNPropertyValue val = getSvnProperties().getSVNPropertyValue(name);
		return (val != null) ? SVNPropertyValue.getPropertyAsBytes(val) : null;
	}

	String getString(String name) {
		byte[] bytes = getBytes(name);
		return (bytes != null) ? new String(bytes, StandardCharsets.UTF_8) : null;
	}

	@Override
	public String toString() {
		return getType() + " " + path + "@" + revision;
	}

}
