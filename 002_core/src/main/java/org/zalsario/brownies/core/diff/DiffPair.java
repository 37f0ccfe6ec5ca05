/*
 * Pairs two items with a DiffState that classifies them; the state is computed from the items
 * unless one is passed in. calcDiffState tests identity first, which covers two nulls, then a null
 * on either side, and only then ObjectTools.equals. So (null, x) is ADDED, (x, null) is DELETED,
 * and equal non-null items are EQUAL. The state takes part in equals, hashCode and compareTo along
 * with both items, so two pairs with the same items but different states are not equal.
 */
package org.zalsario.brownies.core.diff;

import org.zalsario.brownies.core.ObjectHelper;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.objects.AbstractArray;
import org.zalsario.brownies.core.objects.IArray2;
import org.zalsario.brownies.core.objects.Pair;

public class DiffPair <T> extends Pair<T> {

	/**
	 * Stays null after the no-argument constructor until setDiffState is called.
	 */
	DiffState diffState;

	//-------------------------------------------------------------------------

	public DiffPair() {
	}

	public DiffPair(Pair<T> pair) {
		super(pair.getItem0(), pair.getItem1());
		initDiffState(pair.getItem0(), pair.getItem1(), null);
	}

	public DiffPair(T item0, T item1) {
		super(item0, item1);
		initDiffState(item0, item1, null);
	}

	public DiffPair(Pair<T> pair, DiffState diffState) {
		super(pair.getItem0(), pair.getItem1());
		initDiffState(pair.getItem0(), pair.getItem1(), diffState);
	}

	public DiffPair(T item0, T item1, DiffState diffState) {
		super(item0, item1);
		initDiffState(item0, item1, diffState);
	}

	void initDiffState(T item0, T item1, DiffState diffState) {
		// A null state passed to a constructor means it should be computed from the items.
		if (diffState == null) {
			diffState = calcDiffState(item0, item1);
		}
		this.diffState = diffState;
	}

	public static DiffState calcDiffState(Object item0, Object item1) {
		if (item0 == item1) {
			return DiffState.EQUAL;
		}
		if (item0 == null) {
			return DiffState.ADDED;
		}
		if (item1 == null) {
			return DiffState.DELETED;
		}
		return ObjectTools.equals(item0, item1) ? DiffState.EQUAL : DiffState.CHANGED;
	}

	//-------------------------------------------------------------------------

	public DiffState getDiffState() {
		return this.diffState;
	}

	public void setDiffState(DiffState diffState) {
		this.diffState = diffState;
	}

	//-------------------------------------------------------------------------

	@Override
	public boolean equals(Object obj) {
		return ObjectHelper.implEquals(this, obj,
				IArray2::getItem0, IArray2::getItem1, DiffPair::getDiffState);
	}

	@Override
	public int hashCode() {
		return ObjectHelper.implHashCode(this,
				IArray2::getItem0, IArray2::getItem1, DiffPair::getDiffState);
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compareTo(AbstractArray<T> that) {
		// The argument must be a DiffPair; any other AbstractArray fails this cast.
		DiffPair<T> obj = (DiffPair<T>) that;
		return ObjectHelper.implCompare(this, obj,
				IArray2::getItem0, IArray2::getItem1, DiffPair::getDiffState);
	}

	@Override
	public String toString() {
		// Prints for example "CHANGED: a-b".
		return this.diffState + ": " + get(0) + "-" + get(1);
	}
}
