/*
 * Represents a Subversion directory at one fixed revision. list reads the children once through
 * SVNKit's getDir, builds each as a directory or file entry at the same revision with the entry
 * data already known, and caches the list. readProperties fills the properties object the base
 * class passes in, using getDir with no entry collection.
 */
package org.zalsario.brownies.svn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.zalsario.brownies.core.files.filemodel.IEntry;

/**
 * A directory of a Subversion repository at a revision.
 */
public class SvnDirectory extends SvnEntry implements ISvnDirectory {

	/**
	 * Cached children; null until list first succeeds, after which the same list is returned.
	 */
	private List<IEntry> entries;

	SvnDirectory(SvnSession session, String path, long revision, SVNDirEntry info) {
		super(session, path, revision, info);
	}

	@Override
	void readProperties(SVNProperties props) throws SVNException {
		session.getRepository().getDir(path, revision, props, (Collection<?>) null);
	}

	@Override
	public Type getType() {
		return Type.DIRECTORY;
	}

	/**
	 * Returns the files and directories in this directory at the same revision.
	 * They are read once.
	 */
	@Override
	public List<IEntry> list() {
		if (entries == null) {
			List<IEntry> list = new ArrayList<>();
			try {
				for (Object o : session.getRepository().getDir(path, revision, null, (Collection<?>) null)) {
					SVNDirEntry de = (SVNDirEntry) o;
					// Adds a slash only when the path lacks a trailing one: "/" plus "trunk" gives
					// "/trunk", and "/trunk" plus "a.txt" gives "/trunk/a.txt".
					String childPath = (path.endsWith("/") ? path : path + "/") + de.getName();
					// Each child gets its SVNDirEntry so it need not read its information again;
					// other node kinds are skipped.
					if (de.getKind() == SVNNodeKind.DIR) {
						list.add(new SvnDirectory(session, childPath, revision, de));
					} else if (de.getKind() == SVNNodeKind.FILE) {
						list.add(new SvnFile(session, childPath, revision, de));
					}
				}
			} catch (SVNException e) {
				throw new SvnException(e);
			}
			// Set only after the whole loop, so a failure leaves entries null and the next call
			// reads again.
			entries = list;
		}
		return entries;
	}

}
