package org.zalsario.brownies.svn;

import java.util.Map;

import org.zalsario.brownies.core.files.filemodel.IEntry;

/**
 * Interface to a Subversion entry.
 * <p>
 * The entry is associated with a revision.
 */
public interface ISvnEntry extends IEntry
{
    /**
     * Returns the revision.
     * This is the HEAD revision or another depending on the options when fetching the file.
     */
    public long getRevision();

    /**
     * Returns the revision of the last commit for file.
     */
    public long getCommitRevision();

    /**
     * Returns the author of the last commit for file.
     */
    public String getCommitAuthor();

    /** Returns all properties. */
    public Map<String, Object> getProperties();

    /** Returns property for specified key. */
    public byte[] getProperty(String name);

    /**
     * Returns property for specified key as string.
     */
    public String getPropertyAsString(String name);

    /** Returns all system properties. */
    public Map<String, Object> getSystemProperties();

    /**
     *  Returns system property for specified key.
     */
    public byte[] getSystemProperty(String name);

    /**
     * Returns system property for specified key as string.
     */
    public String getSystemPropertyAsString(String name);
}
