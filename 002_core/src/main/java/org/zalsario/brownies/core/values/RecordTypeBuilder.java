package org.zalsario.brownies.core.values;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.types.Type;

/**
 * Collects names and types to create a {@link RecordType}.
 */
public class RecordTypeBuilder {

	final IList<String> names = GapList.create();
	final IList<Type<?>> types = GapList.create();

	public RecordTypeBuilder add(String name, Type<?> type) {
		names.add(name);
		types.add(type);
		return this;
	}

	/** Adds all elements of the given record type. */
	public RecordTypeBuilder add(RecordType recordType) {
		for (int i = 0; i < recordType.getNumElems(); i++) {
			add(recordType.getName(i), recordType.getType(i));
		}
		return this;
	}

	/**
	 * @return index of the element with the given name, -1 if there is none
	 */
	public int indexOfName(String name) {
		return names.indexOf(name);
	}

	public RecordType toRecordType() {
		return new RecordType(this);
	}
}
