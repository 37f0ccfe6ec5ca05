package org.zalsario.brownies.core.reflect;

/**
 * Queries on fields over an {@link IReflectImpl}; the field is set before.
 *
 * @param <C> class type
 * @param <M> method type
 * @param <F> field type
 */
public class IReflectFields<C, M, F> {

	final IReflectImpl<C, M, F> reflect;
	F field;

	public IReflectFields(IReflectImpl<C, M, F> reflect) {
		this.reflect = reflect;
	}

	public IReflectFields<C, M, F> setField(F field) {
		this.field = field;
		return this;
	}
}
