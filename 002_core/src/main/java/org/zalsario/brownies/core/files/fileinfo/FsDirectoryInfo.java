/*
 * Wraps a directory entry and keeps its child list and counts as properties on the entry. list()
 * reads the children from the underlying IDirectory through listEntries when the "entries"
 * property is missing or its update time is 0. Otherwise it reuses the stored list. Children are
 * kept in a list sorted by name. addEntry inserts a single child, updates the counts and sets the
 * update time back to 0, so the next list() reads the directory again.
 */
package org.zalsario.brownies.core.files.fileinfo;

import java.util.List;

import org.zalsario.brownies.collections.KeyList;
import org.zalsario.brownies.core.files.filemodel.IDirectory;
import org.zalsario.brownies.core.files.filemodel.IEntry;
import org.zalsario.brownies.core.files.filemodel.IFile;
import org.zalsario.brownies.core.files.fileproperties.EntryProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to manage path information.
 *
 */
@SuppressWarnings("unchecked")
public class FsDirectoryInfo extends FsEntryInfo implements IDirectory {

    private static Logger LOG = LoggerFactory.getLogger(FsDirectoryInfo.class);

    private List<FsEntryInfo> entries;

    // NOTE: same constructors as FsEntryInfo

    FsDirectoryInfo(FsSessionInfo session, String path) {
        super(session, path);
        this.entries = null;
    }

    FsDirectoryInfo(FsSessionInfo session, IDirectory dir) {
        super(session, dir);
        this.entries = null;
    }

    @Override
    public IEntry.Type getType() {
        return IEntry.Type.DIRECTORY;
    }

    public IDirectory getIDirectory() {
        return (IDirectory) getIEntry();
    }

    /**
     * Returns the live cached list cast to IEntry, so callers see later additions made by
     * addEntry.
     */
    @Override
    public List<IEntry> list() {
        Object value = getValue("entries");
        if (value == null || getProperty("entries").getUpdateTime() == 0) {
            listEntries();
        } else if (entries == null) {
            // The property can already hold a list while the field is still null, so the field
            // takes that list instead of listing again.
            entries = (List<FsEntryInfo>) value;
        }
        return (List<IEntry>) (List<?>) entries;
    }

    void listEntries() {
        LOG.debug("Reading content of " + getPath());
        int numDirs = 0;
        int numFiles = 0;
        List<IEntry> fs = getIDirectory().list();
        // The name comparator keeps children ordered on every add, for example "a.txt" before "b".
        List<FsEntryInfo> newEntries = new KeyList.Builder().withElemSort(
                FsEntryInfo.getComparatorByName()).build();
        for (IEntry f : fs) {
            if (f instanceof IDirectory) {
                // Child directories are obtained from the session, while files are wrapped here in
                // a new FsFileInfo each time.
                FsDirectoryInfo dirInfo = getSessionInfo().getDirectory(f.getPath());
                newEntries.add(dirInfo);
                numDirs = numDirs + 1;
            } else if (f instanceof IFile) {
                FsFileInfo fileInfo = new FsFileInfo(getSessionInfo(), (IFile) f);
                newEntries.add(fileInfo);
                numFiles = numFiles + 1;
            } else {
                // An entry that is neither kind aborts the listing before any field or property
                // changes, because the new list is assigned only after the loop.
                throw new IllegalStateException("Path " + f.getPath() + " is neither file nor directory");
            }
        }
        this.entries = newEntries;
        setValue("entries", entries);
        setValue("numEntries", entries.size());
        setValue("numFiles", numFiles);
        setValue("numDirs", numDirs);
    }

    public int getNumEntries() {
        // Calls list() so the entries field is filled before it is read.
        list();
        return entries.size();
    }

    public FsEntryInfo getEntry(int index) {
        list();
        return entries.get(index);
    }

    /**
     * Linear scan comparing exact names; returns null when no child matches.
     */
    public FsEntryInfo getEntry(String name) {
        list();
        for (int i = 0; i < entries.size(); i++) {
            IEntry entry = entries.get(i);
            if (entry.getName().equals(name))
                return (FsEntryInfo) entry;
        }
        return null;
    }

    void addEntry(FsEntryInfo entryInfo) {
        if (entries == null) {
            LOG.debug("Adding " + entryInfo.getName() + " to empty directory " + getPath());
            entries = new KeyList.Builder().withElemSort(FsEntryInfo.getComparatorByName()).build();
            setProperty(new EntryProperty("entries", entries));
        } else {
            // Returns early if the list already contains the entry, so the counts are not raised
            // twice.
            if (entries.indexOf(entryInfo) != -1)
                return; // avoid duplicates
        }

        if (entryInfo instanceof FsDirectoryInfo) {
            entries.add((FsDirectoryInfo) entryInfo);
            // When numDirs is missing, getValue stores 0 as the default, so the count becomes 1.
            setValue("numDirs", (Integer) getValue("numDirs", 0) + 1);
        } else if (entryInfo instanceof FsFileInfo) {
            entries.add((FsFileInfo) entryInfo);
            setValue("numFiles", (Integer) getValue("numFiles", 0) + 1);
        } else {
            throw new AssertionError();
        }
        setValue("numEntries", entries.size());
        // A zero update time makes the next list() call listEntries, which replaces this list with
        // a fresh read.
        getProperty("entries").setUpdateTime(0); // reset update time
    }

    @Override
    public String toString() {
        return "Directory " + getPath();
    }

}
