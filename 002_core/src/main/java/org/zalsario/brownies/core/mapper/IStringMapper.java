package org.zalsario.brownies.core.mapper;

/**
 * Maps a key to a string.
 */
@FunctionalInterface
public interface IStringMapper {

	String getString(Object key);

}
