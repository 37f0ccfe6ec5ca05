package org.zalsario.brownies.svn.log;

import java.util.Date;
import java.util.List;

/**
 * A commit read from the Subversion log: revision, author, date, message and the changed paths.
 */
public class LogEntry {

	private int revision;
	private String author;
	private Date date;
	private String message;
	private List<Path> revisionPaths;

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/** Returns the paths changed by this commit. */
	public List<Path> getRevisionPaths() {
		return revisionPaths;
	}

	public void setRevisionPaths(List<Path> revisionPaths) {
		this.revisionPaths = revisionPaths;
	}

}
