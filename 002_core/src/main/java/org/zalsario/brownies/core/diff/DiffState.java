package org.zalsario.brownies.core.diff;

/**
 * State describing a difference.
 * 
 * A difference can be:
 * <ul>
 * <li>{@link #EQUAL}: Elements are equals</li>
 * <li>{@link #CHANGED}: Elements are both not null but not equals</li>
 * <li>{@link #ADDED}: 2nd element is added (hence 1st element is null)</li>
 * <li>{@link #DELETED}: 1st element is deleted (hence 2nd element is null)</li>
 * </ul>
 */
public enum DiffState {
	EQUAL,
	// Elements are both non-null and not equal
	CHANGED,
	// First element is null
	ADDED,
	// Second element is null
	DELETED,
	;

	/**
	 * Merge two states where "merge" denotes that two states are merged (to show aggregated
	 * results over all differences).
	 * 
	 * Merging a state with the same state results in this state.
	 * In all other cases CHANGED is returned as something has changed.
	 * Merge is commutative.
	 * 
	 * @param newState state
	 * @return merged state
	 */
	public DiffState merge(DiffState newState) {
		// Example: ADDED merged with DELETED, or EQUAL merged with ADDED, gives CHANGED. A null
		// argument also yields CHANGED.
		if (this == newState) {
			return this;
		} else {
			return CHANGED;
		}
	}
}
