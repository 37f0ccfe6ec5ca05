/*
 * Utility operations on JSON value trees: walking, path selection, reshaping between objects and
 * arrays, diffing and file input and output. Both iterate and select start a JsonRef with a
 * RootProperty for the given value. They then recurse through getNumProperties and getProperty,
 * pushing each child property before visiting it and popping it afterwards, so the consumer always
 * sees the path to the current node. The same JsonRef instance is passed to every callback, so a
 * consumer must copy anything it keeps. diff first turns both objects into MapTrees with
 * convertToTree, where arrays become index-keyed objects, and then hands them to TreeDiff.
 */
package org.zalsario.brownies.core.json;

import java.io.Serializable;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.mutable.MutableInt;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.TypeTools;
import org.zalsario.brownies.core.collections.MapTree;
import org.zalsario.brownies.core.diff.DiffPair;
import org.zalsario.brownies.core.diff.TreeDiff;
import org.zalsario.brownies.core.files.FileTools;
import org.zalsario.brownies.core.json.JsonArray.IndexProperty;
import org.zalsario.brownies.core.json.JsonFormatter.Format;
import org.zalsario.brownies.core.json.JsonObject.IProperty;
import org.zalsario.brownies.core.json.JsonObject.Property;
import org.zalsario.brownies.core.strings.StringPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tools operating on Json.
 */
public class JsonTools {

	// -------------------------------------------------------------------------
	// JsonIterator
	// -------------------------------------------------------------------------

	@SuppressWarnings("serial")
	public static class RootProperty extends IProperty {

		/**
		 * Wraps the top value as entry 0 of a JsonRef path, so iterate and select can hand the
		 * root to consumers like any other property.
		 */
		public RootProperty(JsonValue value) {
			this.value = value;
		}

		@Override
		public Serializable getKey() {
			// The root has no key; JsonRef.getKeys starts at index 1, so this null never appears
			// in a key list.
			return null;
		}

		@Override
		public String formatKey() {
			return "";
		}

	}

	/**
	 * Holds one predicate per depth level. doSelect tests filter 0 against the root's properties
	 * and filter 1 against their children, and so on; only matches of the last filter reach the
	 * consumer.
	 */
	public static class JsonPath {
		IList<Predicate<IProperty>> pathFilters = GapList.create();

		public JsonPath addAny() {
			pathFilters.add(p -> true);
			return this;
		}

		public JsonPath addName(String name) {
			// A name never equals an Integer array index key, so this filter matches only object
			// properties.
			pathFilters.add(p -> p.getKey().equals(name));
			return this;
		}

		public JsonPath addName(Predicate<String> filter) {
			// The instanceof test keeps the String cast from failing on array elements, whose
			// IndexProperty keys are Integers.
			pathFilters.add(p -> (p instanceof Property) && filter.test((String) p.getKey()));
			return this;
		}

		public JsonPath addNames(String... names) {
			for (String name: names) {
				addName(name);
			}
			return this;
		}

		public JsonPath addIndex(int index) {
			// The index is autoboxed to Integer, so it matches only array elements and never a
			// String property name.
			pathFilters.add(p -> p.getKey().equals(index));
			return this;
		}

		public JsonPath addIndex(Predicate<Integer> filter) {
			pathFilters.add(p -> (p instanceof IndexProperty) && filter.test((Integer) p.getKey()));
			return this;
		}

		public JsonPath addProperty(String name, Predicate<JsonValue> valueFilter) {
			// The value predicate runs only once the key matched, because && short-circuits.
			Predicate<IProperty> filter = (p) -> p.getKey().equals(name) && valueFilter.test(p.get(JsonValue.class));
			pathFilters.add(filter);
			return this;
		}

		public JsonPath addProperty(Predicate<String> nameFilter, Predicate<JsonValue> valueFilter) {
			Predicate<IProperty> filter = (p) -> (p instanceof Property) && nameFilter.test((String) p.getKey())
					&& valueFilter.test(p.get(JsonValue.class));
			pathFilters.add(filter);
			return this;
		}

