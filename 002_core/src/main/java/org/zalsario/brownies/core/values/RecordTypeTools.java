package org.zalsario.brownies.core.values;

import java.util.List;

import org.zalsario.brownies.core.CheckTools;

/**
 * Static methods on {@link RecordType}.
 */
public class RecordTypeTools {

	/**
	 * Create a record type with the given elements of a record type, in the order of names.
	 */
	public static RecordType getRecordType(RecordType recordType, List<String> names) {
		RecordTypeBuilder rtb = new RecordTypeBuilder();
		for (String name : names) {
			int index = recordType.indexOfName(name);
			CheckTools.check(index != -1, "Name not found: {}", name);
			rtb.add(name, recordType.getType(index));
		}
		return rtb.toRecordType();
	}
}
