// Small replacement of the maker's collections library, written from this project's callers.
package org.zalsario.brownies.collections.exceptions;

/**
 * Thrown when an element would violate a unique key or element uniqueness of a keyed collection.
 */
public class DuplicateKeyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DuplicateKeyException(Object key) {
		super("Duplicate key: " + key);
	}
}
