package org.zalsario.brownies.core.values;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zalsario.brownies.core.types.PropertyClass;
import org.zalsario.brownies.core.types.Type;

/**
 * Copies the properties of a bean to a map and back.
 */
public class MapConverter extends AbstractConverter<Map<String, Object>, Object> {

	/** If true, values are stored formatted as strings */
	boolean stringMap;

	public MapConverter setStringMap(boolean stringMap) {
		this.stringMap = stringMap;
		return this;
	}

	@Override
	public Map<String, Object> createStore(PropertyClass<Object> propClass) {
		return new LinkedHashMap<>();
	}

	@Override
	public Object getProperty(Map<String, Object> store, String name) {
		return store.get(name);
	}

	@Override
	public void putProperty(Map<String, Object> store, String name, Type<Object> type, Object val) {
		store.put(name, stringMap ? type.format(val) : val);
	}
}
