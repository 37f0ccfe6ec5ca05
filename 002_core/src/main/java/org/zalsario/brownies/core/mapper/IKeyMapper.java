package org.zalsario.brownies.core.mapper;

/**
 * Maps a key (e.g. a column label) to another key (e.g. a property name).
 */
@FunctionalInterface
public interface IKeyMapper {

	String getKey(String key);

}
