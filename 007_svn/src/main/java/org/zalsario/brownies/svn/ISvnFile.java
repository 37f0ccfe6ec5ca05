package org.zalsario.brownies.svn;

import java.io.OutputStream;

import org.zalsario.brownies.core.files.filemodel.IFile;

/**
 * Interface to a Subversion file.
 * <p>
 * The file is associated with a revision.
 */
public interface ISvnFile extends IFile, ISvnEntry
{
    /**
     * Returns whether file is text or binary.
     */
    public boolean isTextType();

    /**
     * Returns the hash of the file.
     */
    public byte[] getHash();

    /**
     * Writes the file content to the specified stream.
     */
    public void getContent(OutputStream out);
}
