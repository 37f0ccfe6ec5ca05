package org.zalsario.brownies.core.reflect;

/**
 * Queries on bean properties over an {@link IReflectImpl}.
 *
 * @param <C> class type
 * @param <M> method type
 * @param <F> field type
 */
public class IReflectProperties<C, M, F> {

	final IReflectImpl<C, M, F> reflect;

	public IReflectProperties(IReflectImpl<C, M, F> reflect) {
		this.reflect = reflect;
	}
}
