package org.zalsario.brownies.core.types;

import java.lang.reflect.Method;

import org.zalsario.brownies.core.exceptions.WrapperException;

/**
 * A bean property with name, type, getter and setter.
 *
 * @param <T> type of property
 */
public class Property<T> {

	String name;
	Type<T> type;
	Method getter;
	Method setter;

	Property(String name, Type<T> type, Method getter, Method setter) {
		this.name = name;
		this.type = type;
		this.getter = getter;
		this.setter = setter;
	}

	public String getName() {
		return name;
	}

	public Type<T> getType() {
		return type;
	}

	/**
	 * Get value of property from bean.
	 *
	 * @param bean	bean
	 * @return		property value
	 */
	@SuppressWarnings("unchecked")
	public T getObject(Object bean) {
		try {
			return (T) getter.invoke(bean);
		} catch (ReflectiveOperationException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Set value of property in bean.
	 *
	 * @param bean	bean
	 * @param value	property value
	 */
	public void setObject(Object bean, T value) {
		try {
			setter.invoke(bean, value);
		} catch (ReflectiveOperationException e) {
			throw new WrapperException(e);
		}
	}

	@Override
	public String toString() {
		return name + ": " + type;
	}
}
