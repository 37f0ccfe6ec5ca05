package org.zalsario.brownies.core.stat;

import org.zalsario.brownies.collections.KeyCollection;

/**
 * Static tools for counting elements.
 */
public class CountTools {

	/**
	 * Create a collection which counts its elements (a multi set).
	 *
	 * @param <T>	element type
	 * @return		created collection
	 */
	public static <T> KeyCollection<T> getElemCountCollection() {
		return new KeyCollection.Builder<T>().withElemCount(true).build();
	}
}
