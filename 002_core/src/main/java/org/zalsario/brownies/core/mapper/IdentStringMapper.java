package org.zalsario.brownies.core.mapper;

/**
 * Maps a key to its string form (null stays null).
 */
public class IdentStringMapper implements IStringMapper {

	@Override
	public String getString(Object key) {
		return (key != null) ? key.toString() : null;
	}

}
