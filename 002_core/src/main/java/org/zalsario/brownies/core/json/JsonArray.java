package org.zalsario.brownies.core.json;

import java.io.Serializable;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;

/**
 * JSON array.
 */
@SuppressWarnings("serial")
public class JsonArray extends JsonValue {

	/**
	 * Element of an array seen as property: the key is the index.
	 */
	public static class IndexProperty extends JsonObject.IProperty {

		final int index;

		public IndexProperty(int index, JsonValue value) {
			this.index = index;
			this.value = value;
		}

		@Override
		public Serializable getKey() {
			return index;
		}

		@Override
		public String formatKey() {
			return "[" + index + "]";
		}
	}

	IList<JsonValue> values = GapList.create();

	public int size() {
		return values.size();
	}

	public IList<JsonValue> getValues() {
		return values;
	}

	/**
	 * @return element at index: the Java value for a primitive, the JsonValue otherwise
	 */
	public <T> T get(int index) {
		return values.get(index).get();
	}

	/**
	 * @param clazz	JsonValue class or, for a primitive, class of its value
	 * @return		element at index
	 */
	public <T> T get(int index, Class<T> clazz) {
		return JsonObject.get(values.get(index), clazz);
	}

	/**
	 * Adds an element, a Java value is wrapped as {@link JsonPrimitive}.
	 */
	public JsonArray add(Object value) {
		values.add(toJsonValue(value));
		return this;
	}

	@Override
	public JsonArray copy() {
		JsonArray arr = new JsonArray();
		for (JsonValue val : values) {
			arr.values.add(val.copy());
		}
		return arr;
	}
}
