package org.zalsario.brownies.core.stat;

/**
 * Statistics which count the added values.
 */
public interface ICountableStat {

	/** @return number of added (non-null) values */
	int count();

	/** @return true if at least one (non-null) value has been added */
	boolean exists();
}
