package org.zalsario.brownies.core.values;

import java.io.Serializable;
import java.util.Arrays;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.types.Type;

/**
 * A record: named and typed values in a fixed order.
 * Fields can be added and removed, the {@link RecordType} is adjusted then.
 */
@SuppressWarnings("serial")
public class Record implements IRecordModel, Serializable {

	RecordType recordType;
	Object[] values;

	/** Creates an empty record without fields. */
	public Record() {
		this(new RecordType(new RecordTypeBuilder()));
	}

	/** Creates a record with all values null. */
	public Record(IRecordType recordType) {
		this.recordType = RecordType.of(recordType);
		this.values = new Object[recordType.getNumElems()];
	}

	/** Copy constructor. */
	public Record(Record record) {
		this.recordType = record.recordType;
		this.values = record.values.clone();
	}

	/**
	 * Check that the arguments are pairs of a String key and a value.
	 */
	public static void checkKeyValues(Object... keyValues) {
		CheckTools.check(keyValues.length % 2 == 0, "Key values must be given as pairs: {}", keyValues.length);
		for (int i = 0; i < keyValues.length; i += 2) {
			CheckTools.check(keyValues[i] instanceof String, "Key must be a String: {}", keyValues[i]);
		}
	}

	@Override
	public RecordType getRecordType() {
		return recordType;
	}

	@Override
	public int getNumElems() {
		return values.length;
	}

	@Override
	public String getName(int index) {
		return recordType.getName(index);
	}

	@Override
	public Type<?> getType(int index) {
		return recordType.getType(index);
	}

	@Override
	public int indexOfName(String name) {
		return recordType.indexOfName(name);
	}

	@Override
	public Object getObject(int index) {
		return values[index];
	}

	/** Returns the value of the named field, an error is raised if there is no such field. */
	public Object getObject(String name) {
		return values[getIndex(name)];
	}

	public <T> T getObject(int index, Class<T> clazz) {
		return cast(values[index], clazz);
	}

	/** Casts the value to the class, a primitive class stands for its wrapper. */
	@SuppressWarnings("unchecked")
	static <T> T cast(Object value, Class<T> clazz) {
		return clazz.isPrimitive() ? (T) value : clazz.cast(value);
	}

	public void setObject(int index, Object value) {
		values[index] = value;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Field<?> getField(int index) {
		return new Field(getName(index), getType(index), values[index]);
	}

	int getIndex(String name) {
		int index = recordType.indexOfName(name);
		CheckTools.check(index != -1, "Field not found: {}", name);
		return index;
	}

	//-- Change structure

	/** Adds a field at the end, its type is derived from the value. */
	public void addField(String name, Object value) {
		addField(values.length, name, value);
	}

	/** Adds a field at the given index, its type is derived from the value. */
	public void addField(int index, String name, Object value) {
		addField(index, name, Type.fromValue(value), value);
	}

	public void addField(String name, Type<?> type, Object value) {
		addField(values.length, name, type, value);
	}

	public void addField(Field<?> field) {
		addField(field.getName(), field.getType(), field.getObject());
	}

	void addField(int index, String name, Type<?> type, Object value) {
		recordType = recordType.add(index, name, type);
		Object[] vals = new Object[values.length + 1];
		System.arraycopy(values, 0, vals, 0, index);
		System.arraycopy(values, index, vals, index + 1, values.length - index);
		vals[index] = value;
		values = vals;
	}

	public void removeField(int index) {
		recordType = recordType.remove(index);
		Object[] vals = new Object[values.length - 1];
		System.arraycopy(values, 0, vals, 0, index);
		System.arraycopy(values, index + 1, vals, index, vals.length - index);
		values = vals;
	}

	//--

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Record)) {
			return false;
		}
		Record that = (Record) obj;
		return recordType.equals(that.recordType) && Arrays.equals(values, that.values);
	}

	@Override
	public int hashCode() {
		return 31 * recordType.hashCode() + Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder("{");
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				buf.append(", ");
			}
			buf.append(getName(i)).append("=").append(values[i]);
		}
		return buf.append("}").toString();
	}
}
