/*
 * Orders arrays of enum constants by their sorted ordinals, so the order of elements inside an
 * array does not change the result.
 */
package org.zalsario.brownies.core.validator;

import java.util.Arrays;
import java.util.Comparator;

public class MultiEnumComparator implements Comparator {
	
	private Class<?> multiEnumClass;
	
	/**
	 * Constructor.
	 *  
	 * @param multiEnumClass	multi enum class
	 */
	public MultiEnumComparator(Class<?> multiEnumClass) {
		// Throws IllegalArgumentException unless the class is an array whose component type is an
		// enum.
		MultiEnumHelper.checkMultiEnumClass(multiEnumClass);
		this.multiEnumClass = multiEnumClass;
	}

	public Class<?> getType() {
		return multiEnumClass;
	}
	
	@Override
	public int compare(Object val1, Object val2) {
		Enum<?>[] es1 = (Enum<?>[])val1;
		int size1 = es1.length;
		int[] ord1 = new int[size1];
		for (int i = 0; i < size1; i++) {
			ord1[i] = es1[i].ordinal();
		}
		Arrays.sort(ord1);

		Enum<?>[] es2 = (Enum<?>[])val2;
		int size2 = es2.length;
		int[] ord2 = new int[size2];
		for (int i = 0; i < size2; i++) {
			ord2[i] = es2[i].ordinal();
		}
		Arrays.sort(ord2);

		// Compares the sorted ordinals pair by pair; e.g. [2,0] sorts to [0,2], and against
		// [0,1,5] it differs at index 1, giving 2-1=1.
		int size = Math.min(size1, size2);
		for (int i = 0; i < size; i++) {
			int d = ord1[i] - ord2[i];
			if (d != 0) {
				return(d);
			}
		}
		// When one array is a prefix of the other, the shorter one sorts first; e.g. [0,1] against
		// [0,1,5] gives -1.
		return(size1 - size2);
	}
	
}
