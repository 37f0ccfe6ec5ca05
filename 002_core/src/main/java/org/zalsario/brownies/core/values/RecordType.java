/*
 * Describes a record's elements as two parallel arrays of names and types that never change after
 * construction. add, remove and rename copy both arrays into lists, edit the copies and build a
 * new RecordType, so the original stays unchanged. Equality and hash code compare both arrays
 * element by element.
 */
package org.zalsario.brownies.core.values;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.types.Type;

/**
 * Immutable record type: element names and types in a fixed order.
 */
@SuppressWarnings("serial")
public class RecordType implements IRecordType, Serializable {

	/**
	 * names[i] and types[i] describe element i, so both arrays always have the same length.
	 */
	final String[] names;
	final Type<?>[] types;

	public RecordType(RecordTypeBuilder builder) {
		this(builder.names, builder.types);
	}

	RecordType(List<String> names, List<Type<?>> types) {
		// Checked before copying, so no instance is built with arrays of different length.
		CheckTools.check(names.size() == types.size(), "Number of names and types differ");
		this.names = names.toArray(new String[names.size()]);
		this.types = types.toArray(new Type<?>[types.size()]);
	}

	RecordType(IRecordType rt) {
		int num = rt.getNumElems();
		names = new String[num];
		types = new Type<?>[num];
		for (int i = 0; i < num; i++) {
			names[i] = rt.getName(i);
			types[i] = rt.getType(i);
		}
	}

	/** Returns the given type as RecordType, copying it if needed. */
	static RecordType of(IRecordType rt) {
		// An existing RecordType is returned as it is, because its arrays are never changed and
		// can be shared.
		return (rt instanceof RecordType) ? (RecordType) rt : new RecordType(rt);
	}

	@Override
	public int getNumElems() {
		return names.length;
	}

	@Override
	public String getName(int index) {
		return names[index];
	}

	@Override
	public Type<?> getType(int index) {
		return types[index];
	}

	/**
	 * @return new modifiable list with the names of all elements
	 */
	public IList<String> getNames() {
		return GapList.create(names);
	}

	@Override
	public int indexOfName(String name) {
		// Linear search returning the first match, so with duplicate names such as [a, b, a],
		// indexOfName("a") gives 0.
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	//-- Derived types

	RecordType add(int index, String name, Type<?> type) {
		// getNames builds a fresh list, so inserting into it leaves this type's array untouched.
		IList<String> ns = getNames();
		IList<Type<?>> ts = GapList.create(types);
		ns.add(index, name);
		ts.add(index, type);
		return new RecordType(ns, ts);
	}

	RecordType remove(int index) {
		IList<String> ns = getNames();
		IList<Type<?>> ts = GapList.create(types);
		ns.remove(index);
		ts.remove(index);
		return new RecordType(ns, ts);
	}

	RecordType rename(int index, String name) {
		IList<String> ns = getNames();
		// Only the names change; the types are copied unchanged into the new instance.
		ns.set(index, name);
		return new RecordType(ns, GapList.create(types));
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof RecordType)) {
			return false;
		}
		RecordType that = (RecordType) obj;
		return Arrays.equals(names, that.names) && Arrays.equals(types, that.types);
	}

	@Override
	public int hashCode() {
		return 31 * Arrays.hashCode(names) + Arrays.hashCode(types);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder("[");
		for (int i = 0; i < names.length; i++) {
			if (i > 0) {
				buf.append(", ");
			}
			buf.append(names[i]).append(": ").append(types[i]);
		}
		return buf.append("]").toString();
	}
}
