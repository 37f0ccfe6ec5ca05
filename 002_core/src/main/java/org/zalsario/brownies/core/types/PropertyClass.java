package org.zalsario.brownies.core.types;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.List;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.exceptions.WrapperException;

/**
 * The readable and writable bean properties of a class, ordered by name.
 *
 * @param <E> class type
 */
public class PropertyClass<E> {

	Class<E> classType;
	IList<Property<?>> properties = GapList.create();

	public PropertyClass(Class<E> classType) {
		this.classType = classType;
		try {
			BeanInfo bi = Introspector.getBeanInfo(classType);
			for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
				Method setter = (pd.getReadMethod() != null) ? getSetter(pd) : null;
				if (setter != null) {
					properties.add(new Property<>(pd.getName(), Type.fromClass(pd.getPropertyType()), pd.getReadMethod(), setter));
				}
			}
		} catch (IntrospectionException e) {
			throw new WrapperException(e);
		}
	}

	/** Return the bean setter, or a fluent setter (returning a value) with the same name. */
	Method getSetter(PropertyDescriptor pd) {
		if (pd.getWriteMethod() != null) {
			return pd.getWriteMethod();
		}
		String name = "set" + Character.toUpperCase(pd.getName().charAt(0)) + pd.getName().substring(1);
		try {
			return classType.getMethod(name, pd.getPropertyType());
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	public Class<E> getClassType() {
		return classType;
	}

	public List<Property<?>> getProperties() {
		return properties;
	}
}
