package org.zalsario.brownies.core;

import java.lang.reflect.Array;

/**
 * Tools for arrays of any component type, primitive ones included.
 */
public class ArrayTools {

	/**
	 * Returns the number of dimensions of the array's class, e.g. 2 for int[][].
	 */
	public static int getNumDimensions(Object array) {
		int num = 0;
		for (Class<?> c = array.getClass(); c.isArray(); c = c.getComponentType()) {
			num++;
		}
		return num;
	}

	/**
	 * Returns the length of the array.
	 */
	public static int getLength(Object array) {
		return Array.getLength(array);
	}

	/**
	 * Returns the element at the index, primitive values boxed.
	 */
	public static Object get(Object array, int index) {
		return Array.get(array, index);
	}

}
