package org.zalsario.brownies.core.json;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.expectThrows;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.exceptions.DuplicateKeyException;
import org.zalsario.brownies.core.json.JsonFormatter.Format;

/** Job C23: JSON parse, format, paths, diff, select, save and load. */
public class JsonToolsTest {

	static final String TEXT = "{\"name\":\"x\\\"y\",\"tags\":[1,2.5,true,null],\"sub\":{\"a\":\"q\",\"b\":[]}}";

	static String min(JsonValue val) {
		return JsonFormatter.format(val, Format.MINIFIED);
	}

	@Test
	public void parseFormatPathsDiffSelectSaveLoad() throws Exception {
		JsonObject obj = JsonValue.parse(TEXT);
		assertEquals(min(obj), TEXT);
		assertEquals(obj.toString(), "{\n  \"name\": \"x\\\"y\",\n  \"tags\": [\n    1,\n    2.5,\n    true,\n    null\n  ],\n"
				+ "  \"sub\": {\n    \"a\": \"q\",\n    \"b\": []\n  }\n}");

		assertEquals((Double) obj.getBy("tags", 1), 2.5);
		assertEquals(obj.getBy(JsonArray.class, "sub", "b").size(), 0);
		obj.putBy(3, "sub", "c");
		obj.putBy("n", "new", 0, "k");
		obj.removeBy("tags", 0);
		assertEquals(min(obj), "{\"name\":\"x\\\"y\",\"tags\":[2.5,true,null],\"sub\":{\"a\":\"q\",\"b\":[],\"c\":3},\"new\":[{\"k\":\"n\"}]}");

		assertEquals(JsonTools.diff(JsonValue.parse(TEXT), obj, true).toString(), "null: EQUAL: null-null\n" + "  tags: EQUAL: null-null\n"
				+ "    0: CHANGED: 1-2.5\n" + "    1: CHANGED: 2.5-true\n" + "    2: CHANGED: true-null\n" + "    3: DELETED: null-null\n"
				+ "  sub: EQUAL: null-null\n" + "    c: ADDED: null-3\n" + "  new: ADDED: null-null\n" + "    0: ADDED: null-null\n"
				+ "      k: ADDED: null-\"n\"\n");

		List<String> found = new ArrayList<>();
		JsonTools.select(obj, new JsonTools.JsonPath().addAny().addIndex(i -> i > 0), ref -> found.add(ref.getPath() + "=" + ref.get(JsonValue.class)));
		assertEquals(found, List.of("tags.1=true", "tags.2=null"));

		Path file = Files.createTempFile("json", ".json");
		JsonTools.saveJson(file.toString(), obj);
		assertEquals(min(JsonTools.loadJson(file.toString())), min(obj));
		Files.delete(file);
	}

	@Test
	public void invalidJson() {
		for (String text : new String[] { "", "{", "[1,]", "{\"a\" 1}", "{a:1}", "01", "1.", "-", "tru", "\"abc", "\"\\x\"", "\"a\nb\"", "1 2", "[1}" }) {
			expectThrows(IllegalArgumentException.class, () -> JsonValue.parse(text));
		}
	}

	@Test
	public void valuesNumbersAndEscapes() {
		JsonArray arr = JsonValue.parse(" [ 2147483648 , 12345678901234567890, -0.5e1, 1E2, \"\\u00e9\\t\\/\", {} ] ");
		assertEquals((Long) arr.get(0), 2147483648L);
		assertEquals((BigInteger) arr.get(1), new BigInteger("12345678901234567890"));
		assertEquals(arr.get(2, Double.class), -5.0);
		assertEquals(arr.get(3, Double.class), 100.0);
		assertEquals(arr.get(4, String.class), "\u00e9\t/");
		assertEquals(min(JsonPrimitive.of("a\u0001\"\\")), "\"a\\u0001\\\"\\\\\"");

		JsonObject obj = new JsonObject().add("a", 1).add("b", JsonPrimitive.NULL());
		obj.set("a", "x");
		assertEquals(min(obj), "{\"a\":\"x\",\"b\":null}");
		assertEquals(obj.get("a", String.class), "x");
		assertNull(obj.get("b"));
		assertNull(obj.getBy("c", 0));
		obj.removeBy("c", 0);
		expectThrows(DuplicateKeyException.class, () -> obj.add("a", 2));
		expectThrows(IllegalArgumentException.class, () -> obj.get("a", JsonObject.class));
		expectThrows(IllegalArgumentException.class, () -> obj.putBy(1, "c", 1));
		expectThrows(IllegalArgumentException.class, () -> obj.putBy(1, "a", "x"));
		assertEquals(expectThrows(IllegalArgumentException.class, () -> obj.getBy(1.5)).getMessage(), "Invalid key: 1.5");
		expectThrows(IllegalArgumentException.class, () -> JsonPrimitive.of(new Object()));
	}

	@Test
	public void treeTools() {
		JsonObject obj = JsonValue.parse("{\"b\":{\"y\":1,\"x\":[2]},\"a\":3}");
		assertEquals(min(JsonTools.flatten(obj)), "{\"y\":1,\"x\":[2],\"a\":3}");
		assertEquals(min(JsonTools.truncate(obj)), "{\"b\":{},\"a\":3}");
		assertEquals(JsonTools.count(obj, JsonValue::isPrimitive), 3);
		assertEquals(min(JsonTools.sortByKeys(obj.copy(), true)), "{\"a\":3,\"b\":{\"x\":[2],\"y\":1}}");
		List<String> paths = new ArrayList<>();
		JsonTools.iterate(obj, ref -> paths.add(ref.getPath()));
		assertEquals(paths, List.of(".", "b", "b.y", "b.x", "b.x.0", "a"));

		JsonArray arr = JsonValue.parse("[{\"id\":\"p\",\"v\":1},{\"id\":\"q\",\"v\":2}]");
		assertEquals(min(JsonTools.getValues(arr, "v")), "[1,2]");
		assertEquals(min(JsonTools.getObjectByName(arr, "v", 2)), "{\"id\":\"q\",\"v\":2}");
		assertEquals(min(JsonTools.toObject(arr, "id")), "{\"p\":{\"id\":\"p\",\"v\":1},\"q\":{\"id\":\"q\",\"v\":2}}");
		assertEquals(JsonTools.toNdJson(arr), "{\"id\":\"p\",\"v\":1}\n{\"id\":\"q\",\"v\":2}\n");
	}
}
