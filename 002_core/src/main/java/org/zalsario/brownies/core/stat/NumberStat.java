/*
 * Adds an exact BigDecimal sum to the count and bounds kept by ComparableStat. sum converts back
 * to the class of min, and avg divides to 16 significant digits (DECIMAL64), e.g. ints 1 and 2
 * give Double 1.5.
 */
package org.zalsario.brownies.core.stat;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * Statistics for numbers: count, minimum, maximum, sum and average.
 * The sum is computed exactly and returned in the class of the added values.
 *
 * @param <T> number type
 */
public class NumberStat<T extends Number> extends ComparableStat<T> implements INumberStat<T> {

	BigDecimal sum = BigDecimal.ZERO;

	@Override
	public void add(T value) {
		super.add(value);
		if (value != null) {
			sum = sum.add(toBigDecimal(value));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public T sum() {
		return (count == 0) ? null : (T) toClass(sum, min.getClass());
	}

	@Override
	public Number avg() {
		if (count == 0) {
			return null;
		}
		BigDecimal avg = sum.divide(BigDecimal.valueOf(count), MathContext.DECIMAL64);
		return (min instanceof BigDecimal) ? avg : avg.doubleValue();
	}

	static BigDecimal toBigDecimal(Number n) {
		if (n instanceof BigDecimal) {
			return (BigDecimal) n;
		} else if (n instanceof BigInteger) {
			return new BigDecimal((BigInteger) n);
		} else if (n instanceof Double || n instanceof Float) {
			// The decimal string keeps 0.1 as 0.1 instead of the binary expansion new
			// BigDecimal(double) would give.
			return new BigDecimal(n.toString());
		}
		// Other types go through longValue, so any fraction they carry is dropped.
		return BigDecimal.valueOf(n.longValue());
	}

	static Number toClass(BigDecimal n, Class<?> c) {
		if (c == Integer.class) {
			// A sum past the int range keeps only its low 32 bits.
			return n.intValue();
		} else if (c == Long.class) {
			return n.longValue();
		} else if (c == Short.class) {
			return n.shortValue();
		} else if (c == Byte.class) {
			return n.byteValue();
		} else if (c == Float.class) {
			return n.floatValue();
		} else if (c == BigInteger.class) {
			return n.toBigInteger();
		} else if (c == BigDecimal.class) {
			return n;
		}
		return n.doubleValue();
	}
}
