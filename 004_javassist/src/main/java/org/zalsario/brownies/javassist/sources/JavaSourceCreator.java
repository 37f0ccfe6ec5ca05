/*
 * Turns runtime values into Java source text that recreates them. getJavaSourceForValue dispatches
 * on the exact class and recurses for arrays, lists and ByteGapList elements, while the record and
 * table methods emit statement sequences built from that value text. The generated code refers to
 * Arrays, BigInteger, ByteGapList, TimeTools, Record, Table and Type, so it compiles only where
 * those names are imported.
 */
package org.zalsario.brownies.javassist.sources;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.temporal.Temporal;
import java.util.List;

import org.zalsario.brownies.collections.primitive.ByteGapList;
import org.zalsario.brownies.core.ArrayTools;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.CollectionTools;
import org.zalsario.brownies.core.TypeTools;
import org.zalsario.brownies.core.reflect.ReflectTools;
import org.zalsario.brownies.core.strings.StringFormatter;
import org.zalsario.brownies.core.strings.escape.StringEscapeTools;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.core.values.Record;
import org.zalsario.brownies.core.values.Table;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates Java source representations of Java objects (Java values and
 * complete structures).
 * 
 */
public class JavaSourceCreator {
	static final Logger LOG = LoggerFactory.getLogger(JavaSourceCreator.class);

	public String getJavaSourceForDeclaration(Object value) {
		String type;
		if (value == null) {
			type = "Object";
		} else {
			Class<?> clazz = value.getClass();
			if (List.class.isAssignableFrom(clazz)) {
				// For a list, the declared type is List of the elements' common type rather than
				// the list's own class.
				clazz = CollectionTools.getCommonType((List<?>) value);
				type = "List<" + ReflectTools.getSourceName(clazz) + ">";
			} else {
				type = ReflectTools.getSourceName(clazz);
			}
		}
		String val = getJavaSourceForValue(value);
		// The variable is always named val, so two declarations cannot share one scope.
		return type + " val = " + val + ";";
	}

	public String getJavaSourceForValue(Object value) {
		if (value == null) {
			return "null";
		}

		Class<?> clazz = value.getClass();
		// These are exact class tests, so subclasses of BigInteger or BigDecimal fall through to
		// the later branches and, unless they are arrays or lists, to the exception.
		if (clazz == Integer.class) {
			return TypeTools.format(value);
		} else if (clazz == Short.class) {
			// The casts are needed because a plain number literal is an int; with the cast,
			// (short)7 compiles as a short.
			return "(short)" + TypeTools.format(value);
		} else if (clazz == Byte.class) {
			return "(byte)" + TypeTools.format(value);
		} else if (clazz == Long.class) {
			return TypeTools.format(value) + "L";
		} else if (clazz == Double.class) {
			return TypeTools.format(value);
		} else if (clazz == Float.class) {
			return TypeTools.format(value) + "F";
		} else if (clazz == Boolean.class) {
			return TypeTools.format(value);
		} else if (clazz == String.class) {
			return StringEscapeTools.toJavaString((String) value);
		} else if (clazz == Character.class) {
			return StringEscapeTools.toJavaChar((Character) value);
		} else if (Temporal.class.isAssignableFrom(clazz)) {
			// This relies on the value's toString form being readable by TimeTools.parseTime in
			// the generated code.
			return "TimeTools.parseTime(\"" + value.toString() + "\")";
		} else if (clazz == BigInteger.class) {
			return "new BigInteger(\"" + ((BigInteger) value).toString() + "\")";
		} else if (clazz == BigDecimal.class) {
			return "new BigDecimal(\"" + ((BigDecimal) value).toString() + "\")";
		} else if (clazz == ByteGapList.class) {
			// The cast selects the ByteGapList overload, and this branch is tested before the
			// array and List branches.
			return getJavaSourceForValue((ByteGapList) value);
		} else if (clazz.isArray()) {
			return getJavaSourceForArray(value);
		} else if (List.class.isAssignableFrom(clazz)) {
			return getJavaSourceForList((List<?>) value);
		} else {
			// Maps, sets and other objects end here, and a nested element of an unsupported type
			// makes the whole call fail.
			throw new IllegalArgumentException("Unsupported value type: " + clazz);
		}
	}