		public JsonPath addIndexProperty(int index, Predicate<JsonValue> valueFilter) {
			Predicate<IProperty> filter = (p) -> p.getKey().equals(index) && valueFilter.test(p.get(JsonValue.class));
			pathFilters.add(filter);
			return this;
		}

		public JsonPath addIndexProperty(Predicate<Integer> indexFilter, Predicate<JsonValue> valueFilter) {
			Predicate<IProperty> filter = (p) -> (p instanceof IndexProperty) && indexFilter.test((Integer) p.getKey())
					&& valueFilter.test(p.get(JsonValue.class));
			pathFilters.add(filter);
			return this;
		}

	}

	/** Reference to navigation */
	public static class JsonRef {
		/**
		 * Stack of properties from the RootProperty at index 0 to the current node; doIterate and
		 * doSelect push before visiting a child and pop after.
		 */
		IList<IProperty> pathRefs = GapList.create();

		void push(IProperty ref) {
			pathRefs.addLast(ref);
		}

		void pop() {
			pathRefs.removeLast();
		}

		public IProperty getProperty() {
			return pathRefs.getLast();
		}

		public <T> T get(Class<T> clazz) {
			return getProperty().get(clazz);
		}

		public Serializable getKey() {
			return getProperty().getKey();
		}

		/** Get parent */
		public IProperty getProperty(int index) {
			// Counts back from the current property: 0 is the current one, 1 its parent. For the
			// path root, a, b, index 1 gives property a and index 2 the root.
			return pathRefs.get(pathRefs.size() - 1 - index);
		}

		/** Properties along the path */
		public IList<IProperty> getPathProperties() {
			return pathRefs.unmodifiableList();
		}

		public IList<Serializable> getKeys() {
			IList<Serializable> keys = GapList.create();
			// Starts at 1 to skip the RootProperty and its null key.
			for (int i = 1; i < pathRefs.size(); i++) {
				keys.add(pathRefs.get(i).getKey());
			}
			return keys;
		}

		public String getPath() {
			String separator = ".";
			StringPrinter buf = new StringPrinter().setElemMarker(separator);
			buf.addAll(getKeys());
			String str = buf.toString();
			// At the root the key list is empty, so the path is shown as the separator alone
			// rather than an empty string.
			return !str.isEmpty() ? str : separator;
		}

		@Override
		public String toString() {
			return getPath();
		}
	}

	// -------------------------------------------------------------------------
	// Members
	// -------------------------------------------------------------------------

	final static Logger LOG = LoggerFactory.getLogger(JsonTools.class);

	// -------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------

	public static MapTree<String, DiffPair<JsonValue>> diff(JsonObject origData, JsonObject data, boolean diffOnly) {

		// convertToTree turns arrays into objects keyed by index, so array elements are compared
		// by position.
		MapTree<String, JsonValue> origDataTree = convertToTree(origData);
		MapTree<String, JsonValue> dataTree = convertToTree(data);
		TreeDiff<String, JsonValue> td = new TreeDiff<>(origDataTree, dataTree).setDiffOnly(diffOnly);
		MapTree<String, DiffPair<JsonValue>> diffTree = td.diff();

		return diffTree;
	}

	public static void consume(JsonValue val, Consumer<JsonValue> consumer) {
		// Pre-order traversal: the value is passed on before its array elements or property
		// values, so the root is always the first value seen.
		consumer.accept(val);

		if (val.isArray()) {
			JsonArray arr = (JsonArray) val;
			for (int i = 0; i < arr.size(); i++) {
				consume(arr.get(i, JsonValue.class), consumer);
			}
		} else if (val.isObject()) {
			JsonObject obj = (JsonObject) val;
			for (int i = 0; i < obj.size(); i++) {
				consume(obj.get(i, JsonValue.class), consumer);
			}
		}
	}

	/**
	 * Iterate over all fields of JSON tree, passing each one (including the root)
	 * to the callback provided.
	 */
	public static void iterate(JsonValue val, Consumer<JsonRef> consumer) {
		JsonRef ref = new JsonRef();
		ref.push(new RootProperty(val));
		doIterate(val, consumer, ref);
	}

