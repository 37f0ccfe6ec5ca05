package org.zalsario.brownies.core.collections;

import java.util.Set;
import java.util.Spliterator;

import org.zalsario.brownies.collections.KeyList;
import org.zalsario.brownies.collections.exceptions.DuplicateKeyException;

/**
 * List implementing {@link Set} which does not allow duplicate elements.
 * Adding an element which is already contained returns false.
 *
 * @param <E> element type
 */
public class SetList<E> extends KeyList<E> implements Set<E> {

	public SetList() {
		// Sets up this list to reject duplicate elements, which is the Set contract.
		getBuilder().withElemDuplicates(false).build();
	}

	@Override
	public boolean add(E e) {
		try {
			return super.add(e);
		} catch (DuplicateKeyException ex) {
			// A duplicate shows up as a DuplicateKeyException, which is turned into false as
			// Set.add requires.
			return false;
		}
	}

	@Override
	public Spliterator<E> spliterator() {
		return super.spliterator();
	}
}