	public String getJavaSourceForValue(ByteGapList list) {
		StringBuilder buf = new StringBuilder("ByteGapList.create(");
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				buf.append(", ");
			}
			Object value = list.get(i);
			buf.append(getJavaSourceForValue(value));
		}
		buf.append(")");
		return buf.toString();
	}

	public String getJavaSourceForArray(Object array) {
		// A two-dimensional array fails this check before any text is produced.
		CheckTools.check(ArrayTools.getNumDimensions(array) == 1, "Multi-dimensional arrays are not supported");

		String type = ReflectTools.getSourceName(array.getClass());
		StringBuilder buf = new StringBuilder("new " + type + " { ");

		int len = ArrayTools.getLength(array);
		for (int i = 0; i < len; i++) {
			if (i > 0) {
				buf.append(", ");
			}
			// Elements are read as objects, so primitive elements arrive boxed and reach the
			// matching wrapper branch; for example, an int[] holding 1 and 2 yields the elements
			// 1, 2.
			Object value = ArrayTools.get(array, i);
			buf.append(getJavaSourceForValue(value));
		}

		buf.append(" }");

		return buf.toString();
	}

	public String getJavaSourceForList(List<?> list) {
		StringBuilder buf = new StringBuilder("Arrays.asList(");
		// An empty list yields Arrays.asList() with no arguments.
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				buf.append(", ");
			}
			Object value = list.get(i);
			buf.append(getJavaSourceForValue(value));
		}
		buf.append(")");
		return buf.toString();
	}

	public String getJavaSourceForRecord(Record rec) {
		StringBuilder buf = new StringBuilder();
		buf.append("Record rec = new Record(); \n");
		for (int i = 0; i < rec.getNumElems(); i++) {
			final String name = rec.getName(i);
			final Type<?> type = rec.getType(i);
			final Object value = rec.getObject(i);

			String nameStr = StringEscapeTools.toJavaString(name);
			// Only the simple class name is written, so the generated code needs that class
			// imported.
			String typeStr = "Type.fromClass(" + type.getClassType().getSimpleName() + ".class)";
			String valueStr = getJavaSourceForValue(value);
			StringFormatter.print(buf, "rec.addField({}, {}, {}); \n", nameStr, typeStr, valueStr);
		}
		return buf.toString();
	}

	public String getJavaSourceForTable(Table tab) {
		StringBuilder buf = new StringBuilder();

		buf.append("Table tab = new Table(); \n");
		// Columns are declared first, and the rows follow, each as addRow and then one setElem per
		// column.
		for (int c = 0; c < tab.getNumCols(); c++) {
			final String name = tab.getColName(c);
			final Type<?> type = tab.getColType(c);

			String nameStr = StringEscapeTools.toJavaString(name);
			String typeStr = "Type.fromClass(" + type.getClassType().getSimpleName() + ".class)";
			StringFormatter.print(buf, "tab.addCol({}, {}); \n", nameStr, typeStr);
		}
		for (int r = 0; r < tab.getNumRows(); r++) {
			StringFormatter.print(buf, "tab.addRow(); \n");
			for (int c = 0; c < tab.getNumCols(); c++) {
				final Object value = tab.getElem(r, c);

				String valueStr = getJavaSourceForValue(value);
				// Example: two rows and one column produce addRow, setElem(0, 0, ...), addRow,
				// setElem(1, 0, ...).
				StringFormatter.print(buf, "tab.setElem({}, {}, {}); \n", r, c, valueStr);
			}
		}
		return buf.toString();

	}
}