	static void doIterate(JsonValue val, Consumer<JsonRef> consumer, JsonRef ref) {

		// Each container is reported once, on entry, with ref already pointing at it.
		consumer.accept(ref);

		int numProps = getNumProperties(val);
		for (int i = 0; i < numProps; i++) {

			IProperty prop = getProperty(val, i);

			ref.push(prop);

			JsonValue child = prop.get(JsonValue.class);
			// Containers are reported by the recursive call's own accept; leaves are reported
			// here, so every node reaches the consumer exactly once.
			if (child.isObject() || child.isArray()) {
				doIterate(child, consumer, ref);
			} else {
				consumer.accept(ref);
			}

			// Popping restores ref to the parent so the next sibling's path is built correctly.
			ref.pop();
		}
	}

	public static void select(JsonValue val, JsonPath path, Consumer<JsonRef> consumer) {
		// doSelect reads filter 0 at once, so an empty path must stop here; it selects nothing.
		if (path.pathFilters.isEmpty())
			return;

		JsonRef ref = new JsonRef();
		ref.push(new RootProperty(val));
		doSelect(val, path, 0, consumer, ref);
	}

	static void doSelect(JsonValue val, JsonPath path, int index, Consumer<JsonRef> consumer, JsonRef ref) {

		// Only the last filter level hands matches to the consumer. For example,
		// addName("a").addIndex(0) on {"a":[5]} matches a at level 0, recurses into the array,
		// matches index 0 at level 1 and reports the path a.0.
		boolean consume = index == path.pathFilters.size() - 1;
		Predicate<IProperty> filter = path.pathFilters.get(index);

		int numProps = getNumProperties(val);
		for (int i = 0; i < numProps; i++) {

			IProperty prop = getProperty(val, i);

			if (filter.test(prop)) {
				ref.push(prop);

				if (consume) {
					consumer.accept(ref);
				} else {
					JsonValue child = prop.get(JsonValue.class);

					// A primitive matched before the last level is dropped, since it has no
					// properties for the next filter.
					if (child.isObject() || child.isArray()) {
						doSelect(child, path, index + 1, consumer, ref);
					}

				}

				ref.pop();
			}
		}
	}

	public static int getNumProperties(JsonValue val) {
		if (val instanceof JsonObject) {
			return ((JsonObject) val).size();
		} else if (val instanceof JsonArray) {
			return ((JsonArray) val).size();
		} else if (val instanceof JsonPrimitive) {
			return 0;
		} else {
			// Only the three known subclasses are handled; any other JsonValue type fails here.
			throw new AssertionError();
		}
	}

	public static IProperty getProperty(JsonValue val, int index) {
		if (val instanceof JsonObject) {
			return ((JsonObject) val).getProperties().get(index);
		} else if (val instanceof JsonArray) {
			// Arrays keep no property objects, so a new IndexProperty is built on each call.
			// Identity comparisons across calls will not match.
			return new IndexProperty(index, ((JsonArray) val).get(index, JsonValue.class));
		} else if (val instanceof JsonPrimitive) {
			throw CheckTools.error("primitive value has no properties: {}", val);
		} else {
			throw new AssertionError();
		}
	}

	/**
	 * The accessor type must match the container: a String for an object, an Integer for an array,
	 * and null for a primitive.
	 */
	public <T> T get(JsonValue val, Object accessor) {
		if (val instanceof JsonObject) {
			CheckTools.checkTypeOf(accessor instanceof String, "Accessor for JsonObject must be of type String");
			return ((JsonObject) val).get((String) accessor);
		} else if (val instanceof JsonArray) {
			CheckTools.checkTypeOf(accessor instanceof Integer, "Accessor for JsonArray must be of type int");
			return ((JsonArray) val).get((int) accessor);
		} else if (val instanceof JsonPrimitive) {
			CheckTools.checkTypeOf(accessor == null, "Accessor for JsonPrimitive must be null");
			return ((JsonPrimitive) val).get();
		} else {
			throw new AssertionError();
		}
	}

