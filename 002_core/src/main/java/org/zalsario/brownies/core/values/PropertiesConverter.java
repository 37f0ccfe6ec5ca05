package org.zalsario.brownies.core.values;

import java.util.Properties;

import org.zalsario.brownies.core.types.PropertyClass;
import org.zalsario.brownies.core.types.Type;

/**
 * Copies the properties of a bean to {@link Properties} and back, the values are stored formatted.
 */
public class PropertiesConverter extends AbstractConverter<Properties, Object> {

	/** Sets the properties of the bean of the record found in props. */
	public void readObject(Properties props, ObjectRecord rec) {
		readObject(props, rec.getObject());
	}

	@Override
	public Properties createStore(PropertyClass<Object> propClass) {
		return new Properties();
	}

	@Override
	public Object getProperty(Properties store, String name) {
		return store.getProperty(name);
	}

	@Override
	public void putProperty(Properties store, String name, Type<Object> type, Object val) {
		String str = type.format(val);
		if (str != null) {
			store.setProperty(name, str);
		}
	}
}
