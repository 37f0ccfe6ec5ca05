package org.zalsario.brownies.core;

import java.util.function.Function;

/**
 * Implements equals, hashCode and compareTo from the values returned by getter functions. Without
 * getters, objects are compared by identity.
 */
public class ObjectHelper {

	/**
	 * Returns true if other has the same class as self and all getters return equal values.
	 */
	@SafeVarargs
	public static <T> boolean implEquals(T self, Object other, Function<? super T, ?>... getters) {
		if (self == other) {
			return true;
		}
		if (other == null || self.getClass() != other.getClass() || getters.length == 0) {
			return false;
		}
		@SuppressWarnings("unchecked")
		T that = (T) other;
		for (Function<? super T, ?> getter : getters) {
			if (!ObjectTools.equals(getter.apply(self), getter.apply(that))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a hash code from the values of all getters.
	 */
	@SafeVarargs
	public static <T> int implHashCode(T self, Function<? super T, ?>... getters) {
		if (getters.length == 0) {
			return System.identityHashCode(self);
		}
		Object[] values = new Object[getters.length];
		for (int i = 0; i < getters.length; i++) {
			values[i] = getters[i].apply(self);
		}
		return ObjectTools.hashCode(values);
	}

	/**
	 * Compares the values of the getters in turn. Null comes first; values that are not
	 * comparable with each other are compared by their string form.
	 */
	@SafeVarargs
	public static <T> int implCompare(T self, T that, Function<? super T, ?>... getters) {
		for (Function<? super T, ?> getter : getters) {
			int cmp = compare(getter.apply(self), getter.apply(that));
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object v1, Object v2) {
		if (v1 == v2) {
			return 0;
		} else if (v1 == null) {
			return -1;
		} else if (v2 == null) {
			return 1;
		} else if (v1 instanceof Comparable && v1.getClass().isInstance(v2)) {
			return ((Comparable) v1).compareTo(v2);
		}
		return ObjectTools.toString(v1).compareTo(ObjectTools.toString(v2));
	}

}
