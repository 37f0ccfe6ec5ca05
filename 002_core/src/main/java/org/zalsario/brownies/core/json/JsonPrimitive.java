package org.zalsario.brownies.core.json;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.ObjectTools;

/**
 * JSON primitive: null, a boolean, a number or a string.
 */
@SuppressWarnings("serial")
public class JsonPrimitive extends JsonValue {

	final Object value;

	JsonPrimitive(Object value) {
		this.value = value;
	}

	/**
	 * @param value	null, Boolean, Number or String
	 */
	public static JsonPrimitive of(Object value) {
		CheckTools.check(value == null || value instanceof Boolean || value instanceof Number || value instanceof String,
				"Invalid JSON primitive: {}", value);
		return new JsonPrimitive(value);
	}

	/**
	 * @return JSON null
	 */
	public static JsonPrimitive NULL() {
		return new JsonPrimitive(null);
	}

	/**
	 * @return the Java value
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T get() {
		return (T) value;
	}

	@Override
	public JsonPrimitive copy() {
		return new JsonPrimitive(value);
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof JsonPrimitive) && ObjectTools.equals(value, ((JsonPrimitive) obj).value);
	}

	@Override
	public int hashCode() {
		return ObjectTools.hashCode(value);
	}
}
