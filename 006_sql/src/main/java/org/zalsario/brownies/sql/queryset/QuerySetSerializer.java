/*
 * Converts query sets and result tables to and from one JSON file. Callers fill the two maps with
 * setValue and setTable before save, or call load and then read them back, since load replaces
 * both maps. Query sets are written field by field, and each result keeps only the position of its
 * query and its error text, while result rows live in the tables map under their own keys.
 * Parameter and column types are written with their limits so that the text of each value can be
 * parsed back into the same type.
 */
package org.zalsario.brownies.sql.queryset;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.primitive.ByteGapList;
import org.zalsario.brownies.collections.primitive.IByteList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.TypeTools;
import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.core.function.IParser;
import org.zalsario.brownies.core.json.JsonArray;
import org.zalsario.brownies.core.json.JsonFormatter;
import org.zalsario.brownies.core.json.JsonObject;
import org.zalsario.brownies.core.json.JsonValue;
import org.zalsario.brownies.core.objects.Result;
import org.zalsario.brownies.core.types.BinaryType;
import org.zalsario.brownies.core.types.NumberType;
import org.zalsario.brownies.core.types.StringType;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.core.values.Field;
import org.zalsario.brownies.core.values.Table;

/**
 * Reads and writes the file of a {@link QuerySet}: JSON text holding the query set's definition
 * under its key and each result table under its own key, with the types of its columns:
 * <pre>
 * {"values": {"QuerySet": {"queries": [{"name": "EMP", "sql": "select * from emp", ...}], ...}},
 *  "tables": {"EMP": {"columns": [{"name": "ID", "type": "int", "nullable": false}, ...], "rows": [["1", ...], ...]}}}
 * </pre>
 * Values are written as text (binary data as hex). Left out are the connection info (it holds
 * the password) and the update count validators of statements (code).
 */
public class QuerySetSerializer {

	/**
	 * Insertion-ordered maps, so save writes the entries in the order they were set and load keeps
	 * the order of the file.
	 */
	Map<String, Object> values = new LinkedHashMap<>();
	Map<String, Table> tables = new LinkedHashMap<>();

	/** @return value stored under key, e.g. the {@link QuerySet} */
	public Object getValue(String key) {
		return values.get(key);
	}

	/** Stores a value under key, only a {@link QuerySet} can be saved. */
	public void setValue(String key, Object value) {
		values.put(key, value);
	}

	public List<String> getTableKeys() {
		return GapList.create(tables.keySet());
	}

	public Table getTable(String key) {
		return tables.get(key);
	}

	public void setTable(String key, Table table) {
		tables.put(key, table);
	}

