package org.zalsario.brownies.core.values;

import org.zalsario.brownies.core.types.Property;
import org.zalsario.brownies.core.types.PropertyClass;
import org.zalsario.brownies.core.types.Type;

/**
 * Copies the properties of a bean to a store of type S and back.
 * Subclasses define how a property is kept in the store.
 *
 * @param <S> store type
 * @param <E> bean type
 */
public abstract class AbstractConverter<S, E> {

	/** Properties of the bean class, null to take them from the bean */
	PropertyClass<E> propClass;

	public AbstractConverter() {
	}

	public AbstractConverter(Class<E> clazz) {
		this(new PropertyClass<>(clazz));
	}

	public AbstractConverter(PropertyClass<E> propClass) {
		this.propClass = propClass;
	}

	/** Create an empty store for a bean of the given class. */
	public abstract S createStore(PropertyClass<E> propClass);

	/**
	 * @return value of the property in the store, null if it is not stored.
	 * 			A String is parsed by the property type.
	 */
	public abstract Object getProperty(S store, String name);

	public abstract void putProperty(S store, String name, Type<Object> type, Object val);

	/**
	 * @return new store holding all properties of the bean
	 */
	@SuppressWarnings("unchecked")
	public S writeObject(E bean) {
		PropertyClass<E> pc = getPropertyClass(bean);
		S store = createStore(pc);
		for (Property<?> p : pc.getProperties()) {
			Property<Object> prop = (Property<Object>) p;
			putProperty(store, prop.getName(), prop.getType(), prop.getObject(bean));
		}
		return store;
	}

	/**
	 * Sets the properties of the bean found in the store, the others keep their value.
	 */
	@SuppressWarnings("unchecked")
	public void readObject(S store, E bean) {
		PropertyClass<E> pc = getPropertyClass(bean);
		for (Property<?> p : pc.getProperties()) {
			Property<Object> prop = (Property<Object>) p;
			Object val = getProperty(store, prop.getName());
			if (val != null) {
				// The empty string is the null marker of a store (e.g. JdomConverter), except for a String property
				if ("".equals(val) && prop.getType().getClassType() != String.class) {
					val = null;
				}
				if (val instanceof String) {
					val = prop.getType().parse((String) val);
				}
				prop.setObject(bean, val);
			}
		}
	}

	@SuppressWarnings("unchecked")
	PropertyClass<E> getPropertyClass(E bean) {
		return (propClass != null) ? propClass : new PropertyClass<>((Class<E>) bean.getClass());
	}
}
