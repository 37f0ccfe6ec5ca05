package org.zalsario.brownies.core.types;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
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
				if (pd.getReadMethod() != null && pd.getWriteMethod() != null) {
					properties.add(new Property<>(pd.getName(), Type.fromClass(pd.getPropertyType()), pd.getReadMethod(), pd.getWriteMethod()));
				}
			}
		} catch (IntrospectionException e) {
			throw new WrapperException(e);
		}
	}

	public Class<E> getClassType() {
		return classType;
	}

	public List<Property<?>> getProperties() {
		return properties;
	}

	/**
	 * Return property with given name.
	 *
	 * @param name	property name
	 * @return		property or null if not found
	 */
	public Property<?> getProperty(String name) {
		return properties.getIf(p -> p.getName().equals(name));
	}
}
