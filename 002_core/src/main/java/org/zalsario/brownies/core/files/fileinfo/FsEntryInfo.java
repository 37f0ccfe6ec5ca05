/*
 * Base for the directory and file wrappers. It holds a path, the name and parent directory derived
 * from it, and a map of named EntryProperty values. Properties load lazily: a missing one is
 * looked up as a factory on the session, the session applies it, and the map is read again. Every
 * write goes through setProperty, which notifies the session before storing. The wrapped IEntry is
 * fetched from the session on first use when only a path was given.
 */
package org.zalsario.brownies.core.files.fileinfo;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.zalsario.brownies.core.files.PathTools;
import org.zalsario.brownies.core.files.filemodel.IEntry;
import org.zalsario.brownies.core.files.filemodel.ISession;
import org.zalsario.brownies.core.files.fileproperties.EntryProperty;
import org.zalsario.brownies.core.files.fileproperties.IEntryPropertyFactory;

public abstract class FsEntryInfo implements IEntry {

    // ------------------------------------------------------------------------
    // Variables
    // ------------------------------------------------------------------------

    private FsSessionInfo sessionInfo;
    private String path;
    private String name;
    private String directory;
    private IEntry entry;
    /**
     * Keyed by property name. A later set with the same name replaces the earlier property.
     */
    private Map<String, EntryProperty> properties = new TreeMap<String, EntryProperty>();

    // ------------------------------------------------------------------------
    // Instantiation
    // ------------------------------------------------------------------------

    FsEntryInfo(FsSessionInfo sessionInfo, IEntry entry) {
        // Stores the given entry after the path constructor so getIEntry needs no session lookup.
        this(sessionInfo, entry.getPath());
        this.entry = entry;
    }

    FsEntryInfo(FsSessionInfo sessionInfo, String path) {
        this.sessionInfo = sessionInfo;
        this.path = path;
        this.name = PathTools.getName(path);
        this.directory = PathTools.getDir(path);

        // These writes go through setProperty and notify the session, which is why sessionInfo is
        // assigned first.
        setValue("path", path);
        setValue("name", name);
        setValue("directory", directory);
    }

    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------

    public ISession getSession() {
        return sessionInfo;
    }

    public FsSessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public IEntry getIEntry() {
        if (entry == null) {
            // Resolves the entry by path through the session returned for that path, then caches
            // it in the field.
            entry = sessionInfo.getSession(path).getEntry(path);
        }
        return entry;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getDir() {
        return directory;
    }

    public ZonedDateTime getLastModifiedDate() {
        // The date is read from the entry once and then served from the "dateModified" property.
        Object date = getValue("dateModified");
        if (date == null) {
            date = getIEntry().getLastModifiedDate();
            setValue("dateModified", date);
        }
        return (ZonedDateTime) date;
    }

    public Object getValue(String name) {
        EntryProperty prop = getProperty(name);
        if (prop == null)
            return null;

        return prop.getValue();
    }

    public Object getValue(String name, Object defValue) {
        Object value = getValue(name);
        // A property that holds null counts as missing here, so the default replaces it.
        if (value == null) {
            // Set initialized value to have it available for listeners
            setProperty(new EntryProperty(name, defValue));
            value = defValue;
        }
        return value;
    }

    // -----------------------------------------------------
    // Properties
    // -----------------------------------------------------

    public List<String> getPropertyNames() {
        return sessionInfo.getPropertyNames();
    }

    public Collection<EntryProperty> getProperties() {
        return properties.values();
    }

    public EntryProperty getProperty(String name) {
        EntryProperty prop = properties.get(name);
        if (prop == null) {
            // The session applies the factory, which is expected to put the property into this
            // map. If it does not, the second lookup still returns null.
            IEntryPropertyFactory factory = sessionInfo.getPropertyFactory(name);
            if (factory != null) {
                sessionInfo.apply(factory, this, name);
                prop = properties.get(name);
            }
        }
        return prop;
    }

    public void setProperty(EntryProperty property) {
        // The session is notified before the map changes, so it runs before the new value is
        // stored.
        sessionInfo.onPropertySet(this, property);
        properties.put(property.getName(), property);
    }

    public void setValue(String name, Object value) {
        EntryProperty property = new EntryProperty(name, value);
        setProperty(property);
    }

    // -----------------------------------------------------
    // Parent
    // -----------------------------------------------------

    public FsDirectoryInfo getParent() {
        // The root has no parent and returns null, decided by exact path equality with the session
        // root.
        if (sessionInfo.getRoot().getPath().equals(path))
            return null;

        String parentPath = PathTools.getDir(path);
        // The parent must already be in the session cache. The assert only checks this when
        // assertions are enabled; otherwise null is returned.
        FsDirectoryInfo dirInfo = sessionInfo.getFromCache(parentPath);
        assert dirInfo != null;
        return dirInfo;
    }

    // -----------------------------------------------------
    // Comparator
    // -----------------------------------------------------

    public static Comparator<FsEntryInfo> getComparatorByName() {
        return new Comparator<FsEntryInfo>() {
            @Override
            public int compare(FsEntryInfo o1, FsEntryInfo o2) {
                // Compares only the plain names with String.compareTo, which is case-sensitive.
                // "B" sorts before "a", and equal names from different directories compare as 0.
                return o1.name.compareTo(o2.name);
            }
        };
    }

}
