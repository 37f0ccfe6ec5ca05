/*
 * Orders strings by String.compareTo, which compares UTF-16 code units, so "Z" sorts before "a".
 */
package org.zalsario.brownies.core.validator.base;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator for strings using their natural order.
 */
public class StringComparator implements Comparator<String>, Serializable {

	public static StringComparator instance = new StringComparator();

	@Override
	public int compare(String str1, String str2) {
		// A null argument throws NullPointerException.
		return str1.compareTo(str2);
	}
}
