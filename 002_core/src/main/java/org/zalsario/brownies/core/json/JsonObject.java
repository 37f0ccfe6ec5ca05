package org.zalsario.brownies.core.json;

import java.io.Serializable;

import org.zalsario.brownies.collections.Key1List;

/**
 * JSON object: properties with unique names, in insertion order.
 */
@SuppressWarnings("serial")
public class JsonObject extends JsonValue {

	/**
	 * Property of a JSON value: a key and its value.
	 */
	public abstract static class IProperty implements Serializable {

		JsonValue value;

		public abstract Serializable getKey();

		/**
		 * @return key formatted for output
		 */
		public abstract String formatKey();

		/**
		 * @param clazz	JsonValue class or, for a primitive, class of its value
		 * @return		value of the property
		 */
		public <T> T get(Class<T> clazz) {
			return JsonObject.get(value, clazz);
		}

		@Override
		public String toString() {
			return formatKey() + ": " + value;
		}
	}

	/**
	 * Named property of a JSON object. Properties are ordered by name.
	 */
	public static class Property extends IProperty implements Comparable<Property> {

		final String name;

		public Property(String name, JsonValue value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		@Override
		public Serializable getKey() {
			return name;
		}

		@Override
		public String formatKey() {
			return JsonFormatter.quote(name);
		}

		@Override
		public int compareTo(Property that) {
			return name.compareTo(that.name);
		}
	}

	Key1List<Property, String> properties = new Key1List.Builder<Property, String>().withPrimaryKey1Map(Property::getName).build();

	/**
	 * Returns the value as JsonValue if clazz is a JsonValue class, otherwise the value of the primitive.
	 */
	static <T> T get(JsonValue value, Class<T> clazz) {
		if (JsonValue.class.isAssignableFrom(clazz)) {
			return value.get(clazz);
		}
		return clazz.cast(value.get());
	}

	public int size() {
		return properties.size();
	}

	public Key1List<Property, String> getProperties() {
		return properties;
	}

	/**
	 * @return value of the property at index, see {@link IProperty#get(Class)}
	 */
	public <T> T get(int index, Class<T> clazz) {
		return properties.get(index).get(clazz);
	}

	/**
	 * @return value of the named property: the Java value for a primitive, the JsonValue otherwise;
	 * 			null if there is no such property
	 */
	public <T> T get(String name) {
		JsonValue val = getValue(name);
		return (val != null) ? val.get() : null;
	}

	/**
	 * @return value of the named property, see {@link IProperty#get(Class)}; null if there is no such property
	 */
	public <T> T get(String name, Class<T> clazz) {
		JsonValue val = getValue(name);
		return (val != null) ? get(val, clazz) : null;
	}

	JsonValue getValue(String name) {
		Property prop = properties.getByKey1(name);
		return (prop != null) ? prop.value : null;
	}

	/**
	 * Adds a property, a Java value is wrapped as {@link JsonPrimitive}. The name must be new.
	 */
	public JsonObject add(String name, Object value) {
		properties.add(new Property(name, toJsonValue(value)));
		return this;
	}

	/**
	 * Sets a property, an existing property with the same name keeps its position.
	 */
	public JsonObject set(String name, Object value) {
		Property prop = new Property(name, toJsonValue(value));
		int index = properties.indexOfKey1(name);
		if (index != -1) {
			properties.set(index, prop);
		} else {
			properties.add(prop);
		}
		return this;
	}

	public JsonObject put(String name, JsonValue value) {
		return set(name, value);
	}

	@Override
	public JsonObject copy() {
		JsonObject obj = new JsonObject();
		for (Property prop : properties) {
			obj.add(prop.name, prop.value.copy());
		}
		return obj;
	}
}