	public static JsonObject convertToJsonObject(JsonArray arr) {
		JsonObject obj = new JsonObject();

		// Names follow element positions, so element 0 is stored under the formatted index 0.
		for (int i = 0; i < arr.size(); i++) {
			String name = TypeTools.format(i);
			obj.add(name, arr.get(i, JsonValue.class));
		}
		return obj;
	}

	public static JsonArray toArray(JsonObject obj, String keyName) {
		JsonArray arr = new JsonArray();

		// For each property of object
		for (String key : obj.getProperties().getAllKeys1()) {
			// Each property value is read as a JsonObject. The map key is then written into it
			// under keyName, so toObject can rebuild the map from the array.
			JsonObject val = obj.getProperties().getByKey1(key).get(JsonObject.class);
			val.add(keyName, JsonPrimitive.of(key));
			arr.add(val);
		}

		return arr;
	}

	public static JsonObject toObject(JsonArray arr, String keyName) {
		JsonObject obj = new JsonObject();
		for (int i = 0; i < arr.size(); i++) {
			JsonObject val = (JsonObject) arr.get(i);
			// Each element must hold a String under keyName; that value becomes the element's
			// property name in the result.
			String key = (String) val.get(keyName);
			obj.set(key, val);
		}

		return obj;
	}

	public static JsonArray getValues(JsonArray arr, String key) {
		JsonArray vals = new JsonArray();
		for (int i = 0; i < arr.size(); i++) {
			JsonObject obj = (JsonObject) arr.get(i);
			// The result has one entry per element, in array order.
			Object val = obj.get(key);
			vals.add(val);
		}

		return vals;
	}

	public static JsonObject getObjectByName(JsonArray arr, String key, Object val) {
		for (int i = 0; i < arr.size(); i++) {
			JsonObject obj = (JsonObject) arr.get(i);
			Object v = obj.get(key);
			// Returns the first element whose value under key equals val; null is returned when no
			// element matches.
			if (ObjectTools.equals(v, val)) {
				return obj;
			}
		}

		return null;
	}

	/**
	 * Truncate value to depth 1.
	 */
	public static JsonValue truncate(JsonValue val) {
		if (val.isPrimitive()) {
			return val.copy();
		} else if (val.isArray()) {
			JsonArray arr = (JsonArray) val;
			JsonArray emptyArr = new JsonArray();
			for (int i = 0; i < arr.size(); i++) {
				// The array length is kept but each element is replaced by a JSON null.
				emptyArr.add(JsonPrimitive.NULL());
			}
			return emptyArr;
		} else if (val.isObject()) {
			JsonObject obj = (JsonObject) val;
			JsonObject flatObj = new JsonObject();

			for (int i = 0; i < obj.size(); i++) {
				Property prop = obj.getProperties().get(i);
				JsonValue childVal = prop.get(JsonValue.class);

				if (childVal.isPrimitive()) {
					// Primitive properties are carried over as they are. Nested containers below
					// are replaced by empty ones with the same name. For example,
					// {"a":1,"b":{"c":2},"d":[3]} becomes {"a":1,"b":{},"d":[]}.
					flatObj.getProperties().add(prop);
				} else if (childVal.isObject()) {
					flatObj.put(prop.getName(), new JsonObject());
				} else if (childVal.isArray()) {
					flatObj.put(prop.getName(), new JsonArray());
				} else {
					throw new AssertionError();
				}
			}

			return flatObj;
		} else {
			throw new AssertionError();
		}
	}

