/*
 * Wraps SVNKit authentication failures so callers can catch them apart from other SvnException
 * cases; the casts pick the superclass constructors that take an SVNException.
 */
package org.zalsario.brownies.svn;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNException;

/**
 * Exception thrown in case of authentication problem.
 */
public class SvnAuthException extends SvnException
{
    public SvnAuthException() {
    }
    public SvnAuthException(String msg) {
        super(msg);
    }
    public SvnAuthException(SVNAuthenticationException t) {
        super((SVNException) t);
    }
    public SvnAuthException(String msg, SVNAuthenticationException t) {
        super(msg, (SVNException) t);
    }
}
