package org.zalsario.brownies.svn;

import org.zalsario.brownies.core.files.filemodel.IDirectory;

/**
 * Interface to a Subversion directory.
 * The directory is associated with a revision.
 */
public interface ISvnDirectory extends IDirectory, ISvnEntry
{
}
