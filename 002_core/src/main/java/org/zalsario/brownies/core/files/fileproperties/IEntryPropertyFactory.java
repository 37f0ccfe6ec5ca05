package org.zalsario.brownies.core.files.fileproperties;

/**
 * Marker of a factory that computes properties of file entries on demand
 * (see {@link EntryPropertyFactory} and {@link EntryPropertiesFactory}).
 */
public interface IEntryPropertyFactory {
}
