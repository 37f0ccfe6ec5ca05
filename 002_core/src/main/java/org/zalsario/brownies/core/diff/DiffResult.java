package org.zalsario.brownies.core.diff;

import java.io.Serializable;
import java.util.Collection;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.FuncTools;
import org.zalsario.brownies.core.MathTools;

/**
 * Result of a difference algorithm performing a difference operation, for example
 * between two sets, maps, etc.
 * <p>
 * Result consists of a change rate and a weight. The change rate is within {@code [0..1]},
 * 0 meaning that elements are equal, 1 meaning that elements are totally different.
 * <p>
 * The weight is used to be able to "average" several differences.
 * Weight must be a non-negative real value, the default weight is 1.
 * <p>
 * It is possible to aggregate several DiffResult objects which then allow
 * to compute an overall result. The change rates are averaged according to their weights.
 */
public class DiffResult implements IDiffResult, Serializable {

	/** Default weight to use. */
	public static final double DEFAULT_WEIGHT = 1;

	double changeRate;
	double weight;

	//-------------------------------------------------------------------------

	public DiffResult(boolean equal) {
		this(equal, DEFAULT_WEIGHT);
	}

	public DiffResult(boolean equal, double weight) {
		checkWeight(weight);

		// A boolean result is always one of the two extremes of the change rate, 0 or 1.
		this.changeRate = equal ? 0 : 1;
		this.weight = weight;
	}
	
	public DiffResult(double changeRate) {
		this(changeRate, DEFAULT_WEIGHT);
	}

	public DiffResult(double changeRate, double weight) {
		checkChangeRate(changeRate);
		checkWeight(weight);

		this.changeRate = changeRate;
		this.weight = weight;
	}

	public DiffResult(DiffState state) {
		this(state, DEFAULT_WEIGHT);
	}

	public DiffResult(DiffState state, double weight) {
		checkWeight(weight);

		// EQUAL maps to 0.0 and CHANGED to 0.5; the trailing 1.0 covers ADDED and DELETED.
		this.changeRate = FuncTools.map(state, FuncTools.MapMode.DEFAULT,
				DiffState.EQUAL, 0.0,
				DiffState.CHANGED, 0.5, 1.0);
		this.weight = weight;
	}

	//-------------------------------------------------------------------------

	@Override
	public double getChangeRate() {
		return this.changeRate;
	}

	@Override
	public double getWeight() {
		return this.weight;
	}

	//-------------------------------------------------------------------------

	@Override
	public String toString() {
		return "DiffResult [changeRate=" + this.changeRate + ", weight=" + this.weight + "]";
	}

	//-------------------------------------------------------------------------

	/**
	 * Aggregate several difference results. The resulting weight is the inverse of the sum of all weights.
	 * @param results difference results to aggregate
	 * @return aggregated difference result
	 */
	public static DiffResult aggregate(Collection<DiffResult> results) {
		double sum = 0;
		for (DiffResult result : results) {
			sum += result.getWeight();
		}
		// Weighted mean, and the resulting weight is 1/sum rather than the sum. Example: rates 0.2
		// (weight 1) and 0.8 (weight 3) give sum 4, weight 0.25 and rate 0.2*1*0.25 + 0.8*3*0.25 =
		// 0.65. An empty collection or all-zero weights yield rate 0 and weight 0.
		double weight = (sum > 0) ? 1 / sum : 0;

		double changeRate = 0;
		for (DiffResult result : results) {
			changeRate += result.getChangeRate() * result.getWeight() * weight;
		}

		// Keep change rate within [0..1] despite rounding errors
		changeRate = MathTools.ranged(changeRate, 0.0, 1.0);
		DiffResult res = new DiffResult(changeRate, weight);
		return res;
	}

	/**
	 * Aggregate several double values with the opportunity to provide different weights.
	 * Arrays must have same length.
	 * 
	 * @param changeRates change rates
	 * @param weights weights to apply to change rates
	 * @return average value
	 */
	public static double calculateChangeRate(double[] changeRates, double[] weights) {
		doCheckValues("changeRates", changeRates);
		doCheckValues("weights", weights);
		CheckTools.check(changeRates.length == weights.length, "changeRates and weights must have same length");

		double sum  = 0;
		for (double f : weights) {
			sum += f;
		}
		// If all weights are 0, the rate stays 0.
		double weight = (sum > 0) ? 1 / sum : 0;

		double rate = 0;
		for (int i=0; i<changeRates.length; i++) {
			double cr = changeRates[i];
			// Values are validated inside the loop, after the sum is taken, so an invalid entry
			// fails the whole call.
			checkChangeRate(cr);
			double w = weights[i];
			checkWeight(w);
			rate += cr * w * weight;
		}

		// In-range check
		assert (rate >= 0) && (rate <= 1);
		return rate;
	}

    /**
     * Aggregate several double values using uniform distribution.
	 * 
     * @param changeRates change rates to aggregate
     * @return average value
     */
    public static double calculateChangeRate(double... changeRates) {
        doCheckValues("changeRates", changeRates);
        doCheckValues("changeRates", changeRates);

        // Every rate gets the weight 1/n. Example: 0.5 and 1.0 give 0.25 + 0.5 = 0.75.
        double factor = 1.0 / changeRates.length;
        double rate = 0;
        for (double cr : changeRates) {
			checkChangeRate(cr);
            rate += cr * factor;
        }
        return rate;
    }

	//-------------------------------------------------------------------------

	/**
	 * Check that weight is valid.
	 *
	 * @param weight weight to check
	 */
	public static void checkWeight(double weight) {
		CheckTools.check(weight >= 0, "Invalid weight (must be >=0): {}", weight);
	}

	/**
	 * Check that changeRate is valid.
	 *
	 * @param changeRate change rate to check
	 */
	public static void checkChangeRate(double changeRate) {
		// CHECKSTYLE IGNORE LineLength FOR NEXT 1 LINE
		CheckTools.check(changeRate >= 0 && changeRate <= 1, "Invalid changeRate (must be >=0 and <=1): {}", changeRate);
	}

	static void doCheckValues(String name, double ... vals) {
		// A null array and an empty array are both rejected with the same message.
		CheckTools.check(vals != null && vals.length > 0, "{} must not be empty", name);
	}
}
