/*
 * Abstract base for JSON values, providing kind tests and casts, a checked typed get, and path
 * access by key sequences. getBy, putBy and removeBy accept only String or Integer keys. They
 * check the keys first, turn them into accessors and pass the work to the shared JsonElAccessor
 * EL. parse and toString delegate to JsonParser and JsonFormatter.
 */
package org.zalsario.brownies.core.json;

import java.io.Serializable;
import java.util.List;

import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.expr.ElAccessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for JSON values.
 */
public abstract class JsonValue implements Serializable {

	public static final Logger LOG = LoggerFactory.getLogger(JsonValue.class);

	static final JsonElAccessor EL = new JsonElAccessor();

	static final String NL = "\n";
	static final char NL_CHAR = '\n';
	public static final String JSON_STRING_NULL = "null";
	public static final String JSON_STRING_TRUE = "true";
	public static final String JSON_STRING_FALSE = "false";

	public abstract JsonValue copy();

	/**
	 * Returns an empty value of the same kind: an empty object, an empty array, or a JSON null for
	 * primitives.
	 */
	public JsonValue crop() {
		if (isObject()) {
			return new JsonObject();
		} else if (isArray()) {
			return new JsonArray();
		} else {
			return JsonPrimitive.NULL();
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T get() {
		// Unchecked cast to whatever type the caller expects; a wrong guess fails at the caller's
		// assignment.
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(Class<T> clazz) {
		// The requested class must be a JsonValue subtype, and this value's class must be
		// assignable to it. Requesting JsonObject from a JsonArray throws.
		CheckTools.check(JsonValue.class.isAssignableFrom(clazz), "Expected class {} not child of JsonValue", clazz);
		if (clazz.isAssignableFrom(getClass())) {
			return (T) this;
		} else {
			throw CheckTools.error("Expected class {}, found {}", clazz, getClass());
		}
	}

	public <T> T getBy(Class<T> clazz, List<Serializable> keys) {
		return getBy(clazz, toKeys(keys));
	}

	public void putBy(Object val, List<Serializable> keys) {
		putBy(val, toKeys(keys));
	}

	public void removeBy(List<Serializable> keys) {
		removeBy(toKeys(keys));
	}

	static Serializable[] toKeys(List<Serializable> keys) {
		// Keys are validated before conversion, so an invalid key fails here with its value in the
		// message.
		checkKeys(keys);
		return keys.toArray(new Serializable[keys.size()]);
	}

	static boolean isKeyValid(Serializable key) {
		// String keys name object properties and Integer keys index arrays; any other key type is
		// rejected.
		return (key instanceof String) || (key instanceof Integer);
	}

	/**
	 * Get value by a path of keys, given simply as {@link String} or {@link Integer}.
	 * 
	 * @param keys Composed list of {@link String} and {@link Integer}
	 */
	public <T> T getBy(Serializable... keys) {
		checkKeys(keys);
		IList<ElAccessor.Accessor> acs = EL.createAccessors(keys);
		JsonValue value = (JsonValue) EL.getByExpr(this, acs);
		// A path that resolves to null yields null instead of an exception.
		return value != null ? value.get() : null;
	}

	public <T> T getBy(Class<T> clazz, Serializable... keys) {
		checkKeys(keys);
		IList<ElAccessor.Accessor> acs = EL.createAccessors(keys);
		JsonValue value = (JsonValue) EL.getByExpr(this, acs);
		return value != null ? value.get(clazz) : null;
	}

	public void putBy(Object value, Serializable... keys) {
		checkKeys(keys);
		// A plain value is wrapped with JsonPrimitive.of; a JsonValue is stored as is.
		JsonValue jval = toJsonValue(value);
		IList<ElAccessor.Accessor> acs = EL.createAccessors(keys);
		EL.setByExpr(this, acs, jval);
	}

	public void removeBy(Serializable... keys) {
		checkKeys(keys);
		IList<ElAccessor.Accessor> acs = EL.createAccessors(keys);
		EL.removeByExpr(this, acs);
	}

	static void checkKeys(List<Serializable> keys) {
		for (Serializable key: keys) {
			CheckTools.check(isKeyValid(key), "Invalid key: {}", key);
		}
	}

	static void checkKeys(Serializable... keys) {
		for (Serializable key: keys) {
			CheckTools.check(isKeyValid(key), "Invalid key: {}", key);
		}
	}

	@SuppressWarnings("unchecked")
	static <T> JsonValue toJsonValue(T value) {
		// Passes a JsonValue through without copying it.
		return (value instanceof JsonValue) ? (JsonValue) value : JsonPrimitive.of(value);
	}

	public boolean isObject() {
		return this instanceof JsonObject;
	}

	public boolean isArray() {
		return this instanceof JsonArray;
	}

	public boolean isPrimitive() {
		return this instanceof JsonPrimitive;
	}

	public JsonObject asObject() {
		// Plain cast: calling this on the wrong kind throws ClassCastException, unlike get(Class),
		// which gives a descriptive error.
		return (JsonObject) this;
	}

	public JsonArray asArray() {
		return (JsonArray) this;
	}

	public JsonPrimitive asPrimitive() {
		return (JsonPrimitive) this;
	}

	/**
	 * Parse the JSON.
	 * 
	 * @param str
	 *            JSON in text format.
	 * @return The JSON value.
	 */
	public static <T extends JsonValue> T parse(String str) {
		return JsonParser.PARSER.parse(str);
	}

	@Override
	public String toString() {
		return JsonFormatter.format(this);
	}

}
