package org.zalsario.brownies.core.validator;

import java.util.Arrays;
import java.util.List;

import org.zalsario.brownies.core.CollectionTools;
import org.zalsario.brownies.core.function.IValidator;

/**
 * Validator for multi values (arrays of objects).
 * 
 * Each element is validated with the given validator and two elements must not be equal.
 */
public class MultiValidator<T> implements IValidator<T>, IEnum {
	
	/** Multi Type */
	private Class<?> type;

	private IValidator validator;

	public MultiValidator(Class<?> type, IValidator<?> validator) {
		this.type = type;
		this.validator = validator;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void validate(T val) {
		T[] values = (T[])val;
		for (Object value : values) {
			// Every element is validated before uniqueness, so an invalid element is reported
			// ahead of a duplicate.
			validator.validate(value);
		}
		// Ensure all items are unique
		List<T> objs = Arrays.asList(values);
		Object dup = CollectionTools.getDuplicate(objs);
		if (dup != null) {
			throw new ValidateException("Duplicate object not allowed: " + dup);
		}
	}

	@Override
	public String[] getEnumTexts() {
		// The validator must implement IEnum, or this throws ClassCastException.
		return((IEnum<?>)validator).getEnumTexts();
	}
}
