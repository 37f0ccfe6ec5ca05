package org.zalsario.brownies.core.validator;

import java.util.Comparator;

/**
 * Comparator which orders enum values by their ordinal.
 * The type parameter is not bound to Enum, so it can be created from any class token of an enum class.
 */
public class EnumComparator<T> implements Comparator<T> {

	private Class<T> enumClass;

	/**
	 * Constructor.
	 *
	 * @param enumClass		enum class
	 */
	public EnumComparator(Class<T> enumClass) {
		if (!enumClass.isEnum()) {
			throw new IllegalArgumentException("Class " + enumClass + " is not an enum class");
		}
		this.enumClass = enumClass;
	}

	@Override
	public int compare(T val1, T val2) {
		return Integer.compare(((Enum<?>) val1).ordinal(), ((Enum<?>) val2).ordinal());
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof EnumComparator) && ((EnumComparator<?>) obj).enumClass == enumClass;
	}

	@Override
	public int hashCode() {
		return enumClass.hashCode();
	}
}
