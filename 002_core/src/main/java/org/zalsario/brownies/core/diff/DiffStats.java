package org.zalsario.brownies.core.diff;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.zalsario.brownies.core.function.ITreeAggregate;

/**
 * Statistics summarizing a difference.
 * <p>
 * It gives for each element inside the two collections if it has different states. States of elements are defined as "equal" (same element), "changed" (different element but related),
 * "added" (element in second collection is missing in first hence it's added) or "deleted" (element in first collection is missing in second hence it's deleted).
 * <p>
 * Based on these numbers statistics are also available showing how much change was necessary when transforming from first list to second list:
 * <ul>
 * <li>changeRate: changeRate= totalChanges/max(numOld,numNew): measures "how much of the first collection has changed to get the second collection".<br/>
 *     Changes to first collection can be changed, deleted. Changes to second collection can be changed or added (those are the same changes as from first collection). Hence changeRate=100%
 *     means that 100% of first collection had to be changed to get second collection.</li>
 * <li>changeRateOld: totalChanges/numOld</li>
 * <li>totalChangesOld: min(totalChanges,numOld)</li>
 * <li>totalChanges: numChanged+numAdded+numDeleted</li>
 * </ul>
 */
public class DiffStats implements IDiffResult, Serializable {

	/**
	 * Counts the states of DiffPairs into a DiffStats. merge adds the counts of another aggregate,
	 * so partial results can be combined.
	 */
	public static class DiffPairAggregate<T> implements ITreeAggregate<DiffPair<T>, DiffStats, DiffPairAggregate<T>> {

		DiffStats stats = new DiffStats();

		@Override
		public void add(DiffPair<T> val) {
			if (val.getDiffState() == DiffState.EQUAL) {
				this.stats.numEqual++;
			} else if (val.getDiffState() == DiffState.ADDED) {
				this.stats.numAdded++;
			} else if (val.getDiffState() == DiffState.DELETED) {
				this.stats.numDeleted++;
			} else {
				// Any other state, including null, is counted as changed.
				this.stats.numChanged++;
			}
		}

		@Override
		public DiffStats get() {
			return this.stats;
		}

		@Override
		public void merge(DiffPairAggregate<T> aggr) {
			this.stats.merge(aggr.stats);
		}

		@Override
		public DiffPairAggregate<T> create() {
			return new DiffPairAggregate<>();
		}
	}

	//-------------------------------------------------------------------------

	public static DiffStats getDiffStats(Collection<DiffPair<?>> diffPairs) {
		int numEqual = 0;
		int numChanged = 0;
		int numAdded = 0;
		int numDeleted = 0;

		for (DiffPair<?> dp : diffPairs) {
			if (dp.getDiffState() == DiffState.EQUAL) {
				numEqual++;
			} else if (dp.getDiffState() == DiffState.ADDED) {
				numAdded++;
			} else if (dp.getDiffState() == DiffState.DELETED) {
				numDeleted++;
			} else {
				// As in the aggregate, a null state falls into numChanged.
				numChanged++;
			}
		}
		return new DiffStats(numEqual, numChanged, numAdded, numDeleted);
	}

	public static DiffStats getDiffStats(Map<?, DiffPair<?>> diffPairs) {
		return getDiffStats(diffPairs.values());
	}

	//-------------------------------------------------------------------------

	int numEqual;
	int numChanged;
	int numAdded;
	int numDeleted;

	//-------------------------------------------------------------------------

	public DiffStats() {
	}

	/**
	 * Create statistics object.
	 * 
	 * @param numEqual number of unchanged elements
	 * @param numChanged number of changed elements
	 * @param numAdded number of added elements
	 * @param numDeleted number of deleted elements
	 */
	public DiffStats(int numEqual, int numChanged, int numAdded, int numDeleted) {
		this.numEqual = numEqual;
		this.numChanged = numChanged;
		this.numAdded = numAdded;
		this.numDeleted = numDeleted;
	}

	//-------------------------------------------------------------------------

	public int getNumEqual() {
		return this.numEqual;
	}

	public int getNumChanged() {
		return this.numChanged;
	}

	public int getNumAdded() {
		return this.numAdded;
	}

	public int getNumDeleted() {
		return this.numDeleted;
	}

	//-------------------------------------------------------------------------

	public int getNumOld() {
		// Elements present in the first collection: those that are equal, changed or deleted.
		return this.numEqual + this.numChanged + this.numDeleted;
	}

	public int getNumNew() {
		return this.numEqual + this.numChanged + this.numAdded;
	}

	public int getNumTotal() {
		return this.numEqual + this.numChanged + this.numDeleted + this.numAdded;
	}

	//-------------------------------------------------------------------------

	@Override
	public double getWeight() {
		// We weight by number of elements found
		return getNumTotal();
	}

	public int getTotalChanges() {
		return this.numChanged + this.numAdded + this.numDeleted;
	}

	public int getTotalChangesOld() {
		return Math.min(getTotalChanges(), getNumOld());
	}

	public int getTotalChangesNew() {
		return Math.min(getTotalChanges(), getNumNew());
	}

	//-------------------------------------------------------------------------

	@Override
	public double getChangeRate() {
		double changes = getTotalChanges();
		// Example: 2 equal, 1 changed, 1 added gives 2 changes / max(3, 4) = 0.5. Zero changes
		// return 0, which also avoids 0/0 on empty stats. The result can exceed 1: 1 added plus 1
		// deleted and nothing else gives 2/1 = 2.0.
		return (changes != 0) ? changes / Math.max(getNumOld(), getNumNew()) : 0;
	}

	public double getChangeRateOld() {
		double changes = getTotalChanges();
		// With no old elements but some additions, this is a division by 0 and gives Infinity. The
		// same holds for getChangeRateNew with no new elements.
		return (changes != 0) ? changes / getNumOld() : 0;
	}

	public double getChangeRateNew() {
		double changes = getTotalChanges();
		return (changes != 0) ? changes / getNumNew() : 0;
	}

	//-------------------------------------------------------------------------

	public void merge(DiffStats stats) {
		// Counts are summed field by field; the argument is not modified.
		this.numEqual += stats.numEqual;
		this.numChanged += stats.numChanged;
		this.numAdded += stats.numAdded;
		this.numDeleted += stats.numDeleted;
	}

	//-------------------------------------------------------------------------

	@Override
	public String toString() {
		return "DiffStats [changeRate= " + getChangeRate() +
				", numOld=" + getNumOld() +
				", numNew=" + getNumNew() +
				", numEqual=" + this.numEqual +
				", numChanged=" + this.numChanged +
				", numAdded=" + this.numAdded +
				", numDeleted=" + this.numDeleted +
				"]";
	}
}
