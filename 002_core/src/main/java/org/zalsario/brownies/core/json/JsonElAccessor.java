package org.zalsario.brownies.core.json;

import java.io.Serializable;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.expr.ElAccessor;

/**
 * Accessor for JSON values: a String key selects a property of an object,
 * an Integer key an element of an array.
 */
public class JsonElAccessor extends ElAccessor {

	@Override
	protected Object getElem(Object obj, Serializable key) {
		if (obj instanceof JsonObject && key instanceof String) {
			return ((JsonObject) obj).getValue((String) key);
		} else if (obj instanceof JsonArray && key instanceof Integer) {
			JsonArray arr = (JsonArray) obj;
			int index = (Integer) key;
			return (index >= 0 && index < arr.size()) ? arr.values.get(index) : null;
		}
		return null;
	}

	/** An array index equal to the size appends the value. */
	@Override
	protected void setElem(Object obj, Serializable key, Object value) {
		JsonValue val = (JsonValue) value;
		if (obj instanceof JsonObject && key instanceof String) {
			((JsonObject) obj).set((String) key, val);
		} else if (obj instanceof JsonArray && key instanceof Integer) {
			JsonArray arr = (JsonArray) obj;
			int index = (Integer) key;
			CheckTools.check(index >= 0 && index <= arr.size(), "Invalid index {} for array of size {}", index, arr.size());
			if (index == arr.size()) {
				arr.values.add(val);
			} else {
				arr.values.set(index, val);
			}
		} else {
			throw CheckTools.error("Key {} cannot be set in {}", key, obj);
		}
	}

	@Override
	protected void removeElem(Object obj, Serializable key) {
		if (obj instanceof JsonObject && key instanceof String) {
			((JsonObject) obj).properties.removeByKey1((String) key);
		} else if (obj instanceof JsonArray && key instanceof Integer) {
			JsonArray arr = (JsonArray) obj;
			int index = (Integer) key;
			if (index >= 0 && index < arr.size()) {
				arr.values.remove(index);
			}
		}
	}

	@Override
	protected Object createElem(Serializable key) {
		return (key instanceof Integer) ? new JsonArray() : new JsonObject();
	}
}