	/**
	 * Flatten giving one level up root object.
	 */
	public static JsonObject flatten(JsonObject obj) {

		JsonObject flatObj = new JsonObject();

		for (int i = 0; i < obj.size(); i++) {
			Property prop = obj.getProperties().get(i);
			JsonValue val = prop.get(JsonValue.class);

			if (val.isObject()) {
				// Only one level is lifted and the child object is copied first. For example,
				// {"a":{"x":1},"y":2} yields properties x and y.
				JsonObject childObj = prop.get(JsonObject.class).copy();
				for (Property childProp: childObj.getProperties()) {
					flatObj.getProperties().putByKey1(childProp);
				}
			} else {
				flatObj.getProperties().putByKey1(prop);
			}
		}

		return flatObj;
	}

	public static int count(JsonValue val, Predicate<JsonValue> predicate) {
		// MutableInt is used because a lambda cannot assign a local variable. The count covers the
		// root and every nested value.
		MutableInt count = new MutableInt();
		consume(val, v -> {
			if (predicate.test(v)) {
				count.increment();
			}
		});

		return count.intValue();
	}

	public static JsonObject sortByKeys(JsonObject obj, boolean recursive) {
		obj.getProperties().sort(null);
		if (recursive) {
			for (int i = 0; i < obj.size(); i++) {
				Property prop = obj.getProperties().get(i);
				JsonValue val = prop.get(JsonValue.class);

				// Only nested objects are recursed into; objects inside arrays keep their key
				// order.
				if (val.isObject()) {
					sortByKeys((JsonObject) val, recursive);
				}
			}
		}

		return obj;
	}

	public static void saveJson(String file, JsonValue obj) {
		LOG.info("save data to {}", file);

		// toString formats through JsonFormatter with its default format.
		String text = obj.toString();

		FileTools.writeFile().setFile(file).setText(text).write();
	}

	public static <T extends JsonValue> T loadJson(String file) {
		LOG.info("load data from {}", file);

		String text = FileTools.readFile().setFile(file).readText();
		// The result type is chosen by the caller and is not checked here.
		T obj = JsonValue.parse(text);

		return obj;
	}

	public static JsonObject convertArrayToObject(JsonArray arr) {
		JsonObject obj = new JsonObject();
		for (int i = 0; i < arr.size(); i++) {
			// Keys are the decimal indices "0", "1", and so on.
			String key = "" + i;
			JsonValue val = arr.get(i, JsonValue.class);
			obj.add(key, val);
		}

		return obj;
	}

	public static MapTree<String, JsonValue> convertToTree(JsonObject obj) {
		return doConvertToTree(null, obj);
	}

	static MapTree<String, JsonValue> doConvertToTree(String key, JsonObject obj) {
		// The root node gets a null key; nested nodes are keyed by their property name.
		MapTree<String, JsonValue> tree = new MapTree<>(key, null);

		for (Property elem: obj.properties) {
			String name = elem.getName();
			JsonValue val = elem.get(JsonValue.class);

			// Adjust array to object
			if (val instanceof JsonArray) {
				// Arrays are converted so that their elements become child entries keyed by index,
				// just like object properties.
				val = convertArrayToObject((JsonArray) val);
			}

			if (val instanceof JsonObject) {
				MapTree<String, JsonValue> node = doConvertToTree(name, (JsonObject) val);
				tree.addNode(node);
			} else {
				// Primitives become leaf values of the current node.
				tree.addValue(name, val);
			}
		}

		return tree;
	}

	public static String toNdJson(JsonArray arr) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < arr.size(); i++) {
			JsonValue val = arr.get(i, JsonValue.class);
			// One minified value per line, each followed by a newline including the last; an empty
			// array gives an empty string.
			buf.append(JsonFormatter.format(val, Format.MINIFIED));
			buf.append("\n");
		}

		return buf.toString();
	}

	public static boolean hasOnlyPrimitiveValues(JsonObject obj) {
		// Returns true for an empty object.
		for (Property prop: obj.getProperties()) {
			if (!prop.get(JsonValue.class).isPrimitive()) {
				return false;
			}
		}

		return true;
	}

	public static boolean hasOnlyPrimitiveValues(JsonArray arr) {
		// Returns true for an empty array.
		for (JsonValue val: arr.getValues()) {
			if (!val.isPrimitive()) {
				return false;
			}
		}

		return true;
	}
}
