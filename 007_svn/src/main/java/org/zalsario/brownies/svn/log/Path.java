package org.zalsario.brownies.svn.log;

/**
 * A path changed by a commit, with the kind of change and the source of a copy.
 */
public class Path {

	private char action;
	private String path;
	private String copyFromPath;
	private int copyFromRev;

	/** Returns the change: 'A' added, 'M' modified, 'D' deleted, 'R' replaced. */
	public char getAction() {
		return action;
	}

	public void setAction(char action) {
		this.action = action;
	}

	/** Returns the path relative to the repository root, starting with "/". */
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/** Returns the path this one was copied from, null if it is no copy. */
	public String getCopyFromPath() {
		return copyFromPath;
	}

	public void setCopyFromPath(String copyFromPath) {
		this.copyFromPath = copyFromPath;
	}

	/** Returns the revision this one was copied from, -1 if it is no copy. */
	public int getCopyFromRev() {
		return copyFromRev;
	}

	public void setCopyFromRev(int copyFromRev) {
		this.copyFromRev = copyFromRev;
	}

}
