package org.zalsario.brownies.core.validator;

import java.util.HashMap;

/**
 * This class can map enum values to some text and also back from text to enum values.
 * It can be used for example together with parser or formatter.
 */
public class EnumMapper<E extends Enum<E>> {
	
	/** Enum class */
	private Class<E> enumClass;
	/** Texts */
	private String[] enumTexts;
	/** Mapper from text to enum value */
	private HashMap<String, E> enumMap;

	/**
	 * Constructor.
	 * 
	 * @param enumClass		enum class
	 */
	public EnumMapper(Class<E> enumClass) {
		if (!enumClass.isEnum()) {
			throw new IllegalArgumentException("Class " + enumClass + " is not an enum class");
		}
		// Texts come from toString, which equals name() unless the enum overrides it.
		Object[] enumConstants = enumClass.getEnumConstants();
		String enumTexts[] = new String[enumConstants.length];
		for (int i = 0; i < enumConstants.length; i++) {
			enumTexts[i] = enumConstants[i].toString();
		}
		init(enumClass, enumTexts);
	}

	/**
	 * Constructor.
	 * 
	 * @param enumClass		enum class
	 * @param enumTexts		text to be used for enum constants (in same order as returned by Class.getEnumConstants)
	 */
	public EnumMapper(Class<E> enumClass, String[] enumTexts) {
		if (!enumClass.isEnum()) {
			throw new IllegalArgumentException("Class " + enumClass + " is not an enum class");
		}
		// The arrays must match one to one, because text i is paired with the constant of ordinal
		// i.
		if (enumClass.getEnumConstants().length != enumTexts.length) {
			throw new IllegalArgumentException("Wrong size of text array");
		}
		init(enumClass, enumTexts);
	}
	
	private void init(Class<E> enumClass, String[] enumTexts) {
		this.enumClass = enumClass;
		// The given array is stored as passed, and getEnumTexts returns this same array.
		this.enumTexts = enumTexts;
		E[] enumConstants = enumClass.getEnumConstants();

		enumMap = new HashMap<String, E>(enumTexts.length);
		for (int i = 0; i < enumTexts.length; i++) {
			// If two texts are equal, the later constant wins for text lookup, while get(E) still
			// returns each constant's own text.
			enumMap.put(enumTexts[i], enumConstants[i]);
		}
	}
	
	/**
	 * Return class of enum used by this mapper.
	 * 
	 * @return enum class
	 */
	public Class<E> getType() {
		return enumClass;
	}
	
	public String[] getEnumTexts() {
		return enumTexts;
	}
	
	/**
	 * Return enum matching a text.
	 * 
	 * @param enumText	text of enum
	 * @return enum value
	 */
	public E get(String enumText) {
		// Returns null for an unknown text.
		return enumMap.get(enumText);
	}
	
	/**
	 * Return text for a given enum.
	 * 
	 * @param e		enum value
	 * @return text of enum value
	 */
	public String get(E e) {
		// getEnumConstants is in ordinal order, so index ordinal() gives the paired text. A null e
		// throws NullPointerException.
		return enumTexts[e.ordinal()];
	}
	
}