	public void save(String file) {
		JsonObject vals = new JsonObject();
		values.forEach((key, qs) -> vals.add(key, writeQuerySet((QuerySet) qs)));
		JsonObject tabs = new JsonObject();
		tables.forEach((key, table) -> tabs.add(key, writeTable(table)));
		// The whole JSON text is built before the file is written, so a failure while converting
		// leaves the file untouched.
		String json = JsonFormatter.format(new JsonObject().add("values", vals).add("tables", tabs));
		try {
			// Files.writeString replaces any former content of the file.
			Files.writeString(Paths.get(file), json, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new WrapperException(e);
		}
	}

	public void load(String file) {
		JsonObject root;
		try {
			// The file is parsed before the maps are cleared, so a missing or unreadable file
			// keeps the former content.
			root = JsonValue.parse(Files.readString(Paths.get(file), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new WrapperException(e);
		}
		values.clear();
		tables.clear();
		for (JsonObject.Property prop : root.get("values", JsonObject.class).getProperties()) {
			values.put(prop.getName(), readQuerySet(prop.get(JsonObject.class)));
		}
		for (JsonObject.Property prop : root.get("tables", JsonObject.class).getProperties()) {
			tables.put(prop.getName(), readTable(prop.get(JsonObject.class)));
		}
	}

	//-- Query set

	static JsonObject writeQuerySet(QuerySet qs) {
		JsonObject obj = new JsonObject();
		// Mode enums are written by name, with null kept as null, and toEnum reads them back.
		obj.add("description", qs.description);
		obj.add("createMode", name(qs.createMode));
		obj.add("deleteMode", name(qs.deleteMode));
		obj.add("updateMode", name(qs.updateMode));
		obj.add("commitAfterEachUpdate", qs.commitAfterEachUpdate);
		JsonArray params = new JsonArray();
		// Each parameter is written as its name and type description plus its value as text, which
		// readQuerySet parses with the stored type.
		for (Field<?> param : qs.parameters) {
			JsonObject p = writeType(param.getName(), param.getType());
			params.add(p.add("value", format(param.getObject())));
		}
		obj.add("parameters", params);
		obj.add("beforeQueryStatements", writeStatements(qs.beforeQueryStatements));
		obj.add("afterQueryStatements", writeStatements(qs.afterQueryStatements));
		obj.add("beforeApplyStatements", writeStatements(qs.beforeApplyStatements));
		obj.add("afterApplyStatements", writeStatements(qs.afterApplyStatements));
		JsonArray queries = new JsonArray();
		for (QueryDef q : qs.queries) {
			JsonObject o = new JsonObject().add("name", q.name).add("description", q.description).add("sql", q.sql);
			// Null primary keys stay null, so reading leaves the keys of the query unset.
			o.add("primaryKeys", q.primaryKeys != null ? strings(q.primaryKeys) : null);
			queries.add(o.add("deleteMode", name(q.deleteMode)).add("updateMode", name(q.updateMode)));
		}
		obj.add("queries", queries);
		// Each result refers to its query by position, the tables are saved on their own
		JsonArray results = new JsonArray();
		for (QueryResult qr : qs.queryResults) {
			// indexOf gives the position of the result's query in the queries array, which
			// readQuerySet uses to find it again.
			JsonObject o = new JsonObject().add("query", qs.queries.indexOf(qr.getQuery()));
			Result<Table> data = qr.getData();
			// Only a failed result stores more than the index: its error as text, e.g.
			// "java.sql.SQLException: bad" for an SQLException with that message.
			if (data != null && data.isError()) {
				o.add("error", String.valueOf(data.getError()));
			}
			results.add(o);
		}
		obj.add("results", results);
		return obj;
	}

	/**
	 * Queries are read before results, because each result looks up its query by the stored index.
	 */
	static QuerySet readQuerySet(JsonObject obj) {
		QuerySet qs = new QuerySet();
		qs.description = obj.get("description");
		qs.createMode = toEnum(QuerySet.CreateMode.class, obj.get("createMode"));
		qs.deleteMode = toEnum(QuerySet.DeleteMode.class, obj.get("deleteMode"));
		qs.updateMode = toEnum(QuerySet.UpdateMode.class, obj.get("updateMode"));
		qs.commitAfterEachUpdate = obj.get("commitAfterEachUpdate");
		for (JsonValue val : obj.get("parameters", JsonArray.class).getValues()) {
			JsonObject p = (JsonObject) val;
			// The type is read first so that the value text is parsed into that type.
			Type<Object> type = readType(p);
			qs.parameters.add(new Field<>(p.get("name"), type, parse(type, p.get("value"))));
		}
		qs.beforeQueryStatements = readStatements(obj.get("beforeQueryStatements", JsonArray.class));
		qs.afterQueryStatements = readStatements(obj.get("afterQueryStatements", JsonArray.class));
		qs.beforeApplyStatements = readStatements(obj.get("beforeApplyStatements", JsonArray.class));
		qs.afterApplyStatements = readStatements(obj.get("afterApplyStatements", JsonArray.class));
		for (JsonValue val : obj.get("queries", JsonArray.class).getValues()) {
			JsonObject o = (JsonObject) val;
			QueryDef q = new QueryDef();
			q.name = o.get("name");
			q.description = o.get("description");
			// initSql runs only when SQL text was stored.
			if (o.get("sql") != null) {
				q.initSql(o.get("sql"));
			}
			JsonArray pks = o.get("primaryKeys");
			if (pks != null) {
				q.setPrimaryKeys(readStrings(pks));
			}
			q.deleteMode = toEnum(QuerySet.DeleteMode.class, o.get("deleteMode"));
			q.updateMode = toEnum(QuerySet.UpdateMode.class, o.get("updateMode"));
			qs.queries.add(q);
		}
		for (JsonValue val : obj.get("results", JsonArray.class).getValues()) {
			JsonObject o = (JsonObject) val;
			QueryResult qr = new QueryResult(qs.queries.get(o.get("query", Integer.class)));
			String error = o.get("error");
			if (error != null) {
				// The error comes back as an IllegalStateException whose message is the stored
				// text, so the former exception class survives only inside the message.
				qr.setData(Result.error(new IllegalStateException(error)));
			}
			qs.queryResults.add(qr);
		}
		return qs;
	}

	static JsonArray writeStatements(List<Statement> stmts) {
		JsonArray arr = new JsonArray();
		for (Statement stmt : stmts) {
			// Only the SQL text is written; readStatements creates each statement without an
			// update count validator.
			arr.add(stmt.sql);
		}
		return arr;
	}

	static GapList<Statement> readStatements(JsonArray arr) {
		GapList<Statement> stmts = GapList.create();
		for (String sql : readStrings(arr)) {
			stmts.add(new Statement(sql));
		}
		return stmts;
	}

	static JsonArray strings(List<String> strs) {
		JsonArray arr = new JsonArray();
		strs.forEach(arr::add);
		return arr;
	}

	static List<String> readStrings(JsonArray arr) {
		List<String> strs = GapList.create();
		for (int i = 0; i < arr.size(); i++) {
			strs.add(arr.get(i, String.class));
		}
		return strs;
	}

	static String name(Enum<?> e) {
		return e != null ? e.name() : null;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException for a name the enum does not have.
	 */
	static <E extends Enum<E>> E toEnum(Class<E> clazz, String name) {
		return name != null ? Enum.valueOf(clazz, name) : null;
	}

	//-- Tables

	static JsonObject writeTable(Table table) {
		// Column descriptions come first, then each row as an array of value texts in column
		// order.
		JsonArray cols = new JsonArray();
		for (int c = 0; c < table.getNumCols(); c++) {
			cols.add(writeType(table.getColName(c), table.getColType(c)));
		}
		JsonArray rows = new JsonArray();
		for (int r = 0; r < table.getNumRows(); r++) {
			JsonArray row = new JsonArray();
			for (int c = 0; c < table.getNumCols(); c++) {
				row.add(format(table.getElem(r, c)));
			}
			rows.add(row);
		}
		return new JsonObject().add("columns", cols).add("rows", rows);
	}

	static Table readTable(JsonObject obj) {
		Table table = new Table();
		for (JsonValue val : obj.get("columns", JsonArray.class).getValues()) {
			JsonObject col = (JsonObject) val;
			table.addCol(col.get("name"), readType(col));
		}
		// Columns are added before any row, since each cell is parsed with its column type; each
		// cell goes into the row just appended, at index getNumRows() - 1.
		for (JsonValue val : obj.get("rows", JsonArray.class).getValues()) {
			JsonArray row = (JsonArray) val;
			table.addRow();
			for (int c = 0; c < table.getNumCols(); c++) {
				table.setElem(table.getNumRows() - 1, c, parse(table.getColType(c), row.get(c)));
			}
		}
		return table;
	}

	/**
	 * Writes name and type: value class, nullable and the limits of string, number and binary
	 * types.
	 */
	static JsonObject writeType(String name, Type<?> type) {
		// The class name is written for every type, e.g. "int" for a primitive column; limits are
		// written only for the three subclasses.
		JsonObject obj = new JsonObject().add("name", name).add("type", type.getClassType().getName()).add("nullable", type.isNullable());
		if (type instanceof StringType) {
			obj.add("maxLength", ((StringType) type).getMaxLength());
		} else if (type instanceof NumberType) {
			obj.add("precision", ((NumberType) type).getPrecision()).add("scale", ((NumberType) type).getScale());
		} else if (type instanceof BinaryType) {
			obj.add("maxSize", ((BinaryType) type).getMaxSize());
		}
		return obj;
	}

	@SuppressWarnings("unchecked")
	static Type<Object> readType(JsonObject obj) {
		boolean nullable = obj.get("nullable");
		Type<?> type;
		// The kind of type is chosen by the first limit key present: maxLength, then precision,
		// then maxSize; e.g. {"maxLength": 20, "nullable": true} becomes StringType.create(20,
		// true). Without any of them the class name decides.
		if (obj.get("maxLength") != null) {
			type = StringType.create(obj.get("maxLength"), nullable);
		} else if (obj.get("precision") != null) {
			type = NumberType.create(obj.get("precision"), obj.get("scale"), nullable);
		} else if (obj.get("maxSize") != null) {
			type = BinaryType.create(obj.get("maxSize"));
		} else {
			Class<Object> clazz;
			try {
				// ClassUtils.getClass also resolves primitive names such as "int", which
				// Class.forName does not.
				clazz = (Class<Object>) ClassUtils.getClass(obj.get("type"));
			} catch (ClassNotFoundException e) {
				throw new WrapperException(e);
			}
			type = Type.builder(clazz).withSupportNull(nullable).toType();
		}
		return (Type<Object>) type;
	}

	static String format(Object value) {
		if (value instanceof IByteList) {
			// Byte lists are written as lowercase hex, e.g. bytes 1 and 0xAB become "01ab".
			return HexFormat.of().formatHex(((IByteList) value).toArray());
		}
		return TypeTools.format(value);
	}

	static Object parse(Type<?> type, String str) {
		// Null text stands for a null value and needs no parser.
		if (str == null) {
			return null;
		}
		Class<?> clazz = type.getClassType();
		// Byte-list types parse the hex back, "01ab" to bytes 1 and 0xAB; any other class needs a
		// default parser, otherwise the check fails with the class name.
		if (IByteList.class.isAssignableFrom(clazz)) {
			return ByteGapList.create(HexFormat.of().parseHex(str));
		}
		IParser<?> parser = Type.getDefaultParser(clazz);
		CheckTools.check(parser != null, "Type not supported: {}", clazz.getName());
		return parser.parse(str);
	}
}
