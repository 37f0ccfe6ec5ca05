package org.zalsario.brownies.core;

import java.util.Random;
import java.util.SplittableRandom;

/**
 * Class to simplify random numbers generation.
 * 
 */
public class RandomTools {
	/**
	 * Shared by all callers; SplittableRandom is not thread safe, so concurrent use from several
	 * threads is not protected here.
	 */
	static SplittableRandom splittableRandom;
	static Random random;

	static {
		splittableRandom = new SplittableRandom();
		random = new Random();
	}

	public static int nextInt(int start, int end) {
		// The end bound is exclusive and end must be greater than start, else the call throws.
		return splittableRandom.nextInt(start, end);
	}

	public static long nextLong(long start, long end) {
		return splittableRandom.nextLong(start, end);
	}

	public static double nextDouble(double start, double end) {
		return splittableRandom.nextDouble(start, end);
	}

	/**
	 * Return Gaussian distributed values.
	 * To generate these values, Java nextGaussian is used which generate
	 * values with a mean of zero and a standard deviation of one.
	 * These values are then scaled to the desired interval, values outside
	 * the interval are discarded and a new value is drawn.
	 *
	 * @param start start index
	 * @param end end index
	 * @param deviation deviation (not used)
	 *
	 * @return Gaussian distributed value
	 *
	 * @see Random#nextGaussian()
	 */
	public static double nextGaussian(double start, double end, double deviation) {
		// n values are distributed on a range with mean of (start+end)/2
		// and standard deviation of (end-start)/2
		double mid = (start + end) / 2;
		// The interval spans two standard deviations from the middle, about 95% of draws; for 0
		// and 10, mid is 5 and stdDev 5.
		double stdDev = (end - start) / 2;
		// Loops until a value lands in [start, end); if start equals end no value qualifies and
		// the loop never ends.
		while (true) {
			double n = mid + (random.nextGaussian() * stdDev);
			if ((n >= start) && (n < end)) {
				return n;
			}
		}
	}

	public static void nextBytes(byte[] bytes) {
		random.nextBytes(bytes);
	}
}
