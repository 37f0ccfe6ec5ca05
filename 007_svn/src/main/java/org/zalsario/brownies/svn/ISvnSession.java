package org.zalsario.brownies.svn;

import org.zalsario.brownies.core.files.filemodel.IEntry;
import org.zalsario.brownies.core.files.filemodel.ISession;

/**
 * Interface to open a Subversion session.
 */
public interface ISvnSession extends ISession
{
    /**
     * Returns the root URL of the repository as a decoded string. In SvnSession, paths that do not
     * start with "/" must begin with this root, and the root URL itself stands for the
     * repository's top directory.
     */
    public String getRepositoryRoot();

    /**
     * Returns the root directory.
     */
    @Override
    public ISvnDirectory getRoot();

    /**
     * Returns the root directory for the specified revision.
     */
    public ISvnDirectory getRoot(long revision);

    /**
     * Returns an entry for the specified path.
     */
    @Override
    public ISvnEntry getEntry(String path);

    /**
     * Returns a file for the specified path.
     */
    @Override
    public ISvnFile getFile(String path);

    /**
     * Returns a directory for the specified path.
     */
    @Override
    public ISvnDirectory getDirectory(String path);

    /**
     * Returns the current HEAD revision number of the repository.
     */
    public long getHeadRevision();

    /**
    * Returns an entry at specified revision.
    */
    public ISvnEntry getEntry(String path, long revision);

    /**
     * Returns a file at specified revision.
     */
    public ISvnFile getFile(String path, long revision);

    /**
     * Returns a directory at specified revision.
     */
    public ISvnDirectory getDirectory(String path, long revision);

    /**
     * Returns the type for a file at specified revision.
     */
    public IEntry.Type getType(String path, long revision);
}
