package org.zalsario.brownies.core.validator;

/**
 * A spinner which spins over the enum constants of a given enum class.
 */
public class EnumSpinner implements ISpinner {
	
	private Class<?> enumClass;
	
	/**
	 * Constructor.
	 *  
	 * @param enumClass		enum class
	 */
	public EnumSpinner(Class<?> enumClass) {
		if (!enumClass.isEnum()) {
			throw new IllegalArgumentException("Class " + enumClass + " is not an enum class");
		}
		this.enumClass = enumClass;
	}
	
	public Class<?> getType() {
		return enumClass;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object spin(Object value, int delta) {
		Object[] enums = enumClass.getEnumConstants();
		Enum e = (Enum)value;
		int pos = e.ordinal();
		int max = enums.length;
		
		// Clamps to the first or last constant instead of wrapping. Example: with 3 constants,
		// ordinal 1 and delta 5 give index 2.
		pos += delta;
		if (pos < 0) {
			pos = 0;
		} else if (pos >= max) {
			pos = max-1;
		}
		return(enums[pos]);
	}
	
}
