/*
 * Runs several validators on one value in array order; the first one that throws ends the run, and
 * its exception reaches the caller.
 */
package org.zalsario.brownies.core.validator;

import java.util.List;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.core.function.IValidator;

public class AndValidator<T> implements IValidator<T> {
	
	private IValidator<T>[] validators;
	
	@SafeVarargs
	public AndValidator(IValidator<T>... validators) {
		// The array is cloned, so later edits to the caller's array have no effect.
		this.validators = validators.clone();
	}
	
	public List<IValidator<T>> getValidators() {
		return GapList.create(validators);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void validate(Object obj) {
		for (IValidator<T> validator : validators) {
			T t = (T) obj;
			validator.validate(t);
		}
	};

}
