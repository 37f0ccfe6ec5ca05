/*
 * Unchecked wrapper that lets SVNKit's checked SVNException leave the session methods without
 * declared throws clauses.
 */
package org.zalsario.brownies.svn;

import org.tmatesoft.svn.core.SVNException;

/**
 * Exception thrown by Subversion operations.
 */
public class SvnException extends RuntimeException {
	public SvnException() {
	}
	public SvnException(String msg) {
		super(msg);
	}
	public SvnException(SVNException t) {
		super(t);
	}
	public SvnException(String msg, SVNException t) {
		super(msg, t);
	}
}
